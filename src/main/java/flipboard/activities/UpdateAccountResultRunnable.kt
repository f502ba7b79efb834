package flipboard.activities

import flipboard.app.R
import flipboard.gui.ProgressToast
import flipboard.service.FlipboardManager

/**
 * Handles the result of an account update on the UI thread: the progress dialog closes, and the
 * screen closes on success or shows the server's message (or a generic one) on failure.
 */
internal class UpdateAccountResultRunnable(private val observer: UpdateAccountActivity.UpdateAccountObserver<*, *, *>,
                                           private val message: FlipboardManager.UpdateAccountMessage,
                                           private val param: Any?) : Runnable {
    override fun run() {
        val activity = observer.activity
        if (observer.dialog.isShowing) {
            observer.dialog.dismiss()
        }
        if (message == FlipboardManager.UpdateAccountMessage.SUCCEEDED) {
            activity.finish()
        } else {
            val error = param as? String
            ProgressToast.showFailureToast(activity, if (error.isNullOrBlank()) activity.getString(R.string.please_try_again_later) else error)
        }
    }
}
