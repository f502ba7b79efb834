/*
 * Shows one request log entry's text, pretty-printed, inside scroll views that scroll both
 * vertically and horizontally. The caller sets entry before the screen is shown. The entry's text
 * is saved into the instance state, so a recreated instance with no entry can still show it.
 * Formatting runs on an AsyncTask, with a placeholder text shown until it finishes.
 */
package flipboard.gui.requestlog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import flipboard.activities.BaseActivity;
import flipboard.res.AppResources;
import flipboard.gui.FLTextView;
import flipboard.model.RequestLogEntry;
import flipboard.toolbox.Utils;

public final class JsonViewFragment extends BaseActivity {
    /**
     * Set directly by RequestLogFragment just before the transaction; it is absent after
     * recreation.
     */
    RequestLogEntry entry;

    private static final String STATE_ENTRY_TEXT = "json_view_entry_text";

    /**
     * Text of the entry kept across recreation, when the entry itself is no longer set.
     */
    private String entryText;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Prefers the live entry and falls back to the restored text, so the text survives
        // repeated recreations.
        outState.putString(STATE_ENTRY_TEXT, entry != null ? entry.toString() : entryText);
    }

    /**
     * Creates a scroll view with formatted json.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        final Context context = inflater.getContext();
        // The source of the text is chosen in this order: the entry, then the saved bundle. If
        // neither is present, the text stays whatever it already was.
        if (entry != null) {
            entryText = entry.toString();
        } else if (bundle != null) {
            entryText = bundle.getString(STATE_ENTRY_TEXT);
        }
        final String text = entryText;
        int space = context.getResources().getDimensionPixelSize(AppResources.DimenRes.item_space);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setPadding(space, space, space, space);
        scrollView.setFillViewport(true);

        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        scrollView.addView(horizontalScrollView);

        final FLTextView textView = new FLTextView(context);
        textView.setText("Parsing and formatting json...");
        horizontalScrollView.addView(textView);

        // prettyPrint runs in the background. onPostExecute runs on the UI thread and replaces the
        // placeholder text. The task captures the final local copy of the text, not the field.
        AsyncTask task = new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] params) {
                return Utils.prettyPrint(text);
            }

            @Override
            protected final void onPostExecute(Object result) {
                String resultStr = (String) result;
                super.onPostExecute(resultStr);
                textView.setText(resultStr);
            }
        };
        //noinspection unchecked
        task.execute((Object) null);

        return scrollView;
    }
}
