/*
 * A ViewFlipper that catches any exception thrown by the platform's detach handling and stops
 * flipping instead of letting it propagate.
 */
package flipboard.gui;

import android.content.Context;
import android.widget.ViewFlipper;

public class SafeViewFlipper extends ViewFlipper {
    public SafeViewFlipper(Context paramContext) {
        super(paramContext);
    }

    public void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        }
        catch (Exception localException) {
            stopFlipping();
        }
    }
}
