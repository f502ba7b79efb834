package flipboard.gui.board

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.AlertDialogListener
import flipboard.gui.dialog.LoadingIndicator
import flipboard.model.Magazine
import flipboard.resources.AppResources
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.usage.UsageEvent
import rx.functions.Action0
import rx.functions.Func1

/**
 * Shows the loading indicator of a magazine edit once the edit has taken longer than the delay the
 * runnable was posted with. Nothing is shown after [finish].
 */
internal class EditTimeoutRunnable(private val loadingIndicator: LoadingIndicator, private val activity: FlipboardActivity) : Runnable {
    private var finished = false

    override fun run() {
        if (!finished && activity.isResumed) {
            loadingIndicator.show(activity, "editing_magazine")
        }
    }

    /**
     * The edit is over: the indicator is closed if it was shown.
     */
    fun finish() {
        finished = true
        if (loadingIndicator.isAdded) {
            loadingIndicator.dismissAllowingStateLoss()
        }
    }
}

/**
 * Ends a title or description edit of a magazine: the indicator goes away, and the result is
 * logged and shown.
 */
internal class MagazineEditCallback(private val section: Section, private val methodEventData: UsageEvent.MethodEventData,
                                    private val navFrom: String, private val magazine: Magazine, private val activity: FlipboardActivity,
                                    private val editTimeoutRunnable: EditTimeoutRunnable,
                                    private val loadingIndicator: LoadingIndicator) : Flap.Callback<Map<String, Any>> {
    override fun onSuccess(result: Map<String, Any>) {
        FlipboardManager.instance.runOnMain(Runnable {
            editTimeoutRunnable.finish()
            FlipboardManager.instance.user.replaceMagazine(magazine)
            EditTitleDescriptionAction(section, methodEventData, navFrom, activity).call(result)
        })
    }

    override fun onError(errorMessage: String) {
        FlipboardManager.instance.runOnMain(Runnable {
            editTimeoutRunnable.finish()
            MagazineActions.trackSectionEdit(section, UsageEvent.EventDataType.edit_title_description, methodEventData, navFrom, 0)
            if (!activity.isFinishing) {
                activity.messageView.showErrorMessage(activity.getString(AppResources.StringRes.edit_magazine_error_message))
            }
        })
    }
}

/**
 * Hides the keyboard left open by the edit dialog once the loading indicator goes away.
 */
internal class DismissListener : AlertDialogListener() {
    override fun onDismissed(dialog: DialogFragment) {
        dialog.activity?.let { DisplayUtil.hideKeyboard(it) }
    }
}

/**
 * Closes a loading indicator when the request it stands for ends, either way.
 */
internal class DismissLoadingOnTerminate(private val loadingIndicator: LoadingIndicator) : Action0 {
    override fun call() {
        loadingIndicator.dismissAllowingStateLoss()
    }
}

/**
 * Turns a failed lookup into a null result.
 */
internal object NullOnError : Func1<Throwable, Nothing?> {
    override fun call(throwable: Throwable): Nothing? = null
}
