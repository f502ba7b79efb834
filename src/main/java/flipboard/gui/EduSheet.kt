/*
 * Builds an education dialog around an EduSheetView. A companion create call makes the instance,
 * writes the title and description, installs the view as the dialog content and sets its hiding
 * and outside-touch behavior. Callers then chain the action setters, which reveal a button, label
 * it and wire a click that dismisses the dialog before running the callback. Finally they call
 * show. The activity is kept for string lookups and for the finishing check in show.
 */
package flipboard.gui

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import flipboard.toolbox.ViewUtils

/**
 * A wrapper around EduSheetView to manage the dialog.
 */
class EduSheet private constructor(activity: Activity) {
    internal val dialog = BottomSheetDialog(activity)
    val sheet = EduSheetView(activity)

    fun setPrimaryAction(actionPrimaryResId: Int, onPrimaryActionClick: () -> Unit = {}): EduSheet {
        val actionPrimary = activity.getString(actionPrimaryResId)
        sheet.actionButtonPrimary.visibility = View.VISIBLE
        sheet.actionButtonPrimary.setText(actionPrimary)
        // Dismiss comes first, so the callback runs with the dismissal already requested.
        sheet.actionButtonPrimary.setOnClickListener {
            dialog.dismiss()
            onPrimaryActionClick()
        }

        return this
    }

    fun setSecondaryAction(actionSecondaryResId: Int, onSecondaryActionClick: () -> Unit = {}): EduSheet {
        val actionSecondary = activity.getString(actionSecondaryResId)
        sheet.actionButtonSecondary.visibility = View.VISIBLE
        sheet.actionButtonSecondary.setText(actionSecondary)
        sheet.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onSecondaryActionClick()
        }

        return this
    }

    fun show() {
        // A finishing activity gets no dialog, and the call is silently ignored.
        if (!activity.isFinishing()) {
            dialog.show()
        }
    }

    private val activity = activity

    /**
     * Adapts a plain lambda to DialogInterface.OnCancelListener and ignores the dialog argument.
     */
    class CancelListener(private val callback: () -> Unit) : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface) {
            callback()
        }
    }

    companion object {
        @JvmStatic fun create(activity: Activity, titleResId: Int, descriptionResId: Int = 0, hideable: Boolean = true): EduSheet {
            return create(
                    activity,
                    activity.getString(titleResId),
                    if (descriptionResId == 0) {
                        null
                    } else {
                        activity.getString(descriptionResId)
                    },
                    hideable)
        }

        @JvmStatic fun create(
                activity: Activity,
                titleText: CharSequence,
                descriptionText: CharSequence? = null,
                hideable: Boolean = true,
                cancelOnTouchOutside: Boolean = false): EduSheet {
            val eduSheet = EduSheet(activity)

            ViewUtils.setText(eduSheet.sheet.titleTextView, titleText)
            ViewUtils.setText(eduSheet.sheet.descriptionTextView, descriptionText)
            eduSheet.dialog.setContentView(eduSheet.sheet)
            eduSheet.dialog.setHideable(hideable)
            eduSheet.dialog.setCanceledOnTouchOutside(cancelOnTouchOutside)

            return eduSheet
        }
    }
}
