/*
 * A web view that sets up JavaScript, DOM storage, a custom user agent, account cookies, text zoom
 * and a download handler when built. Loads of URLs and HTML are moved onto the main thread, URLs
 * with schemes outside INTERNAL_SCHEMES are handed to another app when one can handle them, and
 * each URL load carries app, language and referrer headers. Null-pointer failures in loading and
 * touch handling are logged and, where showErrors is set, reported with a failure toast. Window
 * visibility drives pause and resume, and over-scroll events are passed on to a listener.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Cookie;
import flipboard.model.ValidClickableItem;
import flipboard.referrer.ReferrerHelper;
import flipboard.res.AppResources;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceConfig;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Utils;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FLWebView extends WebView {
    public interface OnOverScrollListener {
        void onOverScroll(int scrollY, boolean clampedY);
    }

    private static  final Log log = Log.getLog("FLWebView");
    /* URI schemes which are loaded here instead of being handed to another application. */
    public static final List<String> INTERNAL_SCHEMES = Utils.asList(new String[]{"javascript", "flipboard", "flipmag", "http", "https", "about", "mailto"});

    public static final List<String> EXTERNAL_SCHEMES = Utils.asList(new String[]{"market", "android-app"});

    private TouchListener touchListener;
    private float touchStartY;
    private float touchStartScrollY;

    public OnOverScrollListener overScrollListener;

    private final FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();

    /**
     * Set only by the private constructor; the XML constructor leaves it false, while the
     * Context-only one sets it true.
     */
    private boolean showErrors;

    public static interface TouchListener {
    }

	/* Item whose referrer is sent along with loaded URLs. */
    public ValidClickableItem clickedItem;



    /**
     * Used when inflated from XML; error toasts stay off here.
     */
    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    private FLWebView(Context context, boolean showErrors) {
        super(context);
        this.showErrors = showErrors;
        initWebView();
    }

    public FLWebView(Context context) {
        this(context, true);
    }

    private void initWebView() {
        setWebChromeClient(new FlipboardWebChromeClient());
        WebSettings settings = getSettings();
        // JavaScript is switched on only when the service config allows it.
        if (ServiceConfig.getConfig().EnableWebViewJavascript) {
            settings.setJavaScriptEnabled(true);
        }
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(ShareHelper.buildUserAgent(settings.getUserAgentString()));
        log.debug("init webview with user-agent: %s", new Object[]{settings.getUserAgentString()});

        // Any exception while setting up cookies shows an optional toast, finishes the hosting
        // activity and returns, so text scale and the download listener are then not set.
        try {
            CookieSyncManager.createInstance(this.getContext());
            CookieManager instance = CookieManager.getInstance();
            instance.removeExpiredCookie();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                instance.setAcceptThirdPartyCookies(this, true);
            }

            // Copy the cookies of every signed-in account into the web view
            for (Account account : flipboardManager.getUser().accounts.values()) {
                List<Cookie> cookies = account.userService.getCookies();
                if (cookies != null) {
                    for (Cookie c : cookies) {
                        // Cookies without a domain are skipped; others are written as "name=value;
                        // domain=d" against that domain.
                        if (c.getDomain() != null) {
                            String cookieValue = Format.format("%s=%s; domain=%s", c.getName(), c.getValue(), c.getDomain());
                            instance.setCookie(c.getDomain(), cookieValue);
                        }
                    }
                    // Syncs once per account that has a cookie list, after its cookies are set.
                    CookieSyncManager.getInstance().sync();
                }
            }

        } catch (Exception e) {
            Log.main.error(e);
            if (showErrors) {
                ProgressToast.showFailureToast((FlipboardActivity) this.getContext(), this.getContext().getResources().getString(AppResources.string.please_try_again_later));
            }

            ((FlipboardActivity) this.getContext()).finish();
            return;
        }

        setTextScale(settings);

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // Downloads are not handled in the view; the URL is opened with a view intent
                // instead.
                getContext().startActivity(intent);
            }
        });
    }

    /* Updates the text zoom to the correct size based on user preferences. */
    protected void setTextScale(WebSettings settings) {
        SharedPreferences sharedPreferences = FlipboardManager.getDefaultPreferences();
        int fontSizePercent = Integer.parseInt(sharedPreferences.getString("pref_font_size", "100"));
        int resourceScale = getResources().getInteger(AppResources.integer.rss_text_scale);
        // Example: a font-size preference of 150 and a resource scale of 80 give a text zoom of
        // 150 * 80 / 100 = 120 percent.
        int scalePercent = fontSizePercent * resourceScale / 100;
        settings.setTextZoom(scalePercent);
    }

    @Override
    public void loadUrl(final String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        // A URL with no scheme is not in the list, so an outside handler is tried for it too.
        if (!INTERNAL_SCHEMES.contains(scheme)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // When no app can handle the URL, it falls through and is loaded here.
            if (DisplayUtil.canHandleIntent(getContext(), intent)) {
                getContext().startActivity(intent);
                return;
            }
        }

        // Loading must happen on the main thread
        if (!flipboardManager.isMainThread()) {
            // The call is re-posted to the main thread and this invocation returns; the scheme
            // check then runs again on the main thread.
            flipboardManager.runOnMain(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }

            });
            return;
        }

        Map<String, String> extraHeaders = new ArrayMap<String, String>();
        // The app header joins app version, device model and OS version with hyphens.
        extraHeaders.put("X-Flipboard-App", Format.format("%s-%s-%s",
        		FlipboardManager.getInstanceStatic().getAppVersion(),
        		FlipboardManager.getInstanceStatic().getDeviceModel(),
        		FlipboardManager.getInstanceStatic().getOsVersion()));
        extraHeaders.put("Accept-Language", Locale.getDefault().toString());

        /* Building the referrer or loading may fail on missing data. */
        try {
            // The clicked item, when set, supplies the referrer; otherwise one is built from the
            // URL.
            extraHeaders.put("Referer", ((clickedItem != null) ? ReferrerHelper.getReferrer2(clickedItem) : ReferrerHelper.buildReferrer(url)));
            super.loadUrl(url, extraHeaders);
        } catch (NullPointerException e) {
            log.error(e);
            if (showErrors) {
                ProgressToast.showFailureToast((FlipboardActivity) this.getContext(), this.getContext().getResources().getString(AppResources.string.please_try_again_later));
            }
            return;
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only GONE pauses and only VISIBLE resumes; INVISIBLE leaves the current state unchanged.
        if (visibility == View.GONE) {
            onPause();
            log.debug("visibility GONE, pausing FLWebView", new Object[0]);
        } else if (visibility == View.VISIBLE) {
            onResume();
            log.debug("visibility VISIBILE, resuming FLWebView", new Object[0]);
        }
    }

    @Override
    public void stopLoading() {
        // Checks that the call is on the UI thread before stopping.
        ShareHelper.assertOnUiThread("FLWebView:stopLoading");
        super.stopLoading();
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only events whose action index is 0 update the start position.
        if (ev.getActionIndex() == 0) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = ev.getRawY();
                    touchStartScrollY = getScrollY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchListener != null && touchStartY >= 0f) {
                        ev.getRawY();
                        getScrollY();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // The recorded start values are reset to zero when the gesture ends.
                    touchStartY = 0f;
                    touchStartScrollY = 0f;

                    break;
            }
        }
        try {
        	return super.onTouchEvent(ev);
        } catch (NullPointerException e) {
        	Log.main.error(e);
        	return true;
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (overScrollListener != null) {
            // Forwards the vertical scroll position and whether it was clamped at an edge.
            overScrollListener.onOverScroll(scrollY, clampedY);
        }
    }

    @Override
    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
    	// Like loadUrl, a call from another thread is re-posted to the main thread and returns at
    	// once.
    	if (!flipboardManager.isMainThread()) {
    		flipboardManager.runOnMain(new Runnable() {
    			@Override
    			public void run() {
    				loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    			}
    		});
    		return;
    	}

		try {
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		} catch (NullPointerException e) {
			Log.main.error(e);
            if (showErrors) {
                ProgressToast.showFailureToast((FlipboardActivity) this.getContext(), this.getContext().getResources().getString(AppResources.string.please_try_again_later));
            }
			return;
		}
    }
}
