package flipboard.activities

import android.content.DialogInterface
import android.widget.CompoundButton
import flipboard.app.R

/**
 * The privacy change was not confirmed: the switch goes back to the stored setting. As that equals
 * the user's setting, moving it asks nothing. The texts are those of the dialog that was cancelled.
 */
internal class PrivacyDialogCancelListener(private val activity: UpdateAccountActivity,
                                           private val alertTitle: Int, private val alertText: Int,
                                           private val confirmationButtonText: Int,
                                           private val isChecked: Boolean) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        activity.findViewById<CompoundButton>(R.id.update_account_toggle_private)?.isChecked = !isChecked
    }
}
