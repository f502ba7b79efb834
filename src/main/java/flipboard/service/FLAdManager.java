/*
 * Places ads into a paged section or item feed, deciding when an ad is due and reporting what
 * happened to it. reset() reads the enable preference and the accessibility state and issues a
 * first ad query. onPageLanded() then counts the pages and items shown since the last ad, reports
 * impressions or skips for ads landed on or scrolled past, and issues a new query once the
 * previous ad was seen or passed. Queries go to the Flint ad service, or directly to DFP on phones
 * when either of two remote experiments is on; results reach the onAdReady callback and may become
 * pendingAd, which getNextAd() hands out and records in a page map keyed by doubled page index.
 * Static helpers send impression, metric and click reports and route ad taps; pendingAd,
 * adSubscription, lastAd and unseenAd are shared between the calling thread and Rx callbacks,
 * guarded partly by locking the manager.
 */
package flipboard.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import flipboard.abtest.ExperimentRemoteConfig;
import flipboard.activities.FlipboardActivity;
import flipboard.core.AppResources;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.AlertDialogListener;
import flipboard.gui.section.Franchise;
import flipboard.gui.section.SectionNavigator;
import flipboard.model.Ad;
import flipboard.model.AdHints;
import flipboard.model.AdUnit;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.DfpAdSize;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.Vast;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Utils;
import flipboard.toolbox.ErrorSubscriber;
import flipboard.toolbox.EventBus;
import flipboard.util.CrashReporter;
import flipboard.util.ImageManager;
import flipboard.util.IntentLauncher;
import flipboard.util.Log;
import flipboard.util.NativeAdHelper;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import kotlin.jvm.functions.Function1;
import rx.Observable;

/**
 * An ad manager that provides ads based on the position in a section feed. It has a current
 * position in the feed and makes ad requests as needed. It also reports ad impressions,
 * skips and clicks. Should be notified when we scroll to a new page of the feed or dismiss it.
 */
public class FLAdManager {
    /**
     * Set to true in the static block, so the precondition check at the top of discardAd never
     * throws.
     */
    private static final boolean assertionsDisabled;

    static {
        assertionsDisabled = true;
    }

    /**
     * One logger shared by every manager instance and by the static reporting helpers.
     */
    public static final Log log = Log.getLog("admanager");

    /**
     * Receives an ad whenever sendAdMetric runs with placed set and a non-empty report URL, and on
     * every trackAdClick with a non-null ad; impressionEvents() exposes this stream.
     */
    public static final EventBus<Ad> recentAds = new EventBus<Ad>();
    /** Ads the user acted on (e.g. a hotspot tap), for views that show them. */
    public static final EventBus<Ad> adEvents = new EventBus<Ad>();
    /** A video ad waiting to be shown in the detail view; the view clears it when it took it. */
    public Ad pendingVideoAd;

    /**
     * Used to look up the Section for the board category and ad hints, and compared with the cover
     * stories id to pick the "homefeed" pacing key.
     */
    private final String sectionId;
    /**
     * Non-null only when built through the create overload that takes an item; it switches partner
     * id, subscription state, ad hints source and pacing key, and blocks native-only DFP requests.
     */
    final FeedItem feedItem;
    /**
     * Supplies the ad area size in pixels, read for asset choice in the Flint handler and for the
     * dp dimensions sent with queries.
     */
    private PointProvider pointProvider;
    /**
     * Called from the Rx result handlers, on their threads, with each ad that the manager accepts
     * from Flint or DFP.
     */
    private Function1<AdHolder, Object> onAdReady;
    /**
     * Assigned only in reset, so before the first reset every entry point that checks it returns
     * early or returns null.
     */
    private boolean adsEnabled;
    /**
     * Static and filled on the first reset only, so one read of the accessibility service serves
     * every manager for the life of the process.
     */
    private static Boolean touchExplorationEnabled;
    /**
     * While true, getNextAd returns null; set through setPlacingAd and when getNextAd finds an ad
     * carrying brand safety keys.
     */
    private boolean paused;

    // Last page index counted in pagesShown
    private volatile int lastPageIndexShown;

    /**
     * A counter that will be set to 0 every time a page containing an ad lands. It indicates how
     * many pages we've scrolled to since then.
     */
    public volatile int pagesShown;

    /**
     * A counter that will be set to 0 every time a page containing an ad lands. It indicates how
     * many items we've scrolled to since then.
     */
    private volatile int itemsShownSinceLastAd;

    /**
     * -1 after reset; onPageLanded uses the old value as the far boundary when it looks for ads
     * that were scrolled past.
     */
    private volatile int currentPageIndex;
    // A valid ad object from ad query response.
    volatile AdHolder pendingAd;
    /**
     * Non-null while a query is in flight and cleared in each doOnTerminate; both request paths
     * refuse to start while it is set.
     */
    volatile rx.Subscription adSubscription;
    /**
     * The most recent ad placed or handed out as native; onPageLanded compares its page with the
     * landed page to decide whether a new query is due.
     */
    volatile Ad lastAd;
    /**
     * Both request paths hand out a new native ad only while this is null, and onPageLanded clears
     * it when the user lands on that ad.
     */
    public Ad unseenAd; // native ad handed out but not yet landed on
    /**
     * Rebuilt on every reset, so missed-ad detection only covers ads placed since then.
     */
    private AdPageMap adPageMap;
    /**
     * Index into the configured pacing list for DFP ads; counts every DFP result, including
     * "no-ad" ones.
     */
    private int totalAdsServed; // used to track total ads served for ad pacing
    /**
     * Minimum page gap given to DFP ads when the service config has no pacing list for the view
     * key.
     */
    private int defaultMinPages = 7; // used when no ad pacing is configured

    /** Tells the manager how large the ad area is; see {@link AdAreaSize}. */
    public interface PointProvider extends AdAreaSize {
    }

    /**
     * Keys are doubled page indexes so that two ads on one page stay distinct and in order; for
     * page 3 an ad without an asset gets key 5 and one with an asset gets key 6.
     */
    static final class AdPageMap {
        TreeMap<Integer, AdHolder> pages = new TreeMap<Integer, AdHolder>();

        // Ads without an asset go at (2*pageIndex-1), ads with an asset at (2*pageIndex)
        public final void addPage(int pageIndex, AdHolder ad) {
            if (ad.asset == null) {
                pages.put(pageIndex* 2 - 1, ad);
            } else {
                pages.put(pageIndex *2, ad);
            }
        }
    }

    /**
     * The key string of each constant is what the impression and query calls send as the event
     * name.
     */
    public enum ImpressionEvent {
        IMPRESSION("impression"),
        SKIPPED("skipped"),
        UNPLACED("unplaced");

        public final String key;

        private ImpressionEvent(String key) {
            this.key = key;
        }
    }

    /**
     * Carries an ad through placement: asset is chosen in the Flint result handler for non-native
     * ads, and a non-null brandSafetyKeys makes getNextAd pause instead of recording the
     * placement.
     */
    public static final class AdHolder {
        public final Ad ad;
        public View view;
        public Ad.Asset asset;
        public BrandSafetyKeys brandSafetyKeys;

        public AdHolder(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }

        public AdHolder(Ad ad) {
            this.ad = ad;
        }

        /** The ad failed the brand safety check of the pages around it and is skipped. */
        public void onBrandSafetyFailure(Throwable error) {
            // Reports through the same path as onAdSkipped, so the server sees a plain "skipped"
            // event.
            onAdSkipped(error);
        }

        /** The ad will not be shown; the server hears that it was skipped. */
        public void onAdSkipped(Throwable error) {
            log.info("ad skipped: %s", error);
            // The static trackImpressionEvent sends nothing when the ad has no impression value.
            trackImpressionEvent(ad.getImpressionValue(), ImpressionEvent.SKIPPED, ad.impression_tracking_urls, false);
        }
    }

    /**
     * Private so that instances come from the create factories, which differ only in whether an
     * item is given.
     */
    private FLAdManager(String sectionId, FeedItem feedItem, PointProvider pointProvider, Function1<AdHolder, Object> onAdReady) {
        this.sectionId = sectionId;
        this.feedItem = feedItem;
        this.pointProvider = pointProvider;
        this.onAdReady = onAdReady;
    }

    public static FLAdManager create(String sectionId, PointProvider pointProvider, Function1<AdHolder, Object> onAdReady) {
        // A null item puts the manager in section-feed mode for pacing keys, ad hints and DFP
        // request types.
        return new FLAdManager(sectionId, null, pointProvider, onAdReady);
    }

    public static FLAdManager create(String sectionId, FeedItem feedItem, PointProvider pointProvider, Function1<AdHolder, Object> onAdReady) {
        return new FLAdManager(sectionId, feedItem, pointProvider, onAdReady);
    }

    public static FLAdManager createForSection(String sectionId, PointProvider pointProvider, Function1<AdHolder, Object> onAdReady) {
        return create(sectionId, pointProvider, onAdReady);
    }

    // The detail view's names for the calls below.

    public final void loadAds(int currentPageIndex, int pagesShown, List<String> queryUrls) {
        // Same as reset: any unplaced ad is reported and a fresh query starts if ads are enabled.
        reset(currentPageIndex, pagesShown, queryUrls);
    }

    public final void trackPage(int pageIndex, Ad landedOnAd, int itemsOnThisPage, List<String> queryUrls) {
        onPageLanded(pageIndex, landedOnAd, itemsOnThisPage, queryUrls);
    }

    public final AdHolder getAdForPage(int currentPageIndex, Franchise franchise, List<String> queryUrls) {
        // Returns null unless an ad is due, placement is not paused and the franchise page allows
        // it; see getNextAd.
        return getNextAd(currentPageIndex, franchise, queryUrls);
    }

    public final void cancelAd(int pageIndex, boolean reloadIfUnplaced) {
        // With reloadIfUnplaced true the page index must be zero or more, since it becomes the
        // page of the replacement query.
        discardAd(pageIndex, reloadIfUnplaced);
    }

    public final int getPagesSinceLastAd() {
        return pagesShown;
    }

    // The section pager's names for the calls below.

    public final void initAds(int currentPageIndex, int pagesShown, List<String> queryUrls) {
        reset(currentPageIndex, pagesShown, queryUrls);
    }

    public final boolean hasFullPageAds() {
        return adsEnabled;
    }

    /** The page index of the last ad placed, or -1 before the first one. */
    public final synchronized int getLastAdIndex() {
        // Undoes the key doubling of AdPageMap; both key 5 and key 6 give (key + 1) / 2 = 3.
        return adPageMap == null || adPageMap.pages.isEmpty() ? -1 : (adPageMap.pages.lastKey() + 1) / 2;
    }

    public final int getItemsSinceLastAd() {
        return itemsShownSinceLastAd;
    }

    public final void onAdPlaced(AdHolder ad) {
        placeAd(ad);
    }

    /** While an ad is being placed no other one is handed out. */
    public final void setPlacingAd(boolean placing) {
        setPaused(placing);
    }

    /** How many pages were shown since the last ad; the detail view continues from there. */
    public final int getAdPosition() {
        // Returns the same counter as getPagesSinceLastAd and getPagesShown.
        return pagesShown;
    }

    /** The ads whose metrics were sent, which views count as impressions. */
    public static rx.Observable<Ad> impressionEvents() {
        // Fed by recentAds, which gets an ad from placed metric reports and from clicks.
        return recentAds.events();
    }

    public static void trackImpression(String impressionValue, ImpressionEvent impressionEvent, List<String> trackingUrls, boolean isAutoPlay) {
        trackImpressionEvent(impressionValue, impressionEvent, trackingUrls, isAutoPlay);
    }

    public static void submitImpression(String adReportUrl, Ad ad, boolean placed, boolean isAutoPlay) {
        // Sends an ad metric through logAdMetric, the same as trackMetric and submitMetric, not an
        // impression event.
        logAdMetric(adReportUrl, ad, placed, isAutoPlay);
    }

    public static void trackMetric(String adReportUrl, Ad ad, boolean placed, boolean isAutoPlay) {
        logAdMetric(adReportUrl, ad, placed, isAutoPlay);
    }

    public static void submitMetric(String adReportUrl, Ad ad, boolean placed, boolean isAutoPlay) {
        logAdMetric(adReportUrl, ad, placed, isAutoPlay);
    }

    /**
     * Reinitialize the ad manager, ads will be requested if ads are enabled.
     *
     * @param pagesShown       how many pages we have seen so far.
     * @param currentPageIndex the current page index.
     * @param queryUrls list of urls passed along with the ad query.
     */
    public final void reset(int currentPageIndex, int pagesShown, List<String> queryUrls) {
        // Runs first so that an ad still waiting for placement is reported as unplaced before the
        // state is cleared; reloadIfUnplaced is false, so no query starts here.
        discardAd(-1, false);

        log.info("Reinit ad manager");

        pendingAd = null;
        unseenAd = null;
        this.pagesShown = pagesShown;
        itemsShownSinceLastAd = 0;
        // -1 makes the next non-ad landing count as a new page whatever its index.
        lastPageIndexShown = -1;
        lastAd = null;

        // Clearing it lets the request at the end of reset pass the in-progress guard.
        adSubscription = null;
        this.currentPageIndex = -1;

        // reset total ad
        totalAdsServed = 0;
        adPageMap = new AdPageMap();

        // The user preference defaults to true when unset.
        adsEnabled = FlipboardManager.getInstance().getDefaultPreferences().getBoolean("enable_ads", true);

        if (touchExplorationEnabled == null) {
            AccessibilityManager manager = (AccessibilityManager) FlipboardManager.getInstance().appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Cached in the static field, so a later change to talkback only takes effect in a new
            // process.
            touchExplorationEnabled = manager.isTouchExplorationEnabled();
        }

        // Never show ads if we're in talkback mode
        adsEnabled = adsEnabled && !touchExplorationEnabled;

        if (adsEnabled) {
            // The first query marks itself as an app launch and carries no impression value or
            // event.
            requestAd(true, currentPageIndex, null, pagesShown, null, null, queryUrls);
        }
    }

    public final void onPageLanded(final int pageIndex, final Ad landedOnAd, final int itemsOnThisPage/* how many items on this page */, List<String> queryUrls) {
        if (!adsEnabled) {
            return;
        }

        // Try to find any ads in between the previous page index and the current page index,
        // if we scrolled forwards or backwards.
        {
            // Keys are doubled page indexes, so e.g. moving from page 2 to page 5 selects keys 5
            // through 9; landing on the same page again selects nothing.
            int previousPageIndex = currentPageIndex;
            NavigableMap<Integer, AdHolder> missedAds;
            if (pageIndex > previousPageIndex) {
                // Right after reset previousPageIndex is -1, so the range starts below key 0 and
                // covers every recorded ad before the landed page.
                missedAds = adPageMap.pages.subMap(2 *  previousPageIndex, false, 2 *  pageIndex, false);

                log.info("forward adPages %s => %s(current, %s): %s", previousPageIndex, pageIndex, false, missedAds.keySet());
            } else {
                missedAds = adPageMap.pages.subMap(2 * pageIndex, false, 2 * previousPageIndex, false);

                log.info("backward adPages %s(current,%s) <= %s: %s", pageIndex, false, previousPageIndex, missedAds.keySet());
            }

            // Each ad in the range gets a server "skipped" event and a Firebase "skipped_ad" event
            // tagged with its ad type.
            for (AdHolder ad : missedAds.values()) {
                // We didn't land on this page.
                // report AD "skipped" impression
                trackImpressionEvent(ad.ad.getImpressionValue(), ImpressionEvent.SKIPPED, ad.ad.impression_tracking_urls, false);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ad.ad.ad_type);
                FlipboardManager.getInstance().getFirebaseAnalytics().logEvent("skipped_ad", bundle);
            }
        }

        boolean doAdRequest = false;
        int pagesShownForAd = -1;

        String impressionValue = null;
        ImpressionEvent impressionEvent = null;
        List<String> trackingUrls = null;

        // Update the page counters and decide whether a new ad query is due
        synchronized (this) {
            // Updated under the lock so that the counters below and the query decision see one
            // consistent page.
            currentPageIndex = pageIndex;

            if (landedOnAd != null) {
                // We did land on a page with an ad.

                impressionValue = landedOnAd.getImpressionValue();
                impressionEvent = ImpressionEvent.IMPRESSION;
                trackingUrls = landedOnAd.impression_tracking_urls;

                // Clearing unseenAd marks the native ad as seen, which the query condition just
                // below requires.
                if (landedOnAd == unseenAd) {
                    unseenAd = null;
                    log.info("landed on ad, making it no longer unseen: %s", landedOnAd);
                }

                if (landedOnAd.dfpAd != null) {
                    // The DFP impression is recorded on the main thread through the runner.
                    FlipboardManager.getInstance().runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            landedOnAd.dfpAd.recordImpression();
                        }
                    });
                }

                // no ad pending or in flight and the last ad was landed on: query a new one
                if (pendingAd == null && adSubscription == null && lastAd != null &&
                        unseenAd == null /* the last ad was shown */) {
                    log.debug("last ad with query %s, lastAdPageIndex=%s", pageIndex, lastAd.getPage());

                    // Counting restarts from the ad page itself, so pacing is measured from this
                    // ad.
                    pagesShown = 0;
                    itemsShownSinceLastAd = 0;
                    lastPageIndexShown = pageIndex;

                    doAdRequest = true;
                }

                // report AD impression
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, landedOnAd.ad_type);
                FlipboardManager.getInstance().getFirebaseAnalytics().logEvent("see_ad", bundle);
            } else {
                // Only forward moves past the furthest page count; with lastPageIndexShown 4,
                // landing on 3 changes nothing, while landing on 6 adds one page and that page's
                // items.
                if (lastPageIndexShown < 0 || pageIndex > lastPageIndexShown) {
                    pagesShown++;

                    itemsShownSinceLastAd += itemsOnThisPage;

                    lastPageIndexShown = pageIndex;
                }

                // Covers the case where the user moved to or beyond the last ad's page without
                // landing on it, with nothing pending, in flight or unseen.
                if (pendingAd == null && adSubscription == null && lastAd != null &&
                        pageIndex >= lastAd.getPage() && unseenAd == null) {
                    log.debug("issuing new query because we skipped past last ad %s", pageIndex);

                    // Zero makes requestFlintAd leave the page count out of the query.
                    pagesShownForAd = 0;

                    // This landed page is already the first one counted toward the next ad.
                    pagesShown = 1;
                    itemsShownSinceLastAd = itemsOnThisPage;
                    lastPageIndexShown = pageIndex;

                    doAdRequest = true;
                }
            }
        }

        log.debug("landed on page page=%s landedOnAd=%s pagesShown=%s lastPageIndexShown=%s itemsShownSinceLastAd=%s unseenNativeAd=%s",
                pageIndex, landedOnAd != null, pagesShown, lastPageIndexShown, itemsShownSinceLastAd, unseenAd);

        // Video and MRAID ads are detected from the landed ad's item; without an item all three
        // stay false.
        Vast vast = null;
        boolean isMraidAd = false;
        boolean isMraidAdx = false;
        if (landedOnAd != null && landedOnAd.item != null) {
            vast = landedOnAd.item.getVAST();
            isMraidAd = landedOnAd.item.isMraidAd();
            isMraidAdx = landedOnAd.item.isMraidAdx();
        }

        if (doAdRequest) {
            // In the landed-on-ad branch pagesShown was just set to 0, so this also ends at 0 and
            // the query omits the page count.
            if (pagesShownForAd < 0) {
                pagesShownForAd = pagesShown;
            }

            // The impression event is still passed, so the query carries the event name and a
            // timestamp but no impression value or tracking URLs.
            if (vast != null || isMraidAd || isMraidAdx) { // video or MRAID ad, don't send the impression value with the query
                requestAd(false, pageIndex, null, pagesShownForAd, impressionEvent, null, queryUrls);
            } else {
                requestAd(false, pageIndex, impressionValue, pagesShownForAd, impressionEvent, trackingUrls, queryUrls);
            }
        } else {
            // Without a new query the impression goes straight to the server; video and MRAID ads
            // get no report from here.
            if (landedOnAd != null && vast == null && isMraidAd == false && isMraidAdx == false) { // not a video or MRAID ad
                trackImpressionEvent(impressionValue, impressionEvent, trackingUrls, false);
            }
        }
    }

    private synchronized void requestAd(boolean isAppLaunch, int page, final String candidateImpressionValue,
                                        int pagesShown, final ImpressionEvent impressionEvent,
                                        final List<String> trackingUrls, List<String> queryUrls) {

        int dfpDirectOption = Integer.parseInt(FlipboardManager.getInstance().getDefaultPreferences().
                getString("pref_key_enable_dfp_direct_request", "0"));

        boolean onlyDfpNativeRquest = ExperimentRemoteConfig.isExperimentEnabled("dfp_migration_request_native_ad_only");
        boolean onlyDfpBannerRequest = ExperimentRemoteConfig.isExperimentEnabled("dfp_migration_request_banner_ad_only");
        // On phones either experiment sends the request to DFP, the native flag choosing a native
        // rather than banner/MRAID request; the page, impression and tracking arguments are not
        // used on that path.
        if (FlipboardManager.getInstance().isPhone() && (onlyDfpNativeRquest || onlyDfpBannerRequest)) {
            // always do DFP direct request
            requestDfpAd(onlyDfpNativeRquest);
        } else {
            // do flint ad request
            requestFlintAd(isAppLaunch, page, candidateImpressionValue, pagesShown, impressionEvent, trackingUrls, queryUrls);
        }
    }

    /**
     * synchronize this as it's possible that this is called from outside and inside locations.
     * We only want one thread to be doing this at a time.
     */
    private synchronized void requestFlintAd(boolean isAppLaunch, int page, final String candidateImpressionValue,
                                             int pagesShown, final ImpressionEvent impressionEvent,
                                             final List<String> trackingUrls, List<String> queryUrls) {
        // A second request while one is in flight is logged to the crash reporter and dropped, so
        // no query is sent for this call.
        if (adSubscription != null) {
            RuntimeException ex = new RuntimeException("Tried to get an ad when there was already a request in progress");
            ex.printStackTrace();
            CrashReporter.report(ex, null);
            return;
        }

        log.debug("Requesting ad from Flint");

        String partnerId = null;
        String state = null;
        // Partner id and subscription state are sent only in item mode.
        if (feedItem != null) {
            partnerId = feedItem.getPartnerID();
            state = FlipboardManager.getInstance().getUser().getSubscriptionState(feedItem.getService());
        }

        String category = null;
        Section section = FlipboardManager.getInstance().getUser().getSection(sectionId);
        // A category is sent only for board feeds that have a root topic.
        if (section != null && section.isBoardFeed() && !section.isBoardWithoutRoot()) {
            category = section.getMeta().getRootTopic();
        }

        // Impression data rides along with the query; e.g. a null value with UNPLACED still sends
        // "unplaced" and the current time, and a null argument leaves that field out.
        final boolean nativeAdImpression = candidateImpressionValue != null || impressionEvent != null;
        final Pair<Integer, Integer> adDimensions = getAdDimensions();
        final int screenWidth = adDimensions.first;
        final int screenHeight = adDimensions.second;

        // adQuery2 builds the Flint query, which runs on the io scheduler; isAppLaunch is passed
        // as null when false, so the flag appears only on the first query.
        adSubscription = AdNetwork.adQuery2(sectionId, partnerId, queryUrls, page, nativeAdImpression ? candidateImpressionValue : null,
                nativeAdImpression ? impressionEvent != null ? impressionEvent.key : null : null,
                nativeAdImpression ? System.currentTimeMillis() : null, pagesShown > 0 ? pagesShown : null,
                state, category, isAppLaunch ? isAppLaunch : null)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .doOnNext(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        FlintObject flintObject = (FlintObject) o;
                        // An empty result becomes an error, which onError below only logs;
                        // doOnTerminate still clears adSubscription.
                        if (flintObject.ads == null || flintObject.ads.isEmpty()) {
                            throw new RuntimeException("No ad key in result object:");
                        }
                    }
                })
                .flatMap(new rx.functions.Func1() {
                    @Override
                    public Object call(Object o) {
                        final FlintObject doc = (FlintObject) o;
                        // Only the first ad gets the pacing default and excerpt fix-up; the whole
                        // list goes to loadOrderedAds.
                        final Ad ad = doc.ads.get(0);
                        // for ad pacing remote configuration, set min_item_before_shown to min_pages_before_shown if the former is missing
                        if (ad.isNative()) {
                            // A missing item threshold takes the page threshold; e.g. 0 items and
                            // 5 pages gives 5 for both.
                            if (ad.min_items_before_shown == 0) {
                                ad.min_items_before_shown = ad.min_pages_before_shown;
                            }

                            if (ad.item != null) {
                                final FeedItem item = ad.item;

                                // An item with no excerpt shows its subtitle as the excerpt
                                // instead, and the subtitle is cleared so it is not shown twice.
                                if (Utils.isEmpty(item.getExcerptText())) {
                                    item.setExcerptText(item.getSubtitle());
                                    item.setSubtitle(null);
                                }

                                // compute the stripped excerpt here
                                item.getStrippedExcerptText();
                            }
                        }

                        // Emits one AdHolder per ad to the subscriber below.
                        return NativeAdHelper.loadOrderedAds(doc.ads, screenWidth, screenHeight, feedItem);
                    }
                })
                .doOnTerminate(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        // Runs on completion and on error, so the next request is allowed either
                        // way.
                        adSubscription = null;
                    }
                })
                .subscribe(new ErrorSubscriber<AdHolder>() {
                    @Override
                    public void onNext(final AdHolder holder) {
                        boolean shouldReport = false;
                        Ad.Asset bestAsset = null;
                        synchronized (FLAdManager.this) {
                            // A result is accepted only while no ad is pending; otherwise it is
                            // reported as unplaced below.
                            if (holder.ad != null && pendingAd == null) {
                                holder.ad.setTime(System.currentTimeMillis());

                                shouldReport = true;

                                // put the ad into the "pool" of ads to be placed somewhere
                                if (!holder.ad.isNative()) {
                                    Point size = pointProvider.getSize();
                                    // Size may not be available yet, fall back to the screen size.
                                    if (size.x == 0 || size.y == 0) {
                                        size.set(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight());
                                    }
                                    holder.asset = holder.ad.getBestAssetToDisplay(size.x, size.y, false);
                                    pendingAd = holder;

                                    bestAsset = holder.asset;
                                }
                            }
                        }

                        log.debug("Got an Ad from Flint request: ad type=" + holder.ad.ad_type +
                                ", min_pages_before_shown=" + holder.ad.min_pages_before_shown);
                        if (shouldReport) {
                            if (holder.ad.isNative()) {
                                // Checked outside the lock; a second native ad arriving while one
                                // is unseen is reported unplaced instead of handed out.
                                if (unseenAd == null) { // we make sure that each time we only preload one native ad
                                    lastAd = holder.ad;
                                    unseenAd = holder.ad;

                                    onAdReady.invoke(holder);
                                } else {
                                    trackImpressionEvent(holder.ad.getImpressionValue(), ImpressionEvent.UNPLACED, holder.ad.impression_tracking_urls, false);
                                }
                            } else {
                                onAdReady.invoke(holder);
                            }
                        } else {
                            if (holder.ad != null) {
                                // report the ad as unplaced
                                trackImpressionEvent(holder.ad.getImpressionValue(), ImpressionEvent.UNPLACED, holder.ad.impression_tracking_urls, false);
                            }
                        }

                        // The chosen asset image is fetched ahead so it is ready when the ad is
                        // placed.
                        if (bestAsset != null) {
                            ImageManager.with(FlipboardManager.getInstance().appContext).withUrl(bestAsset.url).prefetch();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.error("QUERY FAIL %s", e.getMessage());
                    }
                });

        // The tracking URLs of the ad just landed on are fired after the query starts, but only
        // for a real impression.
        if (impressionEvent == ImpressionEvent.IMPRESSION && trackingUrls != null && !trackingUrls.isEmpty()) {
            trackUrls(trackingUrls);
        }
    }

    /**
     * Ad request for 3rd party sdk
     */
    private synchronized void requestDfpAd(final boolean isPostContent) {
        // Besides an in-flight query, an unseen native ad also blocks a DFP request, so at most
        // one DFP ad is waiting at a time.
        if (adSubscription != null || unseenAd != null) {
            RuntimeException ex = new RuntimeException("Tried to get an ad when there was already a request in progress or there is an unseen ads");
            ex.printStackTrace();
            CrashReporter.report(ex, null);
            return;
        }

        // native-only requests are not made inside an item
        if (isPostContent && feedItem != null) {
            // Native-only DFP requests are skipped in item mode.
            return;
        }

        Section section = FlipboardManager.getInstance().getUser().getSection(sectionId);
        AdUnit adUnit = null;
        // use the item's adhints inside an item, otherwise the section's,
        // and take the last dfp unit that has a unit id
        if (section != null) {
            AdHints adhints;
            // determine which adhints should we use
            if (feedItem != null) {
                adhints = feedItem.getAdhints();
            } else {
                adhints = section.getMeta().getAdHints();
            }
            if (adhints != null) {
                for (AdUnit unit: adhints.getUnits()) {
                    if (unit != null) {
                        if ("dfp".equals(unit.getType())) {
                            if (unit.getUnit_id() != null) {
                                adUnit = unit;
                            }
                        }
                    }
                }
            }
        }

        if (adUnit == null) {
            // Without a usable unit no request is made and onAdReady is not called.
            return;
        }

        log.debug("Requesting Ad from DFP");

        final String dfp_unit_id = adUnit.getUnit_id();
        final Map<String, Object> kvs = adUnit.getKvs();
        // calculate screen size for DFP direct api
        final Pair<Integer, Integer> adDimensions = getAdDimensions();
        final int screenWidth = adDimensions.first;
        final int screenHeight = adDimensions.second;

        // A placeholder native ad whose new item only carries the unit id; the DFP helper loads
        // the real content into this holder.
        final Ad ad = new Ad();
        ad.ad_type = "native";
        FeedItem dfp_item = new FeedItem();
        dfp_item.setDfp_unit_id(dfp_unit_id);
        ad.item = dfp_item;

        final AdHolder holder = new AdHolder(ad);

        // Because of observeOn, the flatMap that loads the DFP ad runs on the main thread even
        // though the chain is subscribed on io.
        adSubscription = Observable.just(holder)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap(new rx.functions.Func1() {
                    @Override
                    public Object call(Object o) {
                        AdHolder adHolder = (AdHolder) o;
                        List<DfpAdSize> sizes = NativeAdHelper.getBannerSizes(screenWidth, screenHeight, true, feedItem == null);

                        // The native flag picks a native DFP load; otherwise a banner/MRAID load
                        // with sizes computed from the ad area.
                        if (isPostContent) {
                            return NativeAdHelper.loadDfpNativeAd(adHolder, false, kvs);
                        } else {
                            return NativeAdHelper.handleDfpMraidAd(adHolder, false, sizes, kvs);
                        }
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .onErrorReturn(new rx.functions.Func1() {
                    // Any load error turns into the same holder marked "no-ad", so doOnNext still
                    // runs, pacing advances and onAdReady is called.
                    @Override
                    public Object call(Object throwable) {
                        // when non-ad loaded, update the ad type
                        ad.ad_type = "no-ad";
                        return holder;
                    }
                })
                .doOnNext(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        AdHolder adHolder = (AdHolder) o;
                        // Pacing key: "homefeed" for the cover stories section, "article" in item
                        // mode, "feed" for everything else.
                        String key = "feed"; // default for all unspecified views
                        if ("auth/flipboard/coverstories".equals(sectionId)) {
                            key = "homefeed";
                        } else if (feedItem != null) {
                            // for article page
                            key = "article";
                        }

                        int minPageBeforeShown;
                        List<Integer> adPacing = ServiceConfig.getInstance().AdPacing.get(key);

                        if (adPacing == null) {
                            minPageBeforeShown = defaultMinPages;
                        } else {
                            // Past the end of the list the last entry repeats; with [3, 5, 8], ads
                            // 0, 1 and 5 get 3, 5 and 8 pages.
                            int index = totalAdsServed < adPacing.size() ? totalAdsServed : adPacing.size() - 1;
                            minPageBeforeShown = adPacing.get(index);
                        }

                        // set up ad pacing value for the ad
                        adHolder.ad.min_items_before_shown = minPageBeforeShown;
                        adHolder.ad.min_pages_before_shown = minPageBeforeShown;

                        log.debug("Got an Ad from DFP request: ad type=" + adHolder.ad.ad_type + " ad pacing in " + key + ", total ads served=" + totalAdsServed + ", min_pages_before_shown=" + minPageBeforeShown);

                        // A "no-ad" result becomes pending but sets neither lastAd nor unseenAd,
                        // so it does not block the next DFP request.
                        if (adHolder.ad.isNoAd()) {
                            pendingAd = adHolder;
                        } else {
                            lastAd = adHolder.ad;
                            pendingAd = adHolder;
                            unseenAd = adHolder.ad;
                        }

                        // Counted before the callback, so every DFP result, ad or not, moves to
                        // the next pacing entry.
                        totalAdsServed++;
                        onAdReady.invoke(adHolder);
                    }
                })
                .doOnTerminate(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        adSubscription = null;
                    }
                })
                .subscribe(new ErrorSubscriber<AdHolder>());
    }

    private Pair<Integer, Integer> getAdDimensions() {
        // Width and height come from the ad area, the height less the action bar, both converted
        // from pixels to dp.
        Point size = pointProvider.getSize();
        Context context = FlipboardManager.getInstance().appContext;
        int actionBarHeight = FlipboardManager.getInstance().getResources().getDimensionPixelSize(AppResources.Dimen.action_bar_height);
        int screenWidth = DisplayUtil.pxToDp(size.x, context);
        int screenHeight = DisplayUtil.pxToDp(size.y - actionBarHeight, context); // ad height = screen height - actionbar height
        return new Pair<Integer, Integer>(screenWidth, screenHeight);
    }

    /**
     * Report an ad impression event
     */
    public static void trackImpressionEvent(String impressionValue, ImpressionEvent impressionEvent, List<String> trackingUrls, boolean isAutoPlay) {
        // report that we saw the ad
        if (impressionValue != null) {
            // With a null impression value nothing is sent, not even the tracking URLs.
            final long impressionTime = System.currentTimeMillis();
            // Fire-and-forget on the io scheduler; a failure is only logged.
            AdNetwork.adImpression2(impressionValue,
                    impressionEvent != null ? impressionEvent.key : null,
                    impressionTime, isAutoPlay)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new ErrorSubscriber<FlintObject>() {
                        @Override
                        public void onError(Throwable e) {
                            log.error("IMPRESSION FAIL %s", e.getMessage());
                        }
                    });
            // Tracking URLs are fired only for IMPRESSION events, never for skipped or unplaced
            // ones.
            if (impressionEvent == ImpressionEvent.IMPRESSION && trackingUrls != null && !trackingUrls.isEmpty()) {
                trackUrls(trackingUrls);
            }
        }
    }

    public static void logAdMetricWithFlag(final String adReportUrl, final Ad ad, boolean placed, final Boolean hasVastUrl, boolean isAutoPlay) {
        // The send time is now and the behaviour time is 0; hasVastUrl null leaves that field out
        // of the metric.
        sendAdMetric(adReportUrl, System.currentTimeMillis(), 0, null, ad, placed, null, hasVastUrl, isAutoPlay);
    }

    public static void logAdMetric(final String adReportUrl, final Ad ad, boolean placed, boolean isAutoPlay) {
        logAdMetricWithFlag(adReportUrl, ad, placed, null, isAutoPlay);
    }

    public static void logAdMetricAt(String adReportUrl, long time, Ad ad, boolean isAutoPlay) {
        // Always passes placed as false, so these metrics never post to recentAds.
        sendAdMetric(adReportUrl, System.currentTimeMillis(), time, null, ad, false, null, null, isAutoPlay);
    }

    private static void sendAdMetric(final String adReportUrl, long time, long behaviorTime, Integer batchSize, final Ad ad, boolean placed, Integer asset, Boolean hasVastUrl, boolean isAutoPlay) {
        // An empty report URL sends nothing and posts nothing to recentAds.
        if (!TextUtils.isEmpty(adReportUrl)) {
            log.debug("logging ad metric: " + adReportUrl);
            // hasVastUrl is sent as 1 or 0, or left out when null.
            AdNetwork.adMetric2(adReportUrl, behaviorTime, time, batchSize, asset,
                    hasVastUrl == null ? null : (hasVastUrl ? 1 : 0), isAutoPlay)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new ErrorSubscriber<FlintObject>() {
                        @Override
                        public void onError(Throwable e) {
                            log.error("IMPRESSION FAIL %s", e.getMessage());
                        }
                    });

            // Only placed reports with an ad feed the recentAds stream that views count as
            // impressions.
            if (placed && ad != null) {
                recentAds.post(ad);
            }
        }
    }

    public static void logAdMetricWithCounts(String adReportUrl, long caculateTime, Integer batchSize, Integer asset, boolean isAutoPlay) {
        // No ad is passed, so count metrics never reach recentAds.
        sendAdMetric(adReportUrl, System.currentTimeMillis(), caculateTime, batchSize, null, false, asset, null , isAutoPlay);
    }

    public static void trackUrls(List<String> trackingUrls) {
        // Empty entries are skipped; each other entry gets a Flap.UrlRequest for the current user,
        // flagged as tracking, with the URL as its path.
        for (String trackingUrl: trackingUrls) {
            if (!TextUtils.isEmpty(trackingUrl)) {
                Flap flap = FlipboardManager.getInstance().flap;
                User user = FlipboardManager.getInstance().getUser();
                Flap.UrlRequest urlRequest = flap.new UrlRequest(user);
                urlRequest.isTracking = true;
                urlRequest.setPath(trackingUrl);
            }
        }
    }

    public static void trackAdClick(String clickUrl, List<String> trackingUrls, Ad ad, boolean isAutoPlay) {
        // An empty click URL skips only the server click report; tracking URLs, the recentAds post
        // and the Firebase event still happen.
        if (!TextUtils.isEmpty(clickUrl)) {
            log.debug("logging ad click: " + clickUrl);
            AdNetwork.adClick2(clickUrl, System.currentTimeMillis(), isAutoPlay)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new ErrorSubscriber<FlintObject>() {
                            @Override
                            public void onError(Throwable e) {
                                log.warning("ad click request failed with error: %s", e.getMessage());
                            }
                    });
        }

        if (trackingUrls != null && !trackingUrls.isEmpty()) {
            trackUrls(trackingUrls);
        }

        if (ad != null) {
            recentAds.post(ad);
        }

        // report ad click event
        Bundle bundle = new Bundle();
        // The Firebase event is logged even with a null ad, just without a content type.
        if (ad != null) {
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ad.ad_type);
        }
        FlipboardManager.getInstance().getFirebaseAnalytics().logEvent("click_ad", bundle);
    }

    public static void handleAdClick(final FlipboardActivity activity, final Section section, final Ad ad, final String linkUrl) {
        // The ad is dereferenced below, so callers must pass a non-null ad whenever linkUrl is
        // non-null.
        if (linkUrl == null) {
            return;
        }
        // Deep-link ads and store links go to the OS, tagged with the origin section and
        // "advertisement" as the source.
        if (ad.deeplink_clicks || linkUrl.startsWith("market:")) {
            // Use OS handler for deep links
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
            if (section != null) {
                intent.putExtra("extra_origin_section_id", section.tocSection.getRemoteid());
            }
            intent.putExtra("flipboard_nav_from", "advertisement");
            activity.startActivity(intent);
        } else if (linkUrl.startsWith("flipboard:")) {
            final Uri uri = Uri.parse(linkUrl);
            // For flipboard: links the host names the action and the last path segment names the
            // section.
            String sectionId = uri.getLastPathSegment();
            final String host = uri.getHost();
            // Opens the section in app; the referrer defaults to "advertisement" when the link has
            // none.
            if ("showSection".equalsIgnoreCase(host)) {
                if (!TextUtils.isEmpty(sectionId)) {
                    String referrer;
                    String sectionTitle = uri.getQueryParameter("title");
                    String sectionImageUrl = uri.getQueryParameter("imageURL");
                    referrer = uri.getQueryParameter("referrer");
                    if (TextUtils.isEmpty(referrer)) {
                        referrer = "advertisement";
                    }
                    SectionNavigator.fromSectionIdAd(sectionId, sectionTitle, "flipboard", sectionImageUrl, ad, section)
                            .startFirstPage(activity, referrer);
                }
            } else if ("addsection".equalsIgnoreCase(host)) {
                if (!TextUtils.isEmpty(sectionId)) { // sectionId is not used here
                    // Asks the user to follow the section, with the link's title in the message
                    // when it has one.
                    final AlertDialogFragment f = new AlertDialogFragment();
                    f.title = activity.getString(AppResources.StringRes.add_section_title);
                    String title = uri.getQueryParameter("title");
                    if (TextUtils.isEmpty(title)) {
                        f.message = activity.getString(AppResources.StringRes.add_section_msg);
                    } else {
                        f.message = Format.format(activity.getString(AppResources.StringRes.add_section_msg_format), title);
                    }
                    f.setPositiveButton(AppResources.StringRes.social_button_follow);
                    f.setNegativeButton(AppResources.StringRes.cancel_button);
                    f.listener = new AlertDialogListener() {
                        @Override
                        public void onPositiveClick(android.support.v4.app.DialogFragment dialogFragment) {
                            // The whole link goes to the URL handler, which takes the section from
                            // it.
                            FlipboardUrlHandler.addSection(activity, uri);
                        }
                    };
                    f.show(activity, "ad_follow_section");
                }
            } else if (!FlipboardUrlHandler.handleUrl(activity, uri, "advertisement", null)) {
                // if we don't handle it, launch the normal link
                IntentLauncher.openAdDetail(activity, linkUrl, ad, section);
            }
        } else {
            // Any other URL opens in the ad detail view.
            IntentLauncher.openAdDetail(activity, linkUrl, ad, section);
        }
    }

    /**
     * Checks if we're due an ad
     */
    public final boolean isAdDue() {
        // An expired pending ad also counts as due, so getNextAd can drop it and request a
        // replacement.
        if (!adsEnabled) {
            return false;
        }

        AdHolder adHolder = pendingAd;
        if (adHolder == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        boolean hasExpiredAd = adHolder.ad.isExpired(now);
        // E.g. with min_pages_before_shown 7, six pages shown gives false and seven gives true.
        return hasExpiredAd || pagesShown >= adHolder.ad.min_pages_before_shown;
    }

    /**
     * Get the ad, so that a view can be inserted into the grid.
     */
    public synchronized final AdHolder getNextAd(int currentPageIndex, Franchise franchise, List<String> queryUrls) {
        // No ads if user has opted out or ad placement is paused
        if (!adsEnabled || paused) {
            return null;
        }

        log.info("next ad %s, currentPageIndex=%s", pendingAd != null, currentPageIndex);

        AdHolder foundAd;

        // Covers both the enabled check and the need for a pending ad that is expired or paced.
        if (!isAdDue()) {
            return null;
        }

        AdHolder ad = pendingAd;

        // ads are only placed when there is no franchise or on its last page
        boolean isLastPage = franchise == null || franchise.currentPage == franchise.pageCount - 1;

        foundAd = null;
        Ad expiredAd = null;

        // The ad goes after the furthest page seen; current 4 with 6 already shown gives page 7.
        int currentPageOrLater = Math.max(currentPageIndex, lastPageIndexShown) + 1;

        if (ad != null && isLastPage) {
            long now = System.currentTimeMillis();
            // An expired ad is dropped and replaced by a new query that reports it as unplaced.
            if (ad.ad.isExpired(now)) {
                pendingAd = null;
                log.debug("nextAdToPlace: discarding expired ad, %s ms ago", (now - ad.ad.getTime()));
                expiredAd = ad.ad;
            } else if (pagesShown >= ad.ad.min_pages_before_shown && ad.ad.getPage() <= currentPageOrLater) {
                foundAd = ad;
                log.debug("next ad at %s at %s, lastPageIndexShown=%s pagesShownSinceLastAd=%s itemsShownSinceLastAd=%s",
                        currentPageOrLater, currentPageIndex, lastPageIndexShown, pagesShown, itemsShownSinceLastAd);

                // Moving the ad to the target page also fixes the key used when it is recorded in
                // the page map.
                foundAd.ad.setPage(currentPageOrLater);

                // Brand-safety ads stay pending and unrecorded while placement is paused; placeAd
                // can record them once placed.
                if (ad.brandSafetyKeys != null) {
                    // ads with brand safety keys pause further placement
                    setPaused(true);
                } else {
                    pendingAd = null;
                    lastAd = foundAd.ad;
                    adPageMap.addPage(currentPageOrLater, foundAd);
                }
            }
        }

        if (expiredAd != null) {
            log.info("No unplaced ad, trying to get a new one");
            // Runs after the decision, still under the manager lock, which requestAd takes again.
            requestAd(false, currentPageIndex, expiredAd.getImpressionValue(), pagesShown, ImpressionEvent.UNPLACED, expiredAd.impression_tracking_urls, queryUrls);
        }

        return foundAd;
    }

    /**
     * Records the ad as placed on its page.
     */
    public final void placeAd(AdHolder ad) {
        // Relies on the page set earlier, e.g. by getNextAd; this method does not take the manager
        // lock.
        pendingAd = null;
        lastAd = ad.ad;
        adPageMap.addPage(lastAd.getPage(), ad);
    }

    public final synchronized void setPaused(boolean isPaused) {
        // Shared by setPlacingAd and the brand-safety case in getNextAd.
        paused = isPaused;
    }

    public static boolean isShowHitRectsEnabled() {
        // User preference, off unless set.
        return FlipboardManager.getInstance().getDefaultPreferences().getBoolean("show_hitrects_for_ads", false);
    }

    /** Ad requests ask the server for its debug ads. */
    public static boolean isDebugEnabled() {
        return FlipboardManager.getInstance().getDefaultPreferences().getBoolean("enable_debug_ads", false);
    }

    public static boolean isAdFrequencyCapDisabled() {
        // User preference, off unless set.
        return FlipboardManager.getInstance().getDefaultPreferences().getBoolean("disable_ad_frequency_cap", false);
    }

    /**
     * Discards an existing, previously returned ad.
     *
     * @param reloadIfUnplaced whether to request a new ad if an ad was pending or in flight
     */
    public final void discardAd(int pageIndex, boolean reloadIfUnplaced) {
        // Also a no-op before the first reset, since adsEnabled starts false.
        if (!adsEnabled) {
            return;
        }

        if (!assertionsDisabled && reloadIfUnplaced && pageIndex < 0) {
            throw new AssertionError();
        }

        AdHolder discardedAd = null;
        boolean nativeAdInProgress = false;
        synchronized (this) {
            // A pending ad takes precedence; an in-flight query is cancelled only when nothing is
            // pending.
            if (pendingAd != null) {
                discardedAd = pendingAd;
                pendingAd = null;
            } else if (adSubscription != null) {
                nativeAdInProgress = true;
                adSubscription.unsubscribe();
                adSubscription = null;
            }
        }

        if (discardedAd != null) {
            log.info("Discarding unplaced ad, replacing: " + reloadIfUnplaced);

            if (reloadIfUnplaced) {
                // The replacement query reports the dropped ad as unplaced with its value and
                // tracking URLs, but without query URLs.
                requestAd(false, pageIndex, discardedAd.ad.getImpressionValue(), pagesShown, ImpressionEvent.UNPLACED, discardedAd.ad.impression_tracking_urls, null);
            } else {
                // Without reload the dropped ad is reported as unplaced directly.
                trackImpressionEvent(discardedAd.ad.getImpressionValue(), ImpressionEvent.UNPLACED, discardedAd.ad.impression_tracking_urls, false);
            }
        } else {
            if (reloadIfUnplaced && nativeAdInProgress) {
                log.debug("discarding in progress ad");
                // The cancelled query had no ad yet, so the new one sends only the "unplaced"
                // event name.
                requestAd(false, pageIndex, null, pagesShown, ImpressionEvent.UNPLACED, null, null);
            } else {
                log.info("no ad to discard");
            }
        }
    }

    public final void dismissAd() {
        // Drops any pending or in-flight ad without starting a new query.
        discardAd(-1, false);
    }

    public final int getPagesShown() {
        return pagesShown;
    }

    public final int getItemsShownSinceLastAd() {
        return itemsShownSinceLastAd;
    }

    public final int getLastPageIndexShown() {
        // -1 after reset until the first page without an ad is counted.
        return lastPageIndexShown;
    }
}
