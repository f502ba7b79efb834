package flipboard.util;

import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.resources.AppResources;

/**
 * Tells the user that building the first sections failed, with the error that was recorded when
 * there is one. Runs on the main thread; a finishing activity gets no dialog.
 */
final class ShowErrorDialog implements Runnable {
    private final FirstLaunchHelper.SectionAddListener listener;

    ShowErrorDialog(FirstLaunchHelper.SectionAddListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.activity.isFinishing()) {
            return;
        }
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(AppResources.StringRes.first_launch_failed_title);
        if (listener.error != null) {
            dialog.message = listener.error.getMessage();
        }
        dialog.setPositiveButton(AppResources.StringRes.ok_button);
        dialog.show(listener.activity.getSupportFragmentManager(), "error");
    }
}
