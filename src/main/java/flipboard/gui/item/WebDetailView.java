/*
 * Shows a web page inside a detail screen, either for a feed item's source URL or as a plain web
 * view for any URL. Each constructor inflates a tablet or phone layout and sets up the toolbar;
 * setupWebView then configures zoom and viewport, a chrome client that animates the progress bar,
 * and an ArticleWebViewClient whose page events show and hide a loading indicator. The item
 * constructor skips web setup for status items or items without a URL, so webView can stay null
 * and later calls check for it. goBack lets the page's history take back presses, with a short
 * debounce.
 */
package flipboard.gui.item;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import flipboard.activities.DetailActivity;
import flipboard.app.R;
import flipboard.gui.FLWebView;
import flipboard.gui.FlipboardWebChromeClient;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.model.ValidClickableItem;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemsKt;
import flipboard.service.FlipboardManager;
import flipboard.util.ArticleWebViewClient;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

public final class WebDetailView extends FrameLayout {

    private static final Log log = Log.getLog("webdetailview");

    /**
     * This is read once when the class loads, so the layout choice is fixed for the life of the
     * process. The loading indicator code asks isTablet again on every call.
     */
    private static final boolean useTabletLayout = FlipboardManager.getInstanceStatic().isTablet();

    public FLWebView webView;
    View loadingIndicator;
    ProgressBar progressBar;
    private final FeedItem feedItem;
    private FLToolbar toolbar;
    private long lastBackTime;

    private boolean showToolbar = true;

    final FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();

    /**
     * Web view that is not bound to a feed item.
     */
    public WebDetailView(Activity activity, boolean showToolbar) {
        // Builds the view without an item; the caller loads pages through loadUrl.
        super(activity);
        this.feedItem = null;
        this.showToolbar = showToolbar;
        int layoutId = getLayoutId();
        inflate(getContext(), layoutId, this);
        setupToolbar();
        setupWebView();
    }

    /**
     * Detail view that loads the source url of the given item.
     */
    public WebDetailView(DetailActivity activity, FeedItem feedItem) {
        super(activity);
        this.feedItem = feedItem;

        int layoutId = getLayoutId();
        inflate(getContext(), layoutId, this);
        setupToolbar();
        // The detail bar is configured before any URL is chosen, so status items without a web
        // page still get their bar.
        DetailActivity.configureBar(this, feedItem, activity);

        String url = null;
        // AMP items load their AMP URL; all others load the normal source URL.
        if (feedItem.isAMP()) {
            url = feedItem.getSourceAMPURL();
        } else {
            url = feedItem.getSourceURL();
        }
        // Status items and items without a URL get no web view setup, leaving webView null.
        if (!feedItem.isStatus() && url != null) {
            setupWebView();
            loadUrl(url);
        }
    }

    /**
     * Builds the webView and configures webView settings.
     */
    private void setupWebView() {
        // The context must be an Activity, because external navigation finishes it.
        final Activity activity = (Activity) getContext();
        webView = (FLWebView) findViewById(R.id.web_preview);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // Supporting multiple windows lets pages open new windows through the chrome client.
        settings.setSupportMultipleWindows(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        loadingIndicator = findViewById(R.id.loading_indicator_with_text);
        progressBar = (ProgressBar) findViewById(R.id.web_loading_progress);
        // The progress chrome client is only installed when the layout contains a progress bar.
        if (progressBar != null) {
            final FlipboardWebChromeClient webChromeClient = new FlipboardWebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Completion is mapped to 0 so the bar animates back to empty when loading
                    // ends instead of staying full.
                    if (newProgress == 100) {
                        newProgress = 0;
                    }
                    // Each update animates linearly over 200 ms from the current value to the new
                    // one.
                    final ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", newProgress);
                    animation.setDuration(200);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.start();
                }
            };
            webView.setWebChromeClient(webChromeClient);
        }

        ArticleWebViewClient articleWebViewClient = new ArticleWebViewClient(activity, feedItem) {
            @Override
            public void onLoadResource(WebView view, String url) {
                logger.info("load resource %s", url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                logger.info("page started %s", url);
                super.onPageStarted(view, url, favicon);
                // Called after the base class so its own page-start handling runs first.
                WebDetailView.this.showLoadingIndicator();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                logger.info("page finished %s", url);
                super.onPageFinished(view, url);
                hideLoadingIndicator();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                logger.info("page error %s - %s - %s", errorCode, description, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Errors hide the indicator too, so a failed load does not leave it showing.
                hideLoadingIndicator();
            }

            @Override
            public void onExternalNavigation() {
                // Navigation the client treats as external closes the whole activity.
                activity.finish();
            }
        };
        // The offline cache follows showToolbar, which stays true for the item constructor.
        articleWebViewClient.useOfflineCache = showToolbar;
        webView.setWebViewClient(articleWebViewClient);

        // Remember the clicked item on the web view.
        if (feedItem != null) {
            ValidItem item = ValidItemsKt.toValidItem(feedItem);
            // Only clickable items are stored on the web view; other items leave clickedItem
            // unchanged.
            if (item instanceof ValidClickableItem)
                webView.clickedItem = (ValidClickableItem) item;
        }
    }

    /**
     * Loads the given url in the web view.
     */
    public void loadUrl(String url) {
        log.info("load url in webdetailView %s", url);
        webView.loadUrl(url);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            // Stops any page still loading once the view leaves the window; webView may be null
            // when no page was set up.
            webView.stopLoading();
        }
    }

    /**
     * @return true if the back event was consumed, false if it should be forwarded elsewhere.
     */
    public boolean goBack() {
        long now = SystemClock.uptimeMillis();
        // A back press is refused while the manager flag is set or within 400 ms of the last
        // accepted press: accepted at 1000 ms, a press at 1300 ms gives 300 < 400 and returns
        // false without moving lastBackTime.
        if (flipboardManager.isSomeFlagSet() || now - lastBackTime < 400) {
            return false;
        } else {
            lastBackTime = now;
            // Only consumed when the page has history; otherwise false lets the caller handle back
            // itself.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                return false;
            }
        }
    }

    public FLWebView getWebView() {
        return webView;
    }

    private int getLayoutId() {
        if (useTabletLayout) {
            return R.layout.detail_item_web_tablet;
        }
        return R.layout.detail_item_web;
    }

    private void setupToolbar() {
        // Only the phone layout has a toolbar; on tablets the field stays null.
        if (!useTabletLayout) {
            toolbar = (FLToolbar) findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    private void showLoadingIndicator() {
        ShareHelper.assertOnUiThread("WebDetailView:showLoadingIndicator");
        final View loadingView;

        // Tablets use the separate loading indicator, phones the progress bar.
        if (FlipboardManager.getInstanceStatic().isTablet()) {
            loadingView = loadingIndicator;
        } else {
            loadingView = progressBar;
        }
        // A view that is already visible is left alone, so repeated page starts do not restart the
        // fade-in.
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            loadingView.startAnimation(anim);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    final void hideLoadingIndicator() {
        // Posted to the main thread because client callbacks may arrive elsewhere, and view
        // changes must run on the UI thread.
        flipboardManager.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    // Resets the phone bar to empty when loading ends or fails.
                    progressBar.setProgress(0);
                }

                if (FlipboardManager.getInstanceStatic().isTablet()
                        && loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                    loadingIndicator.startAnimation(anim);
                    int delay = (int) anim.getDuration();
                    // The view is hidden only after the fade-out's duration so the fade can be
                    // seen; hiding it at once would cut the animation short.
                    flipboardManager.postDelayed(delay, new Runnable() {
                        public void run() {
                            loadingIndicator.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }
}
