package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The static text view the settings and detail rows use for names, ages and sources.
 */
public class AgeTextView extends FLStaticTextView {

    public AgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
