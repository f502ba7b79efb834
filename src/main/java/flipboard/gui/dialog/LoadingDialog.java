/*
 * Builds the dialog's content in code: a padded horizontal row with a spinner and, when a message
 * is given, a text view beside it. The string-resource constructor looks up the text and passes it
 * to the CharSequence constructor, so both build the same layout.
 */
package flipboard.gui.dialog;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import flipboard.toolbox.DisplayUtil;

/**
 * A small dialog with a spinner and a message, shown while work runs. Back cancels it.
 */
public class LoadingDialog extends AppCompatDialog {

    public LoadingDialog(Context context, int messageId) {
        this(context, context.getString(messageId));
    }

    public LoadingDialog(Context context, CharSequence message) {
        super(context);
        // The title is dropped before setContentView because window features must be requested
        // before any content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // 24dp in pixels pads all four sides of the row and also separates the text from the
        // spinner.
        int padding = DisplayUtil.dpToPx(24f, context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        // With a null message the spinner sits alone in the row.
        if (message != null) {
            TextView text = new TextView(context);
            text.setText(message);
            text.setPadding(padding, 0, 0, 0);
            layout.addView(text);
        }
        setContentView(layout);
    }
}
