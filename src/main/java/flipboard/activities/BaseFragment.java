package flipboard.activities;

/**
 * The fragment base under the name some fragments use.
 */
public class BaseFragment extends FlipboardFragment {
}
