/*
 * Opens a preselected item over the section, passing the full-page ad position and the original
 * navigation source. SectionEventHandler posts it once a fetch ends.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.ValidItem
import flipboard.service.Section

internal class PreselectedItemRunnable(private val owner: ArticleListener,
                                       private val item: ValidItem,
                                       private val section: Section,
                                       private val activity: FlipboardActivity) : Runnable {

    override fun run() {
        ItemClickHandler.launchItem(item, section, owner.fullPageAdManager.getAdPosition(), activity, true, null, owner.originalNavFrom)
        // Zero resources turn off the transition animations.
        activity.overridePendingTransition(0, 0)
        // A section that only holds the preselected item has nothing else to show
        if (section.items.size == 1 && section.isFetched) {
            activity.finish()
        }
    }
}
