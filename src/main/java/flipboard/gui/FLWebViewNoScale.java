package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

/**
 * An FLWebView that keeps the page's own text size (the user's font size preference is not
 * applied), for sign-in pages.
 */
public class FLWebViewNoScale extends FLWebView {

    public FLWebViewNoScale(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setTextScale(WebSettings settings) {
    }
}
