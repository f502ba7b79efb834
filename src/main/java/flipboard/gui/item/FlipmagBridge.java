/*
 * Sends page events to the page's FLBridge object and reads the page's size by running JavaScript
 * in one web view. Notifications go through run, which discards the script's result. Size queries
 * go through evaluateInt, which parses the returned text and passes an int to the caller's
 * callback. URL arguments pass through quote before they are joined into the script text.
 */
package flipboard.gui.item;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.flipboard.bridge.Callback;

/**
 * Makes the {@link FlipmagDetailView.JsBridge} calls by running the page's FLBridge script in its web view.
 */
public class FlipmagBridge implements FlipmagDetailView.JsBridge {
    private final WebView webView;

    public FlipmagBridge(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void getScrollHeight(Callback<Integer> callback) {
        evaluateInt("document.body.scrollHeight", callback);
    }

    @Override
    public void getScrollWidth(Callback<Integer> callback) {
        evaluateInt("document.body.scrollWidth", callback);
    }

    @Override
    public void incrementPageCount() {
        run("FLBridge.incrementPageCount()");
    }

    @Override
    public void didFlipToPageAtIndex(int index) {
        // index is an int, so it can go into the script unquoted.
        run("FLBridge.didFlipToPageAtIndex(" + index + ")");
    }

    @Override
    public void audioPlaybackDidStart(String url) {
        run("FLBridge.audioPlaybackDidStart(" + quote(url) + ")");
    }

    @Override
    public void audioPlaybackDidPause(String url) {
        run("FLBridge.audioPlaybackDidPause(" + quote(url) + ")");
    }

    @Override
    public void audioPlaybackDidFinish(String url) {
        run("FLBridge.audioPlaybackDidFinish(" + quote(url) + ")");
    }

    @Override
    public void audioPlaybackDidFinish() {
        run("FLBridge.audioPlaybackDidFinish()");
    }

    @Override
    public void audioBufferingDidStart(String url) {
        run("FLBridge.audioBufferingDidStart(" + quote(url) + ")");
    }

    private void run(String script) {
        // The null callback means the script's result is ignored.
        webView.evaluateJavascript(script, null);
    }

    /**
     * Gives the script's numeric result to callback, or 0 when it is not a number.
     */
    private void evaluateInt(String script, final Callback<Integer> callback) {
        // evaluateJavascript delivers the result later, on its callback, so callback.onResult runs
        // after evaluateInt has returned.
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                int result;
                try {
                    // The value arrives as JSON text, and the cast truncates: "1234.5" gives 1234.
                    // Both a "null" result and a null value throw, and either gives 0.
                    result = (int) Double.parseDouble(value);
                } catch (RuntimeException e) {
                    result = 0;
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * A string as a quoted JavaScript literal.
     */
    private static String quote(String value) {
        if (value == null) {
            // A null url becomes the JavaScript null literal, not the text 'null'.
            return "null";
        }
        // Single quotes and backslashes get a backslash before them, so a'b becomes 'a\'b'. A
        // newline becomes a space because a raw newline would end a single-quoted literal with a
        // syntax error.
        StringBuilder quoted = new StringBuilder("'");
        for (char c : value.toCharArray()) {
            if (c == '\'' || c == '\\') {
                quoted.append('\\');
            }
            quoted.append(c == '\n' ? ' ' : c);
        }
        return quoted.append('\'').toString();
    }
}
