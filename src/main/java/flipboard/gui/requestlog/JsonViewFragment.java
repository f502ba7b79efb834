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

/**
 * Shows one request log entry as pretty-printed text, scrollable both vertically and horizontally.
 */
public final class JsonViewFragment extends BaseActivity {
    /**
     * Must be set before the view is created, because the background task reads it.
     */
    RequestLogEntry entry;

    /**
     * Creates a scroll view with formatted json.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        final Context context = inflater.getContext();
        int space = context.getResources().getDimensionPixelSize(AppResources.DimenRes.item_space);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setPadding(space, space, space, space);
        // Fill viewport lets short text still fill the whole height.
        scrollView.setFillViewport(true);

        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        scrollView.addView(horizontalScrollView);

        final FLTextView textView = new FLTextView(context);
        textView.setText("Parsing and formatting json...");
        horizontalScrollView.addView(textView);

        // Formatting runs off the main thread. The placeholder text stays until onPostExecute sets
        // the result on the main thread.
        AsyncTask task = new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] params) {
                return Utils.prettyPrint(entry.toString());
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
