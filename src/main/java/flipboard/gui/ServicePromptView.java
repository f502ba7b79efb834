/*
 * A linear layout that, once inflated, stores its button, two text views and a name view in
 * private fields.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.resources.AppResources;

public class ServicePromptView extends LinearLayout {
    private FLButton button;
    private TextView text1;
    private TextView text2;
    private ItemView nameView;

    public ServicePromptView(Context context) {
        super(context);
    }

    public ServicePromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Children from XML exist only after inflation finishes, so the lookups must happen here,
        // not in the constructors.
        super.onFinishInflate();
        button = (FLButton) findViewById(AppResources.Id.service_button);
        text1 = (TextView) findViewById(AppResources.Id.service_prompt_text1);
        text2 = (TextView) findViewById(AppResources.Id.service_prompt_text2);
        // The FLStaticTextView cast is stored in an ItemView field, so FLStaticTextView must be
        // assignable to ItemView.
        nameView = (FLStaticTextView) findViewById(AppResources.Id.service_prompt_name);
    }
}
