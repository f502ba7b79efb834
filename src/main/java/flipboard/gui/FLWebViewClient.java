package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.service.FlipboardUrlHandler;
import flipboard.toolbox.DisplayUtil;

/**
 * Web view client of the in-app browser: flipboard: links go to the app's url handler, links
 * whose scheme a web view can't load open in the app that handles them.
 */
public class FLWebViewClient extends WebViewClient {

    protected final Context context;

    public FLWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("flipboard".equals(scheme)) {
            return FlipboardUrlHandler.handleUrl(context, uri, "webView", null);
        }
        if (scheme != null && !FLWebView.INTERNAL_SCHEMES.contains(scheme)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (DisplayUtil.canHandleIntent(context, intent)) {
                context.startActivity(intent);
            }
            return true;
        }
        return false;
    }
}
