package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionContentGuideController
import flipboard.service.Section

/**
 * Shows where else one can go from a community section: its content guide.
 */
internal object BoardSectionSwitcher {
    fun show(activity: FlipboardActivity, section: Section, navFrom: String) {
        SectionContentGuideController(activity, section, navFrom).show()
    }
}
