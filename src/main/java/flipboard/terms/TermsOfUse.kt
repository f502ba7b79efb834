/*
 * Keeps the stored terms-accepted flag and shows a bottom sheet asking a user without a Flipboard
 * account to accept. Accepting goes through setAccepted, which stores the flag and then notifies
 * observers; cancelling the sheet finishes the activity. Also loads the first-launch section
 * config from assets.
 */
package flipboard.terms

import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.events.HasAcceptedTermsEvent
import flipboard.gui.BottomSheetDialog
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.ConfigFirstLaunch
import flipboard.model.LengthenURLResponse
import flipboard.service.AppContextHolder
import flipboard.service.FlipboardManager
import flipboard.toolbox.booleanPreference
import flipboard.toolbox.EventBus
import flipboard.toolbox.usage.UsageEvent
import rx.subjects.ReplaySubject

object TermsOfUse {

    val observers = EventBus<FirstLaunchEvent>()
    /**
     * A ReplaySubject replays every earlier response to each new subscriber; toSerialized allows
     * emits from several threads.
     */
    @JvmField
    var lengthenUrlResponses: rx.subjects.SerializedSubject<LengthenURLResponse, LengthenURLResponse> = ReplaySubject.create<LengthenURLResponse>().toSerialized()

    var hasAcceptedTermsOfUse by AppContextHolder.preferences().booleanPreference()

    /** Records whether the terms are accepted and tells the observers. */
    fun setAccepted(accepted: Boolean) {
        hasAcceptedTermsOfUse = accepted
        observers.notifyObservers(HasAcceptedTermsEvent(accepted))
    }

    @JvmStatic
    fun loadFirstLaunchConfig(): ConfigFirstLaunch? {
        val flipboardManager = FlipboardManager.requireInstance()
        // Tries the prefixed asset first and falls back to the plain name when that gives null;
        // the result is null if both do.
        return flipboardManager.loadAsset<ConfigFirstLaunch>(
                flipboardManager.context, flipboardManager.context.getString(R.string.asset_prefix) + "firstLaunchSections.json",
                ConfigFirstLaunch::class.java)
                ?: flipboardManager.loadAsset(flipboardManager.context, "firstLaunchSections.json", ConfigFirstLaunch::class.java)
    }

    fun showTermsOfUse(activity: FlipboardActivity, navFrom: String) {
        // Does nothing once the terms are accepted or when the user has a Flipboard account.
        if (!hasAcceptedTermsOfUse && FlipboardManager.requireInstance().user.hasNoFlipboardAccount()) {
            val bottomSheetDialog = BottomSheetDialog(activity)
            val termsOfUseView = activity.layoutInflater.inflate(R.layout.terms_of_use_dialog, null, false)
            val buttonView: View = termsOfUseView.findViewById(R.id.terms_of_use_dialog_continue_button)
            buttonView.setOnClickListener {
                val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                usageEvent.set(UsageEvent.CommonEventData.type, "accept_terms")
                usageEvent.submit()
                bottomSheetDialog.dismiss()

                // Stores acceptance and notifies observers after the sheet is dismissed.
                setAccepted(true)
            }
            SectionCoverHelper.setTermsText(termsOfUseView.findViewById(R.id.terms_of_use_dialog_terms) as TextView, navFrom)

            bottomSheetDialog.setContentView(termsOfUseView)
            // Not hideable and not cancelled by outside touches, so the user can only accept or
            // cancel, and cancelling closes the activity.
            bottomSheetDialog.setHideable(false)
            bottomSheetDialog.setCanceledOnTouchOutside(false)
            bottomSheetDialog.setOnCancelListener {
                activity.finish()
            }
            bottomSheetDialog.show()
        }
    }
}
