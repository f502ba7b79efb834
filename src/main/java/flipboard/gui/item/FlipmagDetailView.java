/*
 * Shows an HTML magazine article inside a WebView and hands it page by page to a flipping
 * container, with native ad views placed between the web pages. The constructor sets up the layout
 * and WebView and stores the proxied magazine URL. The first onLayout loads that URL and fills a
 * WindowData object, which the page reads as JSON through the FLBridgeAndroid JavaScript
 * interface. BridgeWebViewClient handles load events and the page's custom-scheme messages:
 * pagination, content size, audio, images, video and social-bar styles. The measured content size,
 * divided by the web view size, sets the page count, and drawPage and setCurrentPage pick the
 * matching slice of the web view or an ad view.
 */
package flipboard.gui.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.flipboard.bridge.Callback;
import com.google.firebase.perf.metrics.Trace;

import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ImagePopupActivity;
import flipboard.app.flipping.FlippableView;
import flipboard.app.flipping.PageContainer;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLWebView;
import flipboard.gui.ProgressToast;
import flipboard.gui.SafeViewFlipper;
import flipboard.gui.SocialBarTablet;
import flipboard.json.BaseModel;
import flipboard.json.JsonUtil;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.ValidClickableItem;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemsKt;
import flipboard.resources.AppResources;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.PreloadStats;
import flipboard.service.User;
import flipboard.service.audio.FLAudioManager;
import flipboard.service.audio.FLMediaPlayer;
import flipboard.service.audio.MediaPlayerService;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.Utils;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.LoadTracker;
import flipboard.util.IntentLauncher;
import flipboard.util.Log;
import flipboard.util.MeteringHelper;
import flipboard.util.ArticleWebViewClient;
import flipboard.util.ShareHelper;
import flipboard.util.VideoLauncher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.ReplaySubject;

/**
 * Child 0 holds the inflated layout with the web view and is shown for every magazine page. Ad
 * views are added as later children and are shown by setCurrentPage at child index
 * countAdPagesBefore(page) + 1.
 */
public final class FlipmagDetailView extends SafeViewFlipper implements PageContainer {
    public static final Log log = Log.getLog("flipmag");
    /**
     * Shared with FLBridge and filled once in onLayout. FLBridge serializes it again on every
     * getFlipmagVariables call, so the page sees the values as they stand at that moment.
     */
    private final WindowData windowData;
    /**
     * May be null; every use below checks it first, and the audio bridge falls back to an external
     * player when it is null.
     */
    final FLAudioManager audioManager;
    public final FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();
    /**
     * Pixels per dp. The constructor replaces it with the display density, and it converts between
     * page units and pixels in both directions.
     */
    protected float density = 1.0f;
    /**
     * Set only when the constructor creates the web view, so it stays null for "status" items and
     * for items without a proxy URL.
     */
    public JsBridge bridge;
    protected FeedItem item;
    /**
     * Maps a web page index to a style string sent by the page through set-socialbar-styles. On
     * tablets the value "hidden" hides the social bar and close corner on that page, both when
     * drawn and when shown.
     */
    protected Map<Integer, String> barStyles;
    // True while the magazine is still loading; touches on the web view are swallowed meanwhile.
    protected boolean loading;
    /**
     * Stored for the flipping container through setNextViewIndex; this class only hands it back.
     */
    private int nextViewIndex;
    /**
     * Keyed by overall page index, ad pages included, with at most one view per index. Its size is
     * added to the page count, and its keys shift web page numbers down.
     */
    private SparseArray<View> adPages;
    // Pages shown after the magazine's own, counted by getPageCount.
    private int appendedPages;
    private FLWebView webView;
    private SharedPreferences prefs;
    private float pageWidthDp;
    private float pageHeightDp;
    private String magazineUrl;
    /**
     * A non-null value means the magazine still has to be loaded. onLayout loads it and then
     * clears it, so the setup in onLayout runs only once. It stays null when there is no web view.
     */
    private String pendingUrl;
    private int currentPage;
    private View socialBarView;
    /**
     * Found only in the tablet layout, so it stays null on phones.
     */
    private View closeCorner;
    private View loadingIndicatorWithText;
    private FLBusyView loadingSpinner;
    /**
     * Keeps articleViewIsVisible from being sent as true more than once.
     */
    private boolean articleViewShown;
    /**
     * Pixel size of the web view, which is the size of one magazine page. drawPage and
     * setCurrentPage use it as a slice offset, and getPageCount divides by it. It is 0 until the
     * first onLayout that loads the URL.
     */
    private float webHeight;
    private float webWidth;
    /**
     * Full scrollable size of the page in pixels, taken from the bridge's scroll size times
     * density in fetchContentSize. It is 0 until those callbacks arrive.
     */
    private float contentHeight;
    private float contentWidth;
    /**
     * Created on the first audio command from the page, registered with audioManager, and removed
     * again in onDetachedFromWindow.
     */
    Observer<FLAudioManager, FLAudioManager.AudioMessage, Object> audioObserver;
    /**
     * Replays up to two notifications, so a subscriber that arrives after pagination finished
     * still gets true and the completion. Serialization allows onNext to be called from any
     * thread.
     */
    rx.subjects.SerializedSubject<Boolean, Boolean> pageLoadSubject;

    /**
     * Inflates the phone or tablet layout and shows a loading indicator if the page is visible.
     * The web view is set up only for non-"status" items that have a proxy URL. The URL is not
     * loaded here: it waits in pendingUrl until onLayout, because the page sizes sent to the page
     * need the measured web view.
     */
    private FlipmagDetailView(final DetailActivity context, FeedItem item, String magazineUrl, byte marker) {
        super(context);
        this.windowData = new WindowData();
        this.webHeight = 0.0f;
        this.webWidth = 0.0f;
        this.contentHeight = 0.0f;
        this.contentWidth = 0.0f;
        this.audioManager = this.flipboardManager.getAudioManager();
        this.articleViewShown = false;
        this.pageLoadSubject = ReplaySubject.<Boolean>create(2).toSerialized();
        this.adPages = new SparseArray();
        this.item = item;
        this.magazineUrl = magazineUrl;
        this.barStyles = new ArrayMap<>();
        // The tablet layout brings its own social bar and close corner; the phone layout uses the
        // toolbar as its bar.
        if (FlipboardManager.getInstanceStatic().isTablet()) {
            View.inflate(context, AppResources.LayoutRes.detail_item_flipmag_tablet, this);
            this.socialBarView = findViewById(AppResources.IdRes.social_bar);
            this.closeCorner = findViewById(AppResources.IdRes.close_corner);
        } else {
            View.inflate(context, AppResources.LayoutRes.detail_item_flipmag, this);
            this.socialBarView = findViewById(AppResources.IdRes.toolbar);
        }
        DetailActivity.configureBar(this, item, context);
        this.loadingSpinner = (FLBusyView) findViewById(AppResources.IdRes.loading_indicator_spinner);
        this.loadingIndicatorWithText = findViewById(AppResources.IdRes.loading_indicator_with_text);
        // The indicator appears only when the page is visible: the text version on tablets, the
        // spinner on phones. It is skipped when already visible, so calling this twice doesn't
        // restart the animation.
        if (this.isPageVisible()) {
            ShareHelper.assertOnUiThread("FlipmagDetailViewTablet:showLoadingIndicator");
            final View view;
            if (FlipboardManager.getInstanceStatic().isTablet()) {
                view = this.loadingIndicatorWithText;
            } else {
                view = this.loadingSpinner;
            }
            if (view != null && view.getVisibility() != View.VISIBLE) {
                if (this.isPageVisible()) {
                    view.startAnimation(AnimationUtils.loadAnimation(this.getContext(), 17432576));
                }
                view.setVisibility(View.VISIBLE);
            }
        }
        // Stays true until hideLoadingIndicator runs. While it is true, shouldOverrideUrlLoading
        // drops link navigation.
        this.loading = true;
        final String type = item.getType();
        final String proxyUrl = PreloadStats.proxyUrl(item.getSourceMagazineURL());
        this.density = this.getResources().getDisplayMetrics().density;
        FlipboardManager.getInstanceStatic();
        this.prefs = FlipboardManager.getDefaultPreferences();
        // With no proxy URL, or for a status item, webView, bridge and pendingUrl stay null.
        if (!"status".equals(type) && proxyUrl != null) {
            this.webView = (FLWebView) this.findViewById(AppResources.IdRes.web_preview);
            this.webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(final View view, final MotionEvent motionEvent) {
                    return FlipmagDetailView.this.loading;
                }
            });
            this.webView.setHorizontalScrollBarEnabled(false);
            this.webView.setVerticalScrollBarEnabled(false);
            this.webView.setPadding(0, 0, 0, 0);
            this.webView.setScrollBarStyle(33554432);
            this.webView.setHapticFeedbackEnabled(false);
            // Returning true marks each long press as handled, so the web view's own long-press
            // handling never runs.
            this.webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(final View view) {
                    return true;
                }
            });
            // Zoom and wide viewport stay off so that one web view size maps to exactly one page.
            // JavaScript is required because the page and the app talk through the bridge and
            // custom URL schemes.
            final WebSettings settings = this.webView.getSettings();
            settings.setPluginState(WebSettings.PluginState.OFF);
            settings.setLoadWithOverviewMode(false);
            settings.setUseWideViewPort(false);
            settings.setBuiltInZoomControls(false);
            settings.setSupportZoom(false);
            settings.setJavaScriptEnabled(true);
            settings.setCacheMode(-1);
            // Appends the device details to the default agent in the form
            // "<default>/<release>(<sdk level>)/<manufacturer>/<model>".
            settings.setUserAgentString(settings.getUserAgentString() + "/" + Build.VERSION.RELEASE + '(' + Build.VERSION.SDK_INT + ")/" + Build.MANUFACTURER + '/' + Build.MODEL);
            // The page reaches FLBridge under the name FLBridgeAndroid and reads its configuration
            // as JSON through getFlipmagVariables.
            this.webView.addJavascriptInterface(new FLBridge(this.windowData), "FLBridgeAndroid");
            this.webView.setWebViewClient(new BridgeWebViewClient(this.getContext()));
            // clickedItem is set only when the feed item converts to a ValidClickableItem;
            // otherwise it is left unchanged.
            final ValidItem item2 = ValidItemsKt.toValidItem(this.item);
            if (item2 instanceof ValidClickableItem) {
                this.webView.clickedItem = (ValidClickableItem) item2;
            }
            // Replaces the listener above: only move events are consumed.
            this.webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(final View view, final MotionEvent motionEvent) {
                    return motionEvent.getAction() == 2;
                }
            });
            // The JsBridge through which native code calls into the page: flip notifications,
            // scroll-size queries and audio events.
            this.bridge = new FlipmagBridge(this.webView);
            this.pendingUrl = proxyUrl;
        }
    }

    public FlipmagDetailView(final DetailActivity context, final FeedItem feedItem, final String magazineUrl) {
        this(context, feedItem, magazineUrl, (byte) 0);
    }

    /**
     * Takes pixels; getPageCount divides this by webHeight on phones.
     */
    public final void setContentHeight(final int height) {
        this.contentHeight = height;
    }

    /**
     * Emits true once, when the page reports pagination-did-finish, and then completes.
     */
    public final Observable<Boolean> getPageLoadObservable() {
        return this.pageLoadSubject.asObservable();
    }

    @Override
    protected final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = this.getChildCount() - 1; i >= 0; --i) {
            this.getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
        if (this.pendingUrl != null) {
            this.webView.loadUrl(this.pendingUrl);
            // Rounds up to whole dp: for example, 1080 px at density 2.625 is 411.43, which
            // becomes 412.
            this.pageWidthDp = (float)Math.ceil(this.webView.getWidth() / this.density);
            this.pageHeightDp = (float)Math.ceil(this.webView.getHeight() / this.density);
            this.webHeight = this.webView.getHeight();
            this.webWidth = this.webView.getWidth();
            FlipmagDetailView.log.debug("FlipmagDetailView density %f, w %f, h %f, -> w %f, h %f = %f", this.density, this.webView.getWidth(), this.webView.getHeight(), this.pageWidthDp, this.pageHeightDp, this.webHeight);
            // The orientation the device is in uses the real web view size. The other orientation
            // is estimated from the display size with width and height swapped, minus the status
            // bar and that orientation's navigation bar.
            final boolean portrait = this.getResources().getConfiguration().orientation == 1;
            final int height = this.socialBarView.getHeight();
            FlipmagDetailView.log.debug("socialBarHeight %s", height);
            final Activity activity = (Activity)this.getContext();
            final int displayWidth = DisplayUtil.getDisplayWidth(activity);
            final int displayHeight = DisplayUtil.getDisplayHeight(activity);
            final int statusBarHeight = DisplayUtil.getStatusBarHeight(this.getContext());
            final float navBarPortrait = DisplayUtil.getNavigationBarHeight(activity, 1);
            final float navBarLandscape = DisplayUtil.getNavigationBarHeight(activity, 2);
            FlipmagDetailView.log.debug("display: width: %s , length: %s", displayWidth, displayHeight);
            FlipmagDetailView.log.debug("status bar height: %s", statusBarHeight);
            FlipmagDetailView.log.debug("nav bar height: port: %s , land: %s", navBarPortrait, navBarLandscape);
            float portWidth;
            float portHeight;
            float landWidth;
            float landHeight;
            if (portrait) {
                portWidth = this.webView.getWidth();
                portHeight = this.webView.getHeight();
                // Example: a portrait display of 1080x1920 with a 63 px status bar and a 126 px
                // landscape navigation bar gives a landscape page of 1920 x (1080 - 63 - 126) =
                // 1920 x 891 px.
                landWidth = displayHeight;
                landHeight = displayWidth - statusBarHeight - navBarLandscape;
            }
            else {
                portWidth = displayWidth;
                portHeight = displayHeight - statusBarHeight - navBarPortrait;
                landWidth = this.webView.getWidth();
                landHeight = this.webView.getHeight();
            }
            FlipmagDetailView.log.debug("page sizes: port: %s x %s , land: %s x %s", portWidth, portHeight, landWidth, landHeight);
            // Unlike pageWidthDp, these dp values are not rounded.
            final float portWidthDp = portWidth / this.density;
            final float portHeightDp = portHeight / this.density;
            final float landWidthDp = landWidth / this.density;
            final float landHeightDp = landHeight / this.density;
            final PageSizes value = new PageSizes(new Size(portWidthDp, portHeightDp), new Size(landWidthDp, landHeightDp));
            FlipmagDetailView.log.debug("page sizes (modified): %s", value);
            this.windowData.flipboardPageSizes = value;
            // The orientation is sent in degrees: 0 for portrait, 90 otherwise.
            this.windowData.flipboardOrientation = (portrait ? 0 : 90);
            this.windowData.flipboardMagazine = true;
            this.windowData.flipboardCloseAction = true;
            this.windowData.flipboardSignalTapToClose = true;
            this.windowData.flipboardNeedsPageReady = true;
            this.windowData.flipboardBridgeEnabled = true;
            this.windowData.flipboardShowImageEnabled = true;
            this.windowData.flipboardNativeFlip = true;
            this.windowData.flipboardUsageEnabled = true;
            this.windowData.flipboardUseClickEventsInsteadOfTaps = true;
            this.windowData.flipboardAndroidAllowMultipleImageParams = true;
            this.windowData.flipboardNativeAdManagerEnabled = true;
            // Sent in dp: for example, a 147 px bar at density 2.625 gives 56.
            this.windowData.flipboardSocialBarHeight = height / this.density;
            // Set only when there is a footer for this item; otherwise the field stays null.
            final MeteringHelper.MeteringFooter footer = MeteringHelper.getFooter(this.getContext(), this.item);
            if (footer != null) {
                this.windowData.flipboardMagazineData = footer;
            }
            // A debug preference that asks the page to show clickable areas for ads.
            if (this.prefs.getBoolean("show_hitrects_for_ads", false)) {
                this.windowData.flipboardShowClickRect = true;
            }
            // Only for articles with partner ID "ft": the user id of the matching account is sent,
            // and an empty id is sent as null. Nothing is set when the account is missing.
            if (this.item.getArticle() != null && this.item.getArticle().partnerID != null && this.item.getArticle().partnerID.equals("ft")) {
                final Account account = FlipboardManager.getInstanceStatic().getUser().getAccount("ft");
                if (account != null) {
                    final String userid = account.userService.getUserid();
                    final WindowData windowData = this.windowData;
                    String flipboardFtEid;
                    if (userid != null && userid.length() > 0) {
                        flipboardFtEid = userid;
                    }
                    else {
                        flipboardFtEid = null;
                    }
                    windowData.flipboardFtEid = flipboardFtEid;
                }
            }
            // Because this block runs once, articleViewIsVisible is true only when the page is
            // visible during the first layout.
            if (!this.isPageVisible() || this.articleViewShown) {
                this.windowData.articleViewIsVisible = false;
            }
            else {
                this.articleViewShown = true;
                this.windowData.articleViewIsVisible = true;
            }
            String subscriptionState;
            if (this.item != null && this.item.getContentService() != null) {
                subscriptionState = FlipboardManager.getInstanceStatic().getUser().getSubscriptionState(this.item.getContentService());
            }
            else {
                subscriptionState = null;
            }
            final WindowData windowData2 = this.windowData;
            String flipboardServiceSubscriptionStatus;
            // An empty subscription state is sent as null, the same as having no content service.
            if (subscriptionState != null && subscriptionState.length() > 0) {
                flipboardServiceSubscriptionStatus = subscriptionState;
            }
            else {
                flipboardServiceSubscriptionStatus = null;
            }
            windowData2.flipboardServiceSubscriptionStatus = flipboardServiceSubscriptionStatus;
            // Picks the end-of-article HTML. For a subscription service that came from the server,
            // the choice depends on the account: no account gives the not-logged-in HTML, falling
            // back to the override of stateNonAuthenticatedHTML; no subscription, or only a
            // partial subscription, gives its own HTML; a full subscription gives none. The phone
            // or tablet variant is chosen each time. The item's own end-of-article HTML is used
            // only when the item has no content service.
            String stateAuthenticatedNonEntitledTabletHTML;
            if (this.item != null) {
                if (!Utils.isBlank(this.item.getContentService())) {
                    final User user = FlipboardManager.getInstanceStatic().getUser();
                    final String contentService = this.item.getContentService();
                    final ConfigService configService = FlipboardManager.getInstanceStatic().getConfigService(contentService);
                    if (configService.fromServer && configService.isSubscriptionService) {
                        final boolean phone = FlipboardManager.getInstanceStatic().isPhone();
                        final Account account2 = user.getAccount(configService.id);
                        // Subscribing is offered only on a standard device, and, when an account
                        // exists, only if that account allows it.
                        final boolean allowedToSubscribe = FlipboardManager.isStandardDevice && (account2 == null || account2.userService.getAllowedToSubscribe());
                        if (account2 == null) {
                            if (phone) {
                                stateAuthenticatedNonEntitledTabletHTML = configService.stateNonAuthenticatedSmartphoneHTML(allowedToSubscribe);
                            }
                            else {
                                stateAuthenticatedNonEntitledTabletHTML = configService.stateNonAuthenticatedTabletHTML(allowedToSubscribe);
                            }
                            if (stateAuthenticatedNonEntitledTabletHTML == null) {
                                stateAuthenticatedNonEntitledTabletHTML = FlipboardManager.getInstanceStatic().lookupOverride(configService.stateNonAuthenticatedHTML);
                            }
                        }
                        else if (!account2.hasSubscription()) {
                            if (phone) {
                                stateAuthenticatedNonEntitledTabletHTML = configService.stateAuthenticatedNonSubscriberSmartphoneHTML(allowedToSubscribe);
                            }
                            else {
                                stateAuthenticatedNonEntitledTabletHTML = configService.stateAuthenticatedNonSubscriberTabletHTML(allowedToSubscribe);
                            }
                        }
                        else if (!account2.isFullySubscribed()) {
                            if (phone) {
                                stateAuthenticatedNonEntitledTabletHTML = configService.stateAuthenticatedNonEntitledSmartphoneHTML(allowedToSubscribe);
                            }
                            else {
                                stateAuthenticatedNonEntitledTabletHTML = configService.stateAuthenticatedNonEntitledTabletHTML(allowedToSubscribe);
                            }
                        }
                        else {
                            stateAuthenticatedNonEntitledTabletHTML = null;
                        }
                    }
                    else {
                        stateAuthenticatedNonEntitledTabletHTML = null;
                    }
                }
                else if (!Utils.isBlank(this.item.getEndOfArticleHTML())) {
                    stateAuthenticatedNonEntitledTabletHTML = this.item.getEndOfArticleHTML();
                }
                else {
                    stateAuthenticatedNonEntitledTabletHTML = null;
                }
            }
            else {
                stateAuthenticatedNonEntitledTabletHTML = null;
            }
            final WindowData windowData3 = this.windowData;
            String flipboardEndOfArticleHTML;
            if (stateAuthenticatedNonEntitledTabletHTML != null && stateAuthenticatedNonEntitledTabletHTML.length() > 0) {
                flipboardEndOfArticleHTML = stateAuthenticatedNonEntitledTabletHTML;
            }
            else {
                flipboardEndOfArticleHTML = null;
            }
            windowData3.flipboardEndOfArticleHTML = flipboardEndOfArticleHTML;
            // Audio details are sent only while a stream is active. The state codes are 3 for
            // playing, 2 for buffering and 1 otherwise. The time is getPosition()/1000 with
            // integer division, only while playing: for example, 65432 gives 65; otherwise it is
            // 0.
            this.windowData.flipboardAudio = true;
            if (this.audioManager != null && this.audioManager.isActive() && this.audioManager.getCurrentStream() != null) {
                this.windowData.flipboardAudioUrl = this.audioManager.getCurrentStream().url;
                int flipboardAudioState;
                if (this.audioManager.isPlaying()) {
                    flipboardAudioState = 3;
                }
                else if (this.audioManager.isBuffering()) {
                    flipboardAudioState = 2;
                }
                else {
                    flipboardAudioState = 1;
                }
                this.windowData.flipboardAudioState = flipboardAudioState;
                this.windowData.flipboardAudioTime = (this.audioManager.isPlaying() ? (this.audioManager.getPosition() / 1000) : 0);
            }
            // Clearing the URL stops later layouts from reloading the page and rebuilding
            // WindowData.
            this.pendingUrl = null;
        }
    }

    /**
     * Clears loading right away on the calling thread, but leaves the view work to the main thread
     * through runOnMain. When the indicator is not visible, only the flag changes.
     */
    final void hideLoadingIndicator() {
        final View view;
        if (FlipboardManager.getInstanceStatic().isTablet()) {
            view = this.loadingIndicatorWithText;
        }
        else {
            view = this.loadingSpinner;
        }
        if (view != null && view.getVisibility() == 0) {
            final View view3 = view;
            this.flipboardManager.runOnMain(new Runnable() {
                @Override
                public final void run() {
                    int delayMillis;
                    if (FlipmagDetailView.this.isPageVisible()) {
                        final Animation loadAnimation = AnimationUtils.loadAnimation(FlipmagDetailView.this.getContext(), 17432577);
                        view3.startAnimation(loadAnimation);
                        delayMillis = (int)loadAnimation.getDuration();
                    }
                    else {
                        delayMillis = 0;
                    }
                    // Waits as long as the fade-out takes before setting GONE, so the animation
                    // finishes first; when the page is not visible there is no fade and the delay
                    // is 0.
                    FlipmagDetailView.this.flipboardManager.postDelayed(delayMillis, new Runnable() {
                        @Override
                        public final void run() {
                            view3.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
        this.loading = false;
    }

    /**
     * The index counts all pages, ad pages included. An existing ad at the same index is removed
     * first, so each index holds only one view. The new view always goes last among the children.
     */
    public final void addAdPage(final int index, final View view) {
        ShareHelper.assertOnUiThread("FlipmagDetailView:addAdPage");
        if (this.adPages.get(index) != null) {
            this.removeView(this.adPages.get(index));
            this.adPages.remove(index);
        }
        this.addView(view);
        this.adPages.put(index, view);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.audioManager != null && this.audioObserver != null) {
            this.audioManager.removeObserver(this.audioObserver);
        }
        this.webView.onResume();
    }

    /**
     * Turns an overall page index into a web page index: with ads at 2 and 5, page 6 has two ads
     * before it, so it is web page 4.
     */
    private int countAdPagesBefore(int page) {
        int count = 0;
        for (int i = 0, size = this.adPages.size(); i < size; ++i) {
            if (this.adPages.keyAt(i) < page) {
                ++count;
            }
        }
        return count;
    }

    @Override
    public final void drawPage(final Canvas canvas, final int page) {
        final View view = this.adPages.get(page);
        final int webPage = page - this.countAdPagesBefore(page);
        if (view != null) {
            view.draw(canvas);
            return;
        }
        canvas.save();
        if (FlipboardManager.getInstanceStatic().isTablet()) {
            canvas.translate(-this.webWidth * webPage, 0.0f);
        }
        else {
            this.socialBarView.draw(canvas);
            canvas.clipRect(0.0f, (float)this.socialBarView.getHeight(), (float)canvas.getWidth(), this.socialBarView.getHeight() + this.webHeight);
            canvas.translate(0.0f, -this.webHeight * webPage);
        }
        this.webView.draw(canvas);
        canvas.restore();
        // On tablets the social bar is drawn on top at the bottom edge, unless the page style is
        // "hidden". It is highlighted on every page but the first. The flag is set only for this
        // draw and then restored, so the live bar keeps its own state.
        if (FlipboardManager.getInstanceStatic().isTablet()
                && (!this.barStyles.containsKey(webPage) || !this.barStyles.get(webPage).equals("hidden"))) {
            if (this.socialBarView != null) {
                final boolean highlighted = webPage > 0;
                canvas.save();
                canvas.translate(0.0f, (float)(canvas.getHeight() - this.socialBarView.getHeight()));
                final SocialBarTablet socialBarTablet = (SocialBarTablet)this.socialBarView;
                final boolean highlighted2 = socialBarTablet.highlighted;
                socialBarTablet.highlighted = highlighted;
                socialBarTablet.draw(canvas);
                socialBarTablet.highlighted = highlighted2;
                canvas.restore();
            }
            if (this.closeCorner != null) {
                this.closeCorner.draw(canvas);
            }
        }
    }

    @Override
    public final int getPageCount() {
        int count;
        if (FlipboardManager.getInstanceStatic().isTablet()) {
            count = Math.round(this.contentWidth / this.webWidth);
        }
        else {
            count = Math.round(this.contentHeight / this.webHeight);
        }
        return count + this.adPages.size() + this.appendedPages;
    }

    /**
     * Counts one more page shown after the magazine's own pages (e.g. related stories).
     */
    public final void incrementPageCount() {
        this.appendedPages++;
    }

    @Override
    public final void setNextViewIndex(final int nextViewIndex) {
        this.nextViewIndex = nextViewIndex;
    }

    public final int getNextViewIndex() {
        return this.nextViewIndex;
    }

    public final void setContentWidth(final int width) {
        this.contentWidth = width;
    }

    /**
     * Asks the page for its scroll sizes in CSS pixels and stores them rounded up to device
     * pixels: for example, 1200 at density 2.625 gives 3150. The values arrive through callbacks,
     * so getPageCount changes only after they return. It is called when the page finishes loading,
     * when pagination finishes and when the page reports a new page count.
     */
    final void fetchContentSize() {
        this.bridge.getScrollHeight(new Callback<Integer>() {
            @Override
            public final void onResult(final Integer value) {
                FlipmagDetailView.log.debug("flbridge contentheight %s", value);
                FlipmagDetailView.this.setContentHeight((int)Math.ceil(value * FlipmagDetailView.this.density));
            }
        });
        this.bridge.getScrollWidth(new Callback<Integer>() {
            @Override
            public final void onResult(final Integer value) {
                FlipmagDetailView.log.debug("flbridge contentWidth %s", value);
                FlipmagDetailView.this.setContentWidth((int)Math.ceil(value * FlipmagDetailView.this.density));
            }
        });
    }

    /**
     * The context must be a FlipboardActivity because of the cast. It opens a detail screen for
     * the image URL with a fade transition.
     */
    final void openImage(final String imageUrl) {
        final FlipboardActivity flipboardActivity = (FlipboardActivity)this.getContext();
        final Intent intent = IntentLauncher.createDetailIntent(flipboardActivity, null, this.item.getSectionID(), false, "detail");
        intent.putExtra("detail_image_url", imageUrl);
        this.getContext().startActivity(intent);
        flipboardActivity.overridePendingTransition(AppResources.AnimRes.fade_in, AppResources.AnimRes.fade_out);
    }

    @Override
    public final int getCurrentPage() {
        return this.currentPage;
    }

    @Override
    public final void setCurrentPage(final int page) {
        this.currentPage = page;
        final View view = this.adPages.get(page);
        for (int i = 0, size = this.adPages.size(); i < size; ++i) {
            final View child = this.adPages.valueAt(i);
            if (child instanceof CurrentPageAware) {
                ((CurrentPageAware)child).setIsCurrentPage(child == view);
            }
        }
        final int countAdPagesBefore = this.countAdPagesBefore(page);
        final int webPage = page - countAdPagesBefore;
        if (view != null) {
            this.setDisplayedChild(countAdPagesBefore + 1);
            return;
        }
        this.setDisplayedChild(0);
        this.bridge.didFlipToPageAtIndex(webPage);
        if (FlipboardManager.getInstanceStatic().isTablet()) {
            this.webView.scrollTo((int)(this.webWidth * webPage), 0);
        }
        if (FlipboardManager.getInstanceStatic().isTablet()) {
            final SocialBarTablet socialBarTablet = (SocialBarTablet)this.socialBarView;
            if (this.barStyles.containsKey(webPage) && this.barStyles.get(webPage).equals("hidden")) {
                socialBarTablet.setVisibility(View.GONE);
                this.closeCorner.setVisibility(View.GONE);
            }
            else {
                socialBarTablet.setVisibility(View.VISIBLE);
                this.closeCorner.setVisibility(View.VISIBLE);
                if (webPage == 0) {
                    socialBarTablet.setHighlighted(false);
                }
                else {
                    socialBarTablet.setHighlighted(true);
                }
            }
        }
    }

    /**
     * True unless the parent is a FlippableView whose page is currently not visible.
     */
    public final boolean isPageVisible() {
        return !(this.getParent() instanceof FlippableView) || ((FlippableView)this.getParent()).pageVisible;
    }

    @Override
    public final View getView() {
        return this;
    }

    static class FLBridge
    {
        private WindowData windowData;

        FLBridge(final WindowData windowData) {
            this.windowData = windowData;
        }

        @JavascriptInterface
        public void log(final String message) {
            FlipmagDetailView.log.debug("androidjs.log %s", message);
        }

        @JavascriptInterface
        public String getFlipmagVariables() {
            return JsonUtil.toJson(this.windowData);
        }
    }

    final class BridgeWebViewClient extends ArticleWebViewClient
    {
        public BridgeWebViewClient(final Context context) {
            super(context, FlipmagDetailView.this.item);
        }

        @Override
        public final void onPageFinished(final WebView webView, final String url) {
            FlipmagDetailView.log.debug("onPageFinished %s", url);
            FlipmagDetailView.this.fetchContentSize();
        }

        @Override
        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            FlipmagDetailView.log.debug("Error code: %d - %s", errorCode, description);
            super.onReceivedError(webView, errorCode, description, failingUrl);
            logger.debug("Error code: %d - %s", errorCode, description);
            FlipmagDetailView.this.hideLoadingIndicator();
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            logger.debug("load url %s - %s", url, FlipmagDetailView.this.loading);
            if (url != null && url.contains("flipCart=1")) {
                UsageEvent.create(UsageEvent.EventAction.add_to_cart, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.item_partner_id, FlipmagDetailView.this.item.getPartnerID())
                        .set(UsageEvent.CommonEventData.url, FlipmagDetailView.this.item.getSourceURL())
                        .set(UsageEvent.CommonEventData.item_id, FlipmagDetailView.this.item.getId())
                        .submit();
            }
            if (super.shouldOverrideUrlLoading(webView, url)) {
                return true;
            }
            if (FlipmagDetailView.this.loading) {
                return true;
            }
            ShareHelper.openDetailView(FlipmagDetailView.this.getContext(), url, FlipmagDetailView.this.item.getSectionID());
            return true;
        }

        @Override
        protected final boolean handleFlipboardScheme(final String path, final Uri uri, final WebView webView) throws UnsupportedEncodingException {
            FlipmagDetailView.log.debug("processflipboardBridge %s", path);
            if (super.handleFlipboardScheme(path, uri, webView)) {
                return true;
            }
            if (path.startsWith("//audio")) {
                FLAudioManager.log.debug("uri %s", uri);
                final String audioUrl = uri.getQueryParameter("audioURL");
                FLAudioManager.log.debug("audioUrl %s", audioUrl);
                String streamUrl;
                // When the query parameter can't be read, the value is cut from the raw path
                // between "audioURL=" and the next "&", without URL decoding: for example,
                // "//audio/audioURL=abc&x=1" gives "abc".
                if (audioUrl == null && path.contains("audioURL=")) {
                    final int audioUrlStart = path.indexOf("audioURL=") + 9;
                    if (audioUrlStart >= 0) {
                        final int audioUrlEnd = path.indexOf("&", audioUrlStart);
                        if (audioUrlEnd >= 0) {
                            streamUrl = path.substring(audioUrlStart, audioUrlEnd);
                        }
                        else {
                            streamUrl = path.substring(audioUrlStart);
                        }
                    }
                    else {
                        streamUrl = null;
                    }
                }
                else if (audioUrl != null) {
                    try {
                        streamUrl = URLDecoder.decode(audioUrl, "UTF-8");
                    }
                    catch (IllegalArgumentException ex) {
                        Log.main.error(ex);
                        streamUrl = null;
                    }
                }
                else {
                    streamUrl = null;
                }
                FLAudioManager.log.debug("audioUrl %s - streamUrl %s", audioUrl, streamUrl);
                String action = uri.getQueryParameter("action");
                if (action == null && !path.startsWith("//audio?title=")) {
                    final int actionStart = path.indexOf("action=") + 9;
                    if (actionStart >= 0) {
                        final int actionEnd = path.indexOf("&", actionStart);
                        if (actionEnd >= 0) {
                            action = path.substring(actionStart, actionEnd);
                        }
                        else {
                            action = path.substring(actionStart);
                        }
                    }
                }
                FLAudioManager.log.debug("audioUrl %s - action %s", audioUrl, action);
                // A toast appears when neither a stream nor an action was found, but handling goes
                // on with the null values.
                if (streamUrl == null && action == null) {
                    final FlipboardActivity flipboardActivity = (FlipboardActivity)FlipmagDetailView.this.getContext();
                    ProgressToast.showFailureToast(flipboardActivity, FlipmagDetailView.this.getResources().getString(AppResources.StringRes.audio_error_message_audio_may_no_longer_be_available));
                }
                if (FlipmagDetailView.this.audioManager != null) {
                    if (FlipmagDetailView.this.audioObserver == null) {
                        // The observer is created only once, so it keeps the stream URL of the
                        // first audio command; events for later commands report that same URL to
                        // the page.
                        final String s = streamUrl;
                        FlipmagDetailView.this.audioManager.addObserver(FlipmagDetailView.this.audioObserver = new Observer<FLAudioManager, FLAudioManager.AudioMessage, Object>() {
                            @Override
                            public final void onEvent(final FLAudioManager flAudioManager, final FLAudioManager.AudioMessage audioMessage, final Object playerState) {
                                switch (audioMessage) {
                                    case PLAYERSTATE_CHANGED: {
                                        final FLMediaPlayer.PlayerState state = (FLMediaPlayer.PlayerState) playerState;
                                        FlipmagDetailView.log.debug("got playerstate changed with %s", state);
                                        // Calls into the page are posted to the main thread,
                                        // because WebView methods must run on the UI thread while
                                        // player events may arrive on another thread.
                                        FlipboardManager.getInstanceStatic().runOnMain(new Runnable() {
                                            @Override
                                            public final void run() {
                                                if (state == FLMediaPlayer.PlayerState.PLAY) {
                                                    FlipmagDetailView.this.bridge.audioPlaybackDidStart(s);
                                                    return;
                                                }
                                                if (state == FLMediaPlayer.PlayerState.COMPLETED) {
                                                    FlipmagDetailView.this.bridge.audioPlaybackDidFinish(s);
                                                    return;
                                                }
                                                if (state == FLMediaPlayer.PlayerState.PAUSE) {
                                                    FlipmagDetailView.this.bridge.audioPlaybackDidPause(s);
                                                    return;
                                                }
                                                if (state == FLMediaPlayer.PlayerState.BUFFERING) {
                                                    FlipmagDetailView.this.bridge.audioBufferingDidStart(s);
                                                }
                                            }
                                        });
                                        return;
                                    }
                                    // The error toast appears only while the activity is resumed.
                                    // Its message depends on whether the network is connected.
                                    case PLAYER_ERROR: {
                                        if (FlipmagDetailView.this.getContext() instanceof FlipboardActivity) {
                                            final FlipboardActivity flipboardActivity = (FlipboardActivity)FlipmagDetailView.this.getContext();
                                            if (flipboardActivity.resumed) {
                                                if (!FlipboardManager.getInstanceStatic().getNetworkManager().isConnected()) {
                                                    ProgressToast.showFailureToast(flipboardActivity, FlipmagDetailView.this.getContext().getString(AppResources.StringRes.audio_error_message_check_internet_connection));
                                                }
                                                else {
                                                    ProgressToast.showFailureToast(flipboardActivity, FlipmagDetailView.this.getContext().getString(AppResources.StringRes.audio_error_title_unable_to_play_item));
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                        });
                    }
                    // No action means play: a feed item that matches the URL plays with its
                    // section, and any other URL plays as a bare stream with the title and artist
                    // from the query.
                    if (action == null) {
                        final FeedItem audioItem = FlipmagDetailView.this.item.getAudioItem(streamUrl);
                        if (audioItem != null) {
                            FlipmagDetailView.this.audioManager.playItem(audioItem, FlipmagDetailView.this.flipboardManager.getUser().getSection(FlipmagDetailView.this.item.getSectionID()), "playFromFlipmag");
                        }
                        else {
                            FlipmagDetailView.this.audioManager.playUrl(streamUrl, uri.getQueryParameter("title"), uri.getQueryParameter("artist"), "playFromFlipmag");
                        }
                    }
                    else if (action.equals("pause")) {
                        FlipmagDetailView.this.audioManager.pause("pauseFromFlipmag");
                    }
                    else if (action.equals("")) {
                        final FLAudioManager manager = FlipmagDetailView.this.audioManager;
                        if (manager.isServiceBound()) {
                            final MediaPlayerService service = manager.mediaPlayerService;
                            if (service.currentStream == null || !service.currentStream.url.equals(streamUrl)) {
                                service.playStream(streamUrl, null, null);
                            }
                            else {
                                service.play();
                            }
                        }
                    }
                    return true;
                }
                // Without an audio manager the stream goes to any app that plays audio, and the
                // page is told playback finished right away.
                final Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(streamUrl), "audio/*");
                FlipmagDetailView.this.getContext().startActivity(intent);
                FlipmagDetailView.this.bridge.audioPlaybackDidFinish();
            }
            return true;
        }

        @Override
        protected final boolean handleFlipmagScheme(final String path, final Uri uri, final WebView webView) throws UnsupportedEncodingException {
            if (super.handleFlipmagScheme(path, uri, webView)) {
                return true;
            }
            logger.debug("processFlipmagBridge - %s", path);
            // Pagination is the sign that loading is done: it hides the indicator, fetches the
            // final content size, and fires and completes the page-load stream. Any later emission
            // on the completed subject has no effect.
            if (path.equals("pagination-did-finish")) {
                FlipmagDetailView.this.hideLoadingIndicator();
                FlipmagDetailView.this.fetchContentSize();
                FlipmagDetailView.this.pageLoadSubject.onNext(true);
                FlipmagDetailView.this.pageLoadSubject.onCompleted();
            }
            else if (path.equals("pageready")) {
                System.out.println("Page ready");
                final FeedItem feedItem = FlipmagDetailView.this.item;
                // Stops the load trace only when this item is the one being tracked, and clears it
                // so that it is stopped just once.
                final boolean tracked = LoadTracker.flipmagItemId != null && feedItem != null && feedItem.getId() != null && feedItem.getId().equals(LoadTracker.flipmagItemId);
                final Trace trace = LoadTracker.flipmagLoadTrace;
                if (tracked && trace != null) {
                    trace.stop();
                    LoadTracker.flipmagLoadTrace = null;
                }
            }
            else if (path.startsWith("//log?msg=")) {
                path.substring(10);
            }
            else if (path.startsWith("//play-video")) {
                VideoLauncher.playVideo((FlipboardActivity)FlipmagDetailView.this.getContext(), FlipmagDetailView.this.item.getSectionID(), FlipmagDetailView.this.item.getIdString(), uri.getQueryParameter("url"), "detail");
            }
            else if (path.startsWith("//showHTML")) {
                logger.debug("FLBridge showHtml %s", path);
                final Intent detailIntent = IntentLauncher.createDetailIntent(FlipmagDetailView.this.getContext(), null, FlipmagDetailView.this.item.getSectionID(), true, "detail");
                detailIntent.putExtra("flipmag_show_html", path.replace("//showHTML?url=", ""));
                FlipmagDetailView.this.getContext().startActivity(detailIntent);
            }
            else if (path.startsWith("//showImage")) {
                try {
                    final String imageUrl = uri.getQueryParameter("url");
                    logger.debug("FLBridge showImage %s, imageUrl %s", path, imageUrl);
                    final String clientRect = uri.getQueryParameter("clientRect");
                    if (clientRect == null) {
                        FlipmagDetailView.this.openImage(imageUrl);
                    }
                    else {
                        try {
                            final JSONObject jsonObject = new JSONObject(clientRect);
                            final float density = FlipmagDetailView.this.getContext().getResources().getDisplayMetrics().density;
                            final int left = (int)(jsonObject.getInt("left") * density);
                            final int top = (int)(jsonObject.getInt("top") * density);
                            final int width = (int)(jsonObject.getInt("width") * density);
                            final int height = (int)(jsonObject.getInt("height") * density);
                            final Rect rect = new Rect(left, top, left + width, top + height);
                            final Intent intent2 = ImagePopupActivity.createIntent(FlipmagDetailView.this.getContext(), imageUrl, FlipmagDetailView.this.item.getSourceURL(), rect, ContextCompat.getColor(context, AppResources.ColorRes.background_light));
                            FlipmagDetailView.this.getContext().startActivity(intent2);
                            ((Activity)context).overridePendingTransition(0, 0);
                        }
                        catch (JSONException ex) {
                            logger.error(ex);
                            FlipmagDetailView.this.openImage(imageUrl);
                        }
                    }
                }
                catch (IllegalArgumentException ex) {
                    Log.main.error(ex);
                }
            }
            else if (path.startsWith("//update-pagecount?pageCount=")) {
                try {
                    final int pageCount = Integer.parseInt(path.substring(29));
                    logger.debug("update pagecount for %d", pageCount);
                    FlipmagDetailView.this.fetchContentSize();
                }
                catch (NumberFormatException exception) {
                    logger.error(exception);
                }
            }
            else if (path.startsWith("//update-pageindex?pageIndex=")) {
                try {
                    final int pageIndex = Integer.parseInt(path.substring(29));
                    logger.debug("update page index for %d", pageIndex);
                }
                catch (NumberFormatException exception2) {
                    logger.error(exception2);
                }
            }
            else if (path.startsWith("//update-snapshot?pageIndex=")) {
                try {
                    final int snapshotIndex = Integer.parseInt(path.substring(28));
                    logger.debug("update snapshot for %d", snapshotIndex);
                }
                catch (NumberFormatException exception3) {
                    logger.error(exception3);
                }
            }
            else if (!path.startsWith("//update-stats?stats=")) {
                // After the 33-character prefix comes a URL-encoded JSON object whose keys are
                // page indexes: for example, {"0":"hidden"} hides the bar on the first web page.
                // Any error is logged and stops the loop, so entries already read are kept.
                if (path.startsWith("//set-socialbar-styles?barstyles=")) {
                    try {
                        final JSONObject styles = new JSONObject(URLDecoder.decode(path.substring(33), "UTF-8"));
                        final Iterator<String> keys = styles.keys();
                        while (keys.hasNext()) {
                            final String key = keys.next();
                            FlipmagDetailView.this.barStyles.put(Integer.parseInt(key), styles.get(key).toString());
                        }
                    }
                    catch (Exception ex2) {
                        Log.main.error(ex2);
                    }
                }
                else if (path.startsWith("//request-jsonp?url=")) {
                    try {
                        final String jsonpUrl = URLDecoder.decode(path.substring(20), "UTF-8");
                        logger.debug("request jsonp with %s", jsonpUrl);
                    }
                    catch (IllegalArgumentException ex3) {
                        Log.main.error(ex3);
                    }
                }
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            if (url.contains("/assets/fonts/")) {
                try {
                    final String substring = url.substring(url.lastIndexOf("/") + 1);
                    if (this.isFontInAssets(substring)) {
                        return new WebResourceResponse("text/css", "UTF-8", FlipmagDetailView.this.getContext().getAssets().open("fonts/" + substring));
                    }
                    // Fall back to the same font with the other extension.
                    String oldExtension;
                    String newExtension;
                    if (substring.endsWith(".otf")) {
                        oldExtension = ".otf";
                        newExtension = ".ttf";
                    }
                    else {
                        oldExtension = ".ttf";
                        newExtension = ".otf";
                    }
                    final String replace = substring.replace(oldExtension, newExtension);
                    if (this.isFontInAssets(replace)) {
                        return new WebResourceResponse("text/css", "UTF-8", FlipmagDetailView.this.getContext().getAssets().open("fonts/" + replace));
                    }
                }
                catch (IOException ex) {
                    Log.main.error(ex);
                }
            }
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * Lists the assets "fonts" folder again on every call and checks for an exact file name
         * match.
         */
        private boolean isFontInAssets(final String fileName) throws IOException {
            return Arrays.asList(FlipmagDetailView.this.getResources().getAssets().list("fonts")).contains(fileName);
        }
    }

    /**
     * Calls from native code into the page. Page indexes passed here count web pages only, with ad
     * pages left out.
     */
    public interface JsBridge
    {
        void incrementPageCount();

        void didFlipToPageAtIndex(final int p0);

        void getScrollHeight(final Callback<Integer> p0);

        void getScrollWidth(final Callback<Integer> p0);

        void audioPlaybackDidFinish(final String p0);

        void audioPlaybackDidStart(final String p0);

        void audioPlaybackDidPause(final String p0);

        void audioBufferingDidStart(final String p0);

        void audioPlaybackDidFinish();
    }

    /**
     * Ad views that implement this are told in setCurrentPage whether they are the page now
     * showing.
     */
    public interface CurrentPageAware
    {
        void setIsCurrentPage(boolean p0);
    }

    /**
     * Page sizes in dp for both orientations, sent to the page inside WindowData.
     */
    public static class PageSizes extends BaseModel {
        public final Size landscape;
        public final Size portrait;

        PageSizes(final Size portrait, final Size landscape) {
            this.portrait = portrait;
            this.landscape = landscape;
        }
    }

    /**
     * Width and height in dp.
     */
    public static class Size extends BaseModel
    {
        public final float height;
        public final float width;

        Size(final float width, final float height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The configuration the page reads as JSON through FLBridge. It is filled in onLayout. Boxed
     * types let the fields that onLayout doesn't set stay null.
     */
    public static class WindowData extends BaseModel
    {
        String flipboardServiceSubscriptionStatus;
        String flipboardFtEid;
        PageSizes flipboardPageSizes;
        Integer flipboardAudioTime;
        Integer flipboardAudioState;
        MeteringHelper.MeteringFooter flipboardMagazineData;
        Integer flipboardOrientation;
        Boolean articleViewIsVisible;
        String flipboardAudioUrl;
        Boolean flipboardUseClickEventsInsteadOfTaps;
        Boolean flipboardUsageEnabled;
        Boolean flipboardAndroidAllowMultipleImageParams;
        Boolean flipboardCloseAction;
        Boolean flipboardNativeAdManagerEnabled;
        Boolean flipboardBridgeEnabled;
        Boolean flipboardAudio;
        Boolean flipboardMagazine;
        Boolean flipboardShowImageEnabled;
        Boolean flipboardNeedsPageReady;
        Boolean flipboardSignalTapToClose;
        Boolean flipboardNativeFlip;
        /**
         * A primitive in dp, so it reads 0 rather than null until onLayout sets it.
         */
        float flipboardSocialBarHeight;
        String flipboardEndOfArticleHTML;
        Boolean flipboardShowClickRect;
    }
}
