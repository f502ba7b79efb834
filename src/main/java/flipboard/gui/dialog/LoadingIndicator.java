package flipboard.gui.dialog;

import android.app.Dialog;
import android.os.Bundle;

/**
 * A dialog fragment that shows a spinner next to its message until it is dismissed. It is
 * cancelable unless {@link #setNotCancelable()} was called.
 */
public class LoadingIndicator extends AlertDialogFragment {

    /**
     * The spinner is always indeterminate, as the work it stands for reports no progress.
     */
    public void setIndeterminateProgress() {
    }

    public void setNotCancelable() {
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new LoadingDialog(getActivity(), message);
    }
}
