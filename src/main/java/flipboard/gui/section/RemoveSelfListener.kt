/*
 * Runs when the removal dialog is confirmed. It asks Flap to remove the contributor's userid from
 * the magazine target and reports the result with a toast. Both callbacks post their work through
 * runOnMain, so the changes to the user, the section and the activity happen on the main thread
 * whatever thread the callback arrives on. Nothing changes locally until the server has answered.
 */
package flipboard.gui.section

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ProgressToast
import flipboard.gui.dialog.AlertDialogListener
import flipboard.model.Commentary
import flipboard.model.Magazine
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Takes the user off the contributors of a magazine once confirmed. Afterwards the user's
 * magazines are loaded again, so the magazine leaves them, and its section is refreshed.
 */
internal class RemoveSelfListener(private val activity: FlipboardActivity, private val section: Section,
                                  private val magazineTarget: String, private val contributor: Commentary,
                                  private val magazine: Magazine) : AlertDialogListener() {
    override fun onConfirm(dialog: DialogFragment) {
        FlipboardManager.instance.flap.removeContributor(magazineTarget, contributor.userid, object : Flap.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                FlipboardManager.instance.runOnMain(Runnable {
                    // On success the user's magazine list is reloaded so the magazine no longer
                    // shows among theirs, and the contributor is dropped from the section's
                    // contributors; if the section has no contributor list, that step is skipped.
                    FlipboardManager.instance.user.refreshMagazines()
                    section.contributors?.remove(contributor)
                    ProgressToast.showSuccessToast(activity, activity.getString(R.string.done_button))
                })
            }

            override fun onError(errorMessage: String) {
                FlipboardManager.instance.runOnMain(Runnable {
                    // On failure no local state changes; only a try-again-later toast is shown.
                    ProgressToast.showFailureToast(activity, activity.getString(R.string.please_try_again_later))
                })
            }
        })
    }
}
