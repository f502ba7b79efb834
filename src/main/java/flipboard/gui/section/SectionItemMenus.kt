package flipboard.gui.section

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.OverflowMenu
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.SocialActions

/**
 * The overflow menu of an item: flip it into a magazine, share it or keep it to read later.
 */
object SectionItemMenus {
    /**
     * For item views that have a flip button of their own, so the menu leaves flipping out.
     */
    @JvmStatic
    fun showItemOverflowMenuSimple(activity: FlipboardActivity, anchor: View, item: FeedItem, section: Section) {
        showItemOverflowMenu(activity, anchor, item, section, null, null, 0, false)
    }

    /**
     * @param itemView the view the flip animates from, if any
     * @param rootView the view the flip sheet is shown over, if any
     * @param backgroundColorRes the background of the flip sheet, 0 for the default
     * @param includeFlip whether the menu offers to flip the item
     */
    @JvmStatic
    fun showItemOverflowMenu(activity: FlipboardActivity, anchor: View, item: FeedItem, section: Section, itemView: View?,
                             rootView: View?, backgroundColorRes: Int, includeFlip: Boolean) {
        val menu = OverflowMenu(activity, anchor)
        if (includeFlip && item.canShareLink) {
            menu.addItem(R.string.action_sheet_add_to_magazine, true) {
                SocialActions.flip(activity, itemView, section, item, "layout", null, rootView, backgroundColorRes)
            }
        }
        menu.addItem(R.string.share_button, true) { SocialActions.shareItem(activity, section, item, "layout") }
        menu.addItem(R.string.read_later, true) { SocialActions.promoteItemWithLogin(activity, item, section) }
        menu.menu.show()
    }
}
