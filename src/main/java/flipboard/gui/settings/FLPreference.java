/*
 * Each time a preference row is bound, gives its title and summary views the "normal" typeface
 * from FlipboardManager; the static helper is package-visible so that FLCheckBoxPreference uses
 * the same styling.
 */
package flipboard.gui.settings;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import flipboard.service.FlipboardManager;

/**
 * A preference row whose title and summary use the app typeface.
 */
public class FLPreference extends Preference {

    public FLPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Runs after the base binding has filled in the row's views, so the typeface is applied to
        // the views that are shown.
        applyTypeface(view);
    }

    static void applyTypeface(View view) {
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // A row layout may lack either view, so each lookup is null-checked and a missing view is
        // skipped.
        if (title != null) {
            title.setTypeface(FlipboardManager.getInstanceStatic().getTypeface("normal"));
        }
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setTypeface(FlipboardManager.getInstanceStatic().getTypeface("normal"));
        }
    }
}
