/*
 * Turns a related-stories item into one extra flipper page of up to five stories, and marks the
 * activity so ad insertion accounts for the new page. The lead item, when found, comes first,
 * followed by titled posts the user has not muted. It runs on the main thread, from the
 * partner-edition chain in DetailActivity.onCreate, after the magazine pages have loaded.
 */
package flipboard.activities

import android.text.TextUtils
import flipboard.gui.item.FlipmagDetailView
import flipboard.gui.item.RelatedStoriesPage
import flipboard.gui.section.SectionItemUtil
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import rx.functions.Action1

/**
 * The emitted value is cast to FeedItem, so any other type throws.
 */
internal class RelatedStoriesAction(private val activity: DetailActivity) : Action1<Any> {
    override fun call(o: Any) {
        val feedItem = o as FeedItem
        val items = feedItem.items
        val itemsToAdd = ArrayList<FeedItem>()
        val user = FlipboardManager.getInstanceStatic()!!.getUser()
        val relatedStory = SectionItemUtil.findLeadItem(items)
        // Up to five stories in total: four more when a lead item was taken, five otherwise.
        var count: Int
        if (relatedStory != null) {
            itemsToAdd.add(relatedStory)
            count = 4
        } else {
            count = 5
        }

        for (item in items) {
            if (count <= 0) {
                break
            }
            // Eligible items are posts other than the lead, with a non-empty title, that the user
            // has not muted.
            if (item !== relatedStory && item.isPost && !TextUtils.isEmpty(item.title) && !user.isMuted(item)) {
                itemsToAdd.add(item)
                --count
            }
        }
        // only add the related pages when there are at least 3 items
        if (itemsToAdd.size >= 3) {
            // Example: a lead plus one eligible post gives two items and no page; a lead plus four
            // posts gives a page of five.
            val detailGrid = RelatedStoriesPage.create(activity, feedItem.title, itemsToAdd, activity.section, activity.currentItem, activity.navFrom)
            activity.flipper!!.addPage(detailGrid)
            val impactedView = activity.flipper!!.currentView.child
            if (impactedView is FlipmagDetailView) {
                // Raises the magazine view's page count to include the new page; tryInsertAdPage
                // compares ad positions against that count.
                impactedView.incrementPageCount()
            }

            activity.relatedPagesAdded = true
        }
    }

}
