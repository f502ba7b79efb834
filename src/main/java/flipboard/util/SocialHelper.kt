package flipboard.util

import android.app.Activity
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The social actions of the article screen, for callers whose item, section or nav source may be
 * missing: without an item (or section where one is needed) nothing happens; a missing nav
 * source is sent as empty.
 */
object SocialHelper {

    @JvmStatic
    fun showComments(item: FeedItem?, section: Section?, activity: Activity, navFrom: String?, replies: Boolean) {
        if (item != null && section != null) {
            SocialActions.openComments(item, section, activity, navFrom.orEmpty(), replies)
        }
    }

    @JvmStatic
    fun showFlipUI(activity: FlipboardActivity, anchorView: View?, section: Section?, item: FeedItem?, navFrom: String?, magazineTarget: String?) {
        if (item != null) {
            SocialActions.flip(activity, anchorView, section, item, navFrom.orEmpty(), magazineTarget)
        }
    }

    /** Opens an album item as a section of its pictures. */
    @JvmStatic
    fun openAlbum(item: FeedItem?, activity: FlipboardActivity, navFrom: String?) {
        if (item != null) {
            SocialActions.openDetailSection(item, activity, navFrom.orEmpty())
        }
    }
}
