/*
 * Runs the two steps of joining a community group: an alert that asks the user to join, and a
 * full-height bottom sheet that hosts GroupJoinView. The prompt logs a display event when shown
 * and a click event for each button, all tagged with the section's remote id and the caller's
 * navFrom. Accepting the prompt opens the sheet with "join_group_prompt" as its navFrom. The
 * sheet's success callback marks the section as joined and notifies the section and user buses, so
 * listeners such as JoinButton can refresh.
 */
package flipboard.gui.community

import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.AlertDialogListener
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.usage.UsageEvent

object GroupJoinDialogs {

    @JvmStatic
    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        val alert = AlertDialogFragment()
        alert.setMessage(activity.getString(R.string.community_group_join_prompt_message, section.displayTitle))
        alert.setPositiveButton(R.string.community_group_join_button_text)
        alert.setNegativeButton(R.string.maybe_later)
        alert.setListener(object : AlertDialogListener() {
            override fun onPositiveClick(dialog: DialogFragment) {
                // Takes the activity the alert fragment is attached to at click time, not the one
                // passed in, and passes "join_group_prompt" as the sheet's origin.
                showJoinSheet(alert.activity as FlipboardActivity
, section, "join_group_prompt")

                // This click event still records the caller's navFrom, while the sheet opened
                // above logs under "join_group_prompt".
                val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                usageEvent.set(UsageEvent.CommonEventData.method, "tap_join")
                usageEvent.set(UsageEvent.CommonEventData.type, "join_group_prompt")
                usageEvent.set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                usageEvent.submit()
            }

            override fun onNegativeClick(dialog: DialogFragment) {
                val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                usageEvent.set(UsageEvent.CommonEventData.method, "tap_maybe_later")
                usageEvent.set(UsageEvent.CommonEventData.type, "join_group_prompt")
                usageEvent.set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                usageEvent.submit()
            }
        })
        alert.show(activity, "join_group_prompt")

        // The display event is submitted as soon as show is called, before the user answers.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.type, "join_group_prompt")
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }

    @JvmStatic
    fun showJoinSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
        val sheet = BottomSheetDialog(activity)
        // The order matters: isMember is set before SectionSaved is posted, so subscribers that
        // read section.meta.isMember in response, like JoinButton, already see true. The user bus
        // then gets COMMUNITY_GROUP_UPDATED with a null section.
        val joinSuccess: () -> Unit = {
            sheet.dismiss()
            section.meta.isMember = true
            Section.sectionEventsBus.post(Section.SectionEvent.SectionSaved(section))
            FlipboardManager.instance.user.messageBus.emit(User.UserEvent(User.Message.COMMUNITY_GROUP_UPDATED, FlipboardManager.instance.user, null as Section?))
        }
        // GroupJoinView inflates its own layout; the sheet only hosts its contentView and hands it
        // joinSuccess to call once the join completes.
        sheet.setContentView(GroupJoinView(activity, section, navFrom, joinSuccess).contentView)
        // get the bottom sheet view
        val mBottomSheet = sheet.findViewById<FrameLayout>(android.support.design.R.id.design_bottom_sheet)
        // init as a bottom sheet
        val behavior = BottomSheetBehavior.from(mBottomSheet)
        // Peek height equals the screen height, so the collapsed state already shows the whole
        // sheet instead of a partial strip.
        behavior.setPeekHeight(DisplayUtil.getScreenHeight())
        sheet.show()
    }
}
