/*
 * Asks the user to confirm signing out of Flipboard in a dialog and only then signs out. The
 * result stays RESULT_CANCELED unless the user confirms; confirming sets RESULT_OK, may invalidate
 * the server session, broadcasts a user sync, closes the screen, resets the local user and tells
 * terms observers the terms are no longer accepted. Cancelling the dialog in any way only closes
 * the screen.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.DialogFragment
import flipboard.core.R
import flipboard.events.HasAcceptedTermsEvent
import flipboard.terms.TermsOfUse
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.AlertDialogListener
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import flipboard.toolbox.Format
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.ErrorSubscriber
import flipboard.util.ShareHelper
import flipboard.util.SocialActions
import rx.Observer

class LogOutActivity : FlipboardActivity() {

    override fun getScreenName(): String = "logout"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set first so that any way of leaving other than confirming reports a cancel to the
        // caller.
        setResult(Activity.RESULT_CANCELED)

        val logoutDialog = AlertDialogFragment()
        logoutDialog.title = Format.format(getString(R.string.confirm_sign_out_title_format),
                "Flipboard")
        logoutDialog.setPositiveButton(R.string.sign_out)
        logoutDialog.setNegativeButton(R.string.cancel_button)
        logoutDialog.setMessage(R.string.confirm_sign_out_msg_flipboard)
        logoutDialog.listener = object : AlertDialogListener() {
            override fun onConfirm(dialogFragment: DialogFragment) {
                setResult(Activity.RESULT_OK)
                dialogFragment.dismiss()
                val instance = FlipboardManager.instance

                // hit the logout endpoint
                if (ServiceConfig.getInstance().InvalidateSessionWhenUserLogsOut && instance.user.uid != "0") {
                    // The request's result is not used; the subscriber is there only so the
                    // request runs and its errors are handled.
                    ViewUtils.observeOnMain(instance.flapClient.client.logout()).subscribe(ErrorSubscriber<Any>() as Observer<Any>)
                }

                FlipboardManager.setFirstLaunch()
                val user = SocialActions.getFlipboardManager().user
                ShareHelper.broadcastUserSync(user, SocialActions.getFlipboardManager().tuuid, "flipboard", true)
                // The screen is finished before the quit broadcast and the user reset, and the
                // terms observers are told last, with false.
                finish()
                instance.sendQuitBroadcast()
                instance.resetUser()
                TermsOfUse.observers.notifyObservers(HasAcceptedTermsEvent(false))
            }

            // The negative button is handled exactly like a cancel.
            override fun onNegativeClick(dialogFragment: DialogFragment) = onCancel(dialogFragment)

            override fun onCancel(dialogFragment: DialogFragment) {
                // Cancelling, or its button, also closes the screen, leaving RESULT_CANCELED.
                super.onCancel(dialogFragment)
                finish()
            }
        }
        logoutDialog.show(supportFragmentManager, "sign_out")
    }
}
