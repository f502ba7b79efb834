package flipboard.mraid;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows an MRAID rich-media ad: a WebView holding the page that {@link MraidScripts} builds. The
 * page's load, expand and close are reported through the callbacks set here, and its links and
 * {@code mraid.open}/{@code mraid.playVideo} calls go to the native feature callbacks; tel: and
 * sms: links only when the feature was allowed with {@link #setSupportedFeatures(List)}.
 */
public class MraidView extends FrameLayout {
    /** The MRAID states the view moves through. */
    public enum State {
        LOADING, DEFAULT, EXPANDED
    }

    /** Native features the page may use, by their MRAID names. */
    public enum NativeSupportedFeatures {
        TEL("tel"), SMS("sms");

        final String mraidName;

        NativeSupportedFeatures(String mraidName) {
            this.mraidName = mraidName;
        }
    }

    /** Receives the URL a native feature acts on. */
    public interface NativeFeatureListener {
        void onNativeFeature(String url);
    }

    /** Turns the WebView's default user agent into the one to send. */
    public interface UserAgentFormatter {
        String format(String userAgent);
    }

    /** Carries out the page's expand and close. */
    public class Controller {
        void expand() {
            if (state != State.DEFAULT) {
                return;
            }
            setStateInPage(State.EXPANDED);
            closeButton.setVisibility(VISIBLE);
            if (viewExpanded != null) {
                viewExpanded.run();
            }
        }

        /** Closes an expanded ad back to its default state; does nothing in other states. */
        public void close() {
            if (state != State.EXPANDED) {
                return;
            }
            setStateInPage(State.DEFAULT);
            closeButton.setVisibility(GONE);
            if (viewClosed != null) {
                viewClosed.run();
            }
        }
    }

    private final WebView webView;
    private final ImageView closeButton;
    private final Controller controller = new Controller();
    private State state = State.LOADING;
    private List<NativeSupportedFeatures> supportedFeatures = new ArrayList<>();

    private NativeFeatureListener openBrowser;
    private NativeFeatureListener callTel;
    private NativeFeatureListener sendSms;
    private NativeFeatureListener playVideo;
    private Runnable viewLoaded;
    private Runnable viewExpanded;
    private Runnable viewClosed;

    public MraidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        closeButton = new ImageView(context);
        closeButton.setImageResource(MraidResources.DrawableRes.mraid_close);
        closeButton.setVisibility(GONE);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.close();
            }
        });
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public WebView getWebView() {
        return webView;
    }

    public Controller getController() {
        return controller;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setUserAgentFormatter(UserAgentFormatter formatter) {
        WebSettings settings = webView.getSettings();
        settings.setUserAgentString(formatter.format(settings.getUserAgentString()));
    }

    public void setSupportedFeatures(List<NativeSupportedFeatures> features) {
        supportedFeatures = features;
    }

    public void setMraidNativeFeatureOpenBrowser(NativeFeatureListener listener) {
        openBrowser = listener;
    }

    public void setMraidNativeFeatureCallTel(NativeFeatureListener listener) {
        callTel = listener;
    }

    public void setMraidNativeFeatureSendSms(NativeFeatureListener listener) {
        sendSms = listener;
    }

    public void setMraidNativeFeaturePlayVideo(NativeFeatureListener listener) {
        playVideo = listener;
    }

    public void setMraidViewLoaded(Runnable listener) {
        viewLoaded = listener;
    }

    public void setMraidViewExpanded(Runnable listener) {
        viewExpanded = listener;
    }

    public void setMraidViewClosed(Runnable listener) {
        viewClosed = listener;
    }

    /**
     * Returns true where the URL was taken over here (an mraid: call or a link to a native
     * feature), false to let the WebView load it.
     */
    private boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (MraidScripts.SCHEME.equals(scheme)) {
            String command = uri.getHost();
            if ("loaded".equals(command)) {
                onPageLoaded();
            } else if ("open".equals(command)) {
                notify(openBrowser, uri.getQueryParameter("url"));
            } else if ("playvideo".equals(command)) {
                notify(playVideo, uri.getQueryParameter("url"));
            } else if ("expand".equals(command)) {
                controller.expand();
            } else if ("close".equals(command)) {
                controller.close();
            }
            return true;
        }
        if ("tel".equals(scheme)) {
            if (supportedFeatures.contains(NativeSupportedFeatures.TEL)) {
                notify(callTel, url);
            }
            return true;
        }
        if ("sms".equals(scheme)) {
            if (supportedFeatures.contains(NativeSupportedFeatures.SMS)) {
                notify(sendSms, url);
            }
            return true;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // A link the ad follows leaves the ad for the browser.
            notify(openBrowser, url);
            return true;
        }
        return false;
    }

    private void onPageLoaded() {
        StringBuilder features = new StringBuilder();
        for (NativeSupportedFeatures feature : supportedFeatures) {
            if (features.length() > 0) {
                features.append(',');
            }
            features.append('\'').append(feature.mraidName).append('\'');
        }
        state = State.DEFAULT;
        webView.evaluateJavascript("mraid._ready([" + features + "]);", null);
        if (viewLoaded != null) {
            viewLoaded.run();
        }
    }

    private void setStateInPage(State newState) {
        state = newState;
        webView.evaluateJavascript("mraid._setState('" + newState.name().toLowerCase(Locale.ROOT) + "');", null);
    }

    private static void notify(NativeFeatureListener listener, String url) {
        if (listener != null && url != null) {
            listener.onNativeFeature(url);
        }
    }
}
