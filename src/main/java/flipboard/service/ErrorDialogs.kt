/*
 * Shows dialogs as tagged DialogFragments in the activity's support fragment manager, then finds
 * them again by tag to test or dismiss them. An error or maintenance message first dismisses any
 * loading dialog, so a spinner is not left behind the message. Every show is skipped while the
 * activity is finishing or after its state is saved, so no fragment transaction is committed at a
 * point where it would throw.
 */
package flipboard.service

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import flipboard.activities.FlipboardActivity

/**
 * Error, maintenance and loading dialogs, each kept under a tag in the activity's fragments so
 * that it can be found and dismissed again.
 */
object ErrorDialogs {
    /**
     * Fragment tags. A dialog shown under one of these can only be found or dismissed again with
     * the same string.
     */
    private const val LOADING = "loading"
    private const val ERROR = "error"
    private const val MAINTENANCE = "maintenance"

    /** Shows a message; with finishOnDismiss the activity is finished when it goes away. */
    @JvmStatic
    fun showErrorDialog(activity: FragmentActivity, title: String?, message: String?, finishOnDismiss: Boolean) {
        // Closes any loading spinner first so the error is not shown beside it.
        dismissDialog(activity, LOADING)
        show(activity, MessageDialog.create(title, message, finishOnDismiss), ERROR)
    }

    @JvmStatic
    fun showError(activity: FragmentActivity, title: String?, message: String?, finishOnDismiss: Boolean) =
            showErrorDialog(activity, title, message, finishOnDismiss)

    @JvmStatic
    fun show(activity: FragmentActivity, title: String?, message: String?, finishOnDismiss: Boolean) =
            showErrorDialog(activity, title, message, finishOnDismiss)

    @JvmStatic
    fun showLoadingDialog(activity: FragmentActivity) {
        // Repeated calls while a spinner is already shown add no second one.
        if (!isDialogShowing(activity, LOADING)) {
            show(activity, LoadingDialog(), LOADING)
        }
    }

    @JvmStatic
    fun showLoading(activity: FragmentActivity) = showLoadingDialog(activity)

    @JvmStatic
    fun isDialogShowing(activity: FragmentActivity, tag: String): Boolean =
            activity.supportFragmentManager.findFragmentByTag(tag) != null

    @JvmStatic
    fun dismissDialog(activity: FragmentActivity?, tag: String) {
        // A null activity, a tag with no fragment, or a fragment that is not a DialogFragment
        // makes this a no-op.
        val fragment = activity?.supportFragmentManager?.findFragmentByTag(tag) as? DialogFragment ?: return
        // Allowing state loss lets dismissal go through even after the activity saved its state,
        // where a plain dismiss would throw.
        fragment.dismissAllowingStateLoss()
    }

    @JvmStatic
    fun dismiss(activity: FragmentActivity?, tag: String) = dismissDialog(activity, tag)

    private fun show(activity: FragmentActivity, dialog: DialogFragment, tag: String) {
        // Showing after onSaveInstanceState would throw, and a finishing activity has no use for
        // the dialog, so in both cases it is dropped without notice.
        if (activity.isFinishing || activity.supportFragmentManager.isStateSaved) {
            return
        }
        dialog.show(activity.supportFragmentManager, tag)
    }

    /** Shows the service's down-for-maintenance message, once. */
    class MaintenanceRetry(private val activity: FlipboardActivity) : Runnable {
        override fun run() {
            // The tag check keeps repeated runs from stacking maintenance messages.
            if (!isDialogShowing(activity, MAINTENANCE)) {
                dismissDialog(activity, LOADING)
                show(activity, MessageDialog.create(null, activity.getString(flipboard.app.R.string.under_construction_msg), false), MAINTENANCE)
            }
        }
    }

    class MessageDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = arguments ?: Bundle()
            return AlertDialog.Builder(activity)
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // A rotation also destroys the view, so the isChangingConfigurations check keeps it
            // from finishing the activity; only a real dismissal with the finish flag does.
            if (arguments?.getBoolean("finish") == true && activity?.isChangingConfigurations != true) {
                activity?.finish()
            }
        }

        companion object {
            /**
             * Title, message and finish flag go into the arguments bundle so they survive the
             * fragment being recreated.
             */
            fun create(title: String?, message: String?, finishOnDismiss: Boolean): MessageDialog = MessageDialog().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                    putString("message", message)
                    putBoolean("finish", finishOnDismiss)
                }
            }
        }
    }

    class LoadingDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Not cancelable, so the back key cannot remove the spinner. It goes away only through
            // dismissDialog with the loading tag, or when an error or maintenance message replaces
            // it.
            isCancelable = false
            @Suppress("DEPRECATION")
            return ProgressDialog(activity).apply {
                isIndeterminate = true
                setMessage(getString(flipboard.app.R.string.loading))
            }
        }
    }
}
