package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.io.FavoriteSections
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Action sheet entry that takes a section off the home carousel.
 */
internal class RemoveFromHomeAction(private val activity: FlipboardActivity, private val section: Section,
                                    private val navMethod: UsageEvent.MethodEventData, private val navFrom: String) : (Any?) -> Unit {
    override fun invoke(holder: Any?) {
        MagazineActions.runWithLoading(FavoriteSections.removeFavorites(listOf(section), navFrom), activity, section,
                UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
    }
}

/**
 * Action sheet entry that puts a section on the home carousel. A full carousel is told apart by
 * runWithLoading.
 */
internal class AddToHomeAction(private val section: Section, private val activity: FlipboardActivity,
                               private val navMethod: UsageEvent.MethodEventData, private val navFrom: String) : (Any?) -> Unit {
    override fun invoke(holder: Any?) {
        MagazineActions.runWithLoading(FavoriteSections.addFavorite(section, navFrom), activity, section,
                UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
    }
}

/**
 * Action sheet entry that asks whether to delete the section.
 */
internal class DeleteSectionAction(private val section: Section, private val activity: FlipboardActivity,
                                   private val navMethod: UsageEvent.MethodEventData, private val navFrom: String) : (Any?) -> Unit {
    override fun invoke(holder: Any?) {
        MagazineActions.confirmDeleteSection(activity, section, navMethod, navFrom)
    }
}
