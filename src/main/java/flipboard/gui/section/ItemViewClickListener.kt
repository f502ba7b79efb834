package flipboard.gui.section

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.SocialActions

/**
 * The main action of an item view: flipping the item, which the view carries as its tag, into a
 * magazine.
 */
internal class ItemViewClickListener(private val itemView: View, private val activity: FlipboardActivity,
                                     private val section: Section) : View.OnClickListener {
    override fun onClick(view: View) {
        val item = itemView.tag as? FeedItem ?: return
        SocialActions.flip(activity, itemView, section, item, "layout", null)
    }
}
