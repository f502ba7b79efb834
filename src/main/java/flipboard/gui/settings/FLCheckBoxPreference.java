package flipboard.gui.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.view.View;

/**
 * A check box preference row whose title and summary use the app typeface.
 */
public class FLCheckBoxPreference extends CheckBoxPreference {

    public FLCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        FLPreference.applyTypeface(view);
    }
}
