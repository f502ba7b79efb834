package flipboard.activities;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments, which live in a {@link FlipboardActivity}.
 */
public class FlipboardFragment extends Fragment {

    /**
     * The host activity, or null while the fragment is not attached.
     */
    public FlipboardActivity getFlipboardActivity() {
        return (FlipboardActivity) getActivity();
    }

    /**
     * Lets the fragment add items to the options menu.
     */
    public void enableOptionsMenu() {
        setHasOptionsMenu(true);
    }
}
