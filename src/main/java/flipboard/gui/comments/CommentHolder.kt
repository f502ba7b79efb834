package flipboard.gui.comments

import android.content.Context
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import rx.functions.Func1

/**
 * Holds the item being commented on, whose commenters can be mentioned.
 */
interface CommentHolder {
    val feedItem: FeedItem?

    /**
     * Keeps comments whose author's name starts with searchString, ignoring case.
     */
    class CommentFilter(private val searchString: String) : Func1<Commentary, Boolean> {
        override fun call(commentary: Commentary): Boolean =
                commentary.authorDisplayName?.startsWith(searchString, ignoreCase = true) == true
    }

    /**
     * Turns a comment into a mention suggestion for its author, with an avatar thumbnailWidth
     * pixels wide. searchTerm is the typed "@name" the mention replaces.
     */
    class CommentMapper(private val thumbnailWidth: Int, private val searchTerm: String, private val context: Context) : Func1<Commentary, SearchResultItem> {
        override fun call(commentary: Commentary): SearchResultItem {
            val result = SearchResultItem()
            result.title = commentary.authorDisplayName
            result.userid = commentary.userid
            result.searchTerm = searchTerm
            result.imageURL = commentary.authorImage?.getBestFitUrl(thumbnailWidth, thumbnailWidth)
            return result
        }
    }
}
