package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.OverflowMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent

/**
 * Adds the board's own entry: personalizing its topics. afterClick runs after it.
 */
fun OverflowMenu.addBoardMenuItems(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData,
                                   navFrom: String, afterClick: () -> Unit) {
    addItem(R.string.magazine_menu_personalize, true) {
        BoardItemActions.showPersonalize(activity, section, navMethod, navFrom) {}
        afterClick()
    }
}

/**
 * Adds the magazine's own entry: editing it, for the magazine's author. afterClick runs after it.
 */
fun OverflowMenu.addMagazineMenuItems(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData,
                                      navFrom: String, afterClick: () -> Unit) {
    val user = FlipboardManager.instance.user
    val magazine = user.getMagazineByTarget(section.meta.magazineTarget) ?: return
    if (magazine.author?.userid == user.uid) {
        addItem(Format.format(activity.getString(R.string.action_sheet_edit_section_format), magazine.title)) {
            MagazineActions.showMagazineActions(activity, section, magazine, navMethod, navFrom)
            afterClick()
        }
    }
}
