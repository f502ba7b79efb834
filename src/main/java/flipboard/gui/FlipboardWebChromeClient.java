/*
 * Intercepts requests from web pages to open new windows, hides any fullscreen custom view as soon
 * as it is shown, and gates JavaScript alert, confirm and prompt dialogs by page host. A
 * new-window request carrying a link target is sent to an external ACTION_VIEW intent. Without a
 * link target, the request gets a hidden WebView whose first navigation is routed through
 * FlipboardUrlHandler or an external intent. A dialog from any page not on app.example or one of
 * its subdomains is cancelled, and a block usage event is recorded with the page URL minus its
 * query string.
 */
package flipboard.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.service.FlipboardUrlHandler;
import flipboard.toolbox.usage.UsageEvent;

public class FlipboardWebChromeClient extends WebChromeClient {
    /**
     * Returns false only when there is no hit test result. With a link target (the hit's extra),
     * the target opens through an ACTION_VIEW intent and true is returned without supplying any
     * WebView, so the page gets no new window.
     */
    public boolean onCreateWindow(final WebView sourceWebView, boolean isDialog, boolean isUserGesture, Message message) {
        WebView.HitTestResult hit = sourceWebView.getHitTestResult();
        if (hit != null) {
            String data = hit.getExtra();
            if (data != null) {
                sourceWebView.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(data)));
            }
            else
                {
                    // The WebView is never shown; it exists only to receive the URL the page tries
                    // to open in its new window.
                    WebView newWebView = new WebView(sourceWebView.getContext());
                    newWebView.setWebViewClient(new WebViewClient() {
                        // Set after the first page start so that the later start for about:blank,
                        // or any other start, is not routed again.
                        private boolean blocked = false;

                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            if (!this.blocked) {
                                // If FlipboardUrlHandler does not handle the URL in the
                                // "articleDetailView" context, the URL goes to an external
                                // ACTION_VIEW intent instead.
                                if (!FlipboardUrlHandler.handleUrl(view.getContext(), Uri.parse(url), "articleDetailView", null))
                                {
                                    super.onPageStarted(view, url, favicon);
                                    view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                                }
                                // Loads a blank page in both cases so the hidden view does not go
                                // on loading the target.
                                view.loadUrl("about:blank");
                                this.blocked = true;
                            }
                        }
                    });
                    // For onCreateWindow the message's obj is the WebViewTransport; setting the
                    // new view and sending the message returns it to the page that asked for a
                    // window.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
                    transport.setWebView(newWebView);
                    message.sendToTarget();
                }
            return true;
        }
        return false;
    }

    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Immediately close the custom view.
        callback.onCustomViewHidden();
    }

    /**
     * Allowed hosts get the default handling. For any other host the result is cancelled and true
     * is returned, which tells WebView the dialog was dealt with, so none is shown.
     */
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (isFlipboardHost(url)) {
            return super.onJsAlert(view, url, message, result);
        }
        else {
            logBlockedUrl(url, "alert");
            result.cancel();
            return true;
        }
    }

    /**
     * A cancelled confirm returns false to the page's script.
     */
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (isFlipboardHost(url)) {
            return super.onJsConfirm(view, url, message, result);
        }
        else {
            logBlockedUrl(url, "confirm");
            result.cancel();
            return true;
        }
    }

    /**
     * A cancelled prompt returns no value to the page's script.
     */
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (isFlipboardHost(url)) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        else {
            logBlockedUrl(url, "prompt");
            result.cancel();
            return true;
        }
    }

    private static void logBlockedUrl(String url, String displayStyle) {
        if (url != null) {
            url = url.split("\\?")[0];
        }
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.block, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.url, url);
        event.set(UsageEvent.CommonEventData.display_style, displayStyle);
        event.submit();
    }

    /**
     * The host must be exactly app.example or end with ".app.example". For example,
     * "m.app.example" passes, while "myapp.example" fails because the leading dot is required. A
     * null URL or a URL with no host returns false.
     */
    private static boolean isFlipboardHost(String url) {
        if (url != null) {
            String host = Uri.parse(url).getHost();
            return host != null && (host.equals("app.example") || host.endsWith(".app.example"));
        }
        else {
            return false;
        }
    }
}
