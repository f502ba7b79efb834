package flipboard.activities

import android.content.DialogInterface

/**
 * The user stopped waiting for the account update: the form can be submitted again.
 */
internal class UpdateAccountCancelListener(private val activity: UpdateAccountActivity) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        activity.updateSubmitEnabled()
    }
}
