package flipboard.gui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Swipe-to-refresh around a feed whose spinner can start below a header.
 */
public class PullToRefreshLayout extends SwipeRefreshLayout {

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The spinner rests at start (in pixels from the top) and is pulled down to end.
     */
    public void setProgressOffsets(int start, int end) {
        setProgressViewOffset(false, start, end);
    }
}
