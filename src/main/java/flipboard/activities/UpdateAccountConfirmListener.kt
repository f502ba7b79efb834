/*
 * Runs when the confirmation dialog's button is clicked. It sends the new privacy value on an IO
 * thread and handles the reply on the main thread. On success the local user takes the
 * privateProfile value the server returns, not isChecked, so both agree.
 */
package flipboard.activities

import android.content.DialogInterface
import android.widget.CompoundButton
import flipboard.app.R
import flipboard.gui.ProgressToast
import flipboard.service.FlipboardManager
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Sends the confirmed privacy setting. On failure the switch goes back to the stored setting and
 * the confirmation can be asked again by moving it.
 */
internal class UpdateAccountConfirmListener(private val activity: UpdateAccountActivity,
                                            private val alertTitle: Int, private val alertText: Int,
                                            private val confirmationButtonText: Int,
                                            private val isChecked: Boolean) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val manager = FlipboardManager.instance
        manager.flapClient.client.updateUserProfilePrivacy(isChecked)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ userInfo ->
                    manager.user.privateProfile = userInfo.privateProfile
                }, { error ->
                    activity.findViewById<CompoundButton>(R.id.update_account_toggle_private)?.isChecked = !isChecked
                    // The switch is looked up through the activity at that moment. If it is not
                    // found, the safe call skips it, but the toast is still shown.
                    ProgressToast.showFailureToast(activity, ErrorUtil.messageFor(error))
                })
    }
}
