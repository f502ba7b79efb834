package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Receives the button, item, cancel and dismiss events of an {@link AlertDialogFragment}. Every
 * method does nothing, so a listener overrides only the events it needs. Callers name some events
 * in more than one way (positive, primary or confirm; negative or secondary); the dialog reports
 * an event under each of its names.
 */
public abstract class AlertDialogListener {

    public void onPositiveClick(DialogFragment dialog) {
    }

    public void onPositiveClicked(DialogFragment dialog) {
    }

    public void onPositiveButtonClicked(DialogFragment dialog) {
    }

    public void onPrimaryClick(DialogFragment dialog) {
    }

    public void onConfirm(DialogFragment dialog) {
    }

    public void onNegativeClick(DialogFragment dialog) {
    }

    public void onNegativeClicked(DialogFragment dialog) {
    }

    public void onSecondaryClick(DialogFragment dialog) {
    }

    /**
     * An entry of the item list or of the single-choice list was picked.
     */
    public void onItemClick(DialogFragment dialog, int index) {
    }

    public void onCancel(DialogFragment dialog) {
    }

    public void onCancelled(DialogFragment dialog) {
    }

    public void onDismissed(DialogFragment dialog) {
    }

    final void positive(DialogFragment dialog) {
        onPositiveClick(dialog);
        onPositiveClicked(dialog);
        onPositiveButtonClicked(dialog);
        onPrimaryClick(dialog);
        onConfirm(dialog);
    }

    final void negative(DialogFragment dialog) {
        onNegativeClick(dialog);
        onNegativeClicked(dialog);
        onSecondaryClick(dialog);
    }

    final void cancel(DialogFragment dialog) {
        onCancel(dialog);
        onCancelled(dialog);
    }
}
