/*
 * Supports inserting related stories into a feed. loadSimilarStories fetches related stories for a
 * remote id, runs them through RelatedStoriesFilter and RelatedStoriesMapper, and emits the item
 * list. ArticleInserter is an Rx action that inserts each item after the current page through
 * ArticleListener and records it in insertedItems.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.sharedPreferences
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.booleanPreference
import kotlin.collections.HashSet
import rx.Observable

class SimilarArticles {

    /**
     * This holds the Rx subscription for the owner to keep and cancel.
     */
    internal var subscription: rx.Subscription? = null

    internal val insertedItems = HashSet<FeedItem>()

    class ArticleInserter(private val similarArticles: SimilarArticles,
                          private val paginator: ArticleListener) : rx.functions.Action1<FeedItem> {

        override fun call(feedItem: FeedItem) {
            paginator.insertItemAfterCurrentPage(feedItem)
            // Each inserted item is recorded in the shared set, so the owner can see which items
            // were added.
            similarArticles.insertedItems.add(feedItem)
            // The toast only appears when the enable_similar_article_test preference is on.
            if (loggingEnabled) {
                FlipboardManager.instance.toastLazy.value.showSuccess("Inserted article: " + feedItem.title)
            }
        }
    }

    companion object {
        val loggingEnabled by sharedPreferences().booleanPreference("enable_similar_article_test", false)

        fun loadSimilarStories(remoteId: String): Observable<List<FeedItem>> {
            return FlipboardManager.instance.flapClient.api.getRelatedStories(remoteId)
                    .applySchedulers()
                    .filter(RelatedStoriesFilter)
                    .map(RelatedStoriesMapper)
                    .map { it.items }
        }
    }
}
