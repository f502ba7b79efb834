package flipboard.gui.section.component

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.OverflowMenu
import flipboard.gui.board.AddToHomeAction
import flipboard.gui.board.BoardItemActions
import flipboard.gui.board.DeleteSectionAction
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.RemoveFromHomeAction
import flipboard.io.FavoriteSections
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialActions

/**
 * The actions offered for a section in menus: keeping it on the home carousel, sharing it,
 * deleting it, editing and personalizing it.
 */
object SectionMenuActions {
    private val placeholderIds = listOf(R.drawable.light_gray_box)

    /**
     * The pictures magazine tiles show while their cover loads.
     */
    fun getPlaceholderIds(): List<Int> = placeholderIds

    /**
     * The edit actions of the user's own magazine, or the actions of a board.
     */
    fun editSection(activity: FlipboardActivity, section: Section) {
        val magazine = FlipboardManager.instance.user.getMagazineByTarget(section.meta.magazineTarget)
                ?: FlipboardManager.instance.user.getMagazineByRemoteId(section.tocSection.remoteid)
        if (magazine != null) {
            MagazineActions.showMagazineActions(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "profile")
        } else {
            MagazineActions.showSectionActions(activity, section, UsageEvent.MethodEventData.overflow_menu, "profile")
        }
    }

    fun personalizeBoard(activity: FlipboardActivity, section: Section) {
        BoardItemActions.showPersonalize(activity, section, UsageEvent.MethodEventData.overflow_menu, "profile") {}
    }

    /**
     * @param includeDelete whether a board or the user's own magazine may be deleted from here
     * @param includeShare whether the section may be shared from here
     * @param afterClick runs after any of the added actions
     */
    fun addSectionMenuItems(menu: OverflowMenu, activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData,
                            navFrom: String, includeDelete: Boolean = true, includeShare: Boolean = true, afterClick: () -> Unit = {}) {
        if (FavoriteSections.containsSection(section)) {
            menu.addItem(R.string.action_sheet_remove_from_home, true) {
                RemoveFromHomeAction(activity, section, method, navFrom).invoke(null)
                afterClick()
            }
        } else {
            menu.addItem(R.string.action_sheet_add_to_home, true) {
                AddToHomeAction(section, activity, method, navFrom).invoke(null)
                afterClick()
            }
        }
        if (includeShare) {
            menu.addItem(R.string.share_button, true) {
                SocialActions.shareSection(activity, section, navFrom)
                afterClick()
            }
        }
        if (includeDelete && (section.isBoardFeed || section.isAuthor(FlipboardManager.instance.user))) {
            menu.addItem(R.string.action_sheet_delete_section, true) {
                DeleteSectionAction(section, activity, method, navFrom).invoke(null)
                afterClick()
            }
        }
    }
}
