/*
 * Handles the result of a board title or description edit. It records the edit in usage with
 * success value 1, posts BOARDS_CHANGED with this section on the user's message bus, shows the
 * done text in the activity's message view, and refreshes the section.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.resources.AppResources
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import rx.functions.Action1

internal class EditTitleDescriptionAction(private val section: Section, private val methodEventData: UsageEvent.MethodEventData,
                                           private val navFrom: String, private val flipboardActivity: FlipboardActivity) : Action1<Any?> {
    /**
     * The result argument is not used; every step runs the same way for any value.
     */
    override fun call(result: Any?) {
        MagazineActions.trackSectionEdit(section, UsageEvent.EventDataType.edit_title_description, methodEventData, navFrom, 1)
        FlipboardManager.instance.user.messageBus.post(User.UserEvent(User.Message.BOARDS_CHANGED, FlipboardManager.instance.user, section))
        flipboardActivity.getMessageView().show(flipboardActivity.getString(AppResources.StringRes.done_button))
        SectionUpdater.refreshSection(section, true)
    }
}
