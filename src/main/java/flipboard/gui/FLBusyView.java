package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The app's indeterminate loading spinner.
 */
public class FLBusyView extends ProgressBar {

    public FLBusyView(Context context) {
        this(context, null);
    }

    public FLBusyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    /**
     * styleRes is a ProgressBar style, e.g. android.R.style.Widget_Holo_Light_ProgressBar_Large.
     */
    public FLBusyView(Context context, AttributeSet attrs, int styleRes) {
        super(context, attrs, 0, styleRes);
        setIndeterminate(true);
    }

    /**
     * Shows the spinner for a download that is progress (0 to 1) done.
     */
    public void setProgressPercent(float progress) {
        setVisibility(VISIBLE);
        setProgress(Math.round(progress * getMax()));
    }
}
