/*
 * Shows one feed item full-screen, choosing its view in onCreate: a metering roadblock, an image
 * or URL taken from the intent extras, a loading view that waits for the section, or a view built
 * by createViewForItem. A multi-page magazine view is placed in a FlipView. Its flip events feed
 * the usage counters, drive ad tracking on a computation thread, and trigger ad-page insertion
 * back on the main thread. The ad state (adManager, adsByPage, pagesSinceLastAd) is shared by
 * those threads and guarded by adLock and by locking adsByPage. Visible time is summed between
 * onResume and onPause and reported with the flip count in onDestroy, and finish returns the ad
 * spacing in the activity result.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Pair
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import flipboard.app.flipping.FlipUtil
import flipboard.app.flipping.FlipView
import flipboard.app.flipping.PageContainer as PageView
import flipboard.app.flipping.ViewPage as PageViewWrapper
import flipboard.core.R
import flipboard.gui.AdPresenter
import flipboard.gui.FLWebView
import flipboard.gui.FlipDirectionHelper
import flipboard.gui.RoadBlock
import flipboard.gui.SocialBarTablet
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.FlipmagDetailView
import flipboard.gui.item.ImageDetailView
import flipboard.gui.item.DetailItemView
import flipboard.gui.item.VideoDetailView
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.NoContentSectionView
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.SectionEvent
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.json.JsonSerializer
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.ConfigProvider
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.stats.StatsUtil
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.RxUtil
import flipboard.toolbox.reactive.DefaultObserver
import flipboard.util.ContextUtil
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.ShareHelper
import flipboard.util.CrashReporter
import flipboard.util.HttpDownloader
import flipboard.util.ImageSaver
import flipboard.util.IntentLauncher
import flipboard.util.Log
import flipboard.util.MeteringHelper
import flipboard.util.MeteringView
import flipboard.util.PerformanceTracker
import flipboard.util.SocialActions
import flipboard.util.VideoLauncher
import it.sephiroth.android.library.imagezoom.ImageViewTouch
import java.util.Collections
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

open class DetailActivity : SectionItemActivity() {
    /**
     * The page container picked at launch. In single-view mode it is the whole content view;
     * otherwise it is the first page added to flipper.
     */
    private var currentView: PageView? = null
    /**
     * Finger distance when the pinch began; 0 means no pinch is being measured. The live distance
     * is divided by it to scale the content.
     */
    private var pinchStartDistance: Double = 0.toDouble()
    /**
     * True when the content is set directly, without a FlipView: roadblocks, extras-driven views,
     * the loading view and any non-magazine item. While true, pinch-to-close is off.
     */
    private var singleView: Boolean = false
    /**
     * Highest pointer count since the last ACTION_DOWN. A pinch closes the activity only when this
     * stayed at exactly two.
     */
    private var maxPointerCount: Int = 0

    /**
     * SystemClock.elapsedRealtime() at the last onResume; onPause adds the gap since then to
     * timeSpent.
     */
    private var resumedAt: Long = 0
    /**
     * Milliseconds summed over visible periods; reported and reset in onDestroy.
     */
    private var timeSpent: Long = 0

    /**
     * Set in onCreate only when the service meters and its content service equals the section's
     * service id.
     */
    private var meteringEnabled: Boolean = false
    /**
     * Whether metering applies to this item. With access NONE it makes onCreate show a roadblock,
     * and onPause finishes when a roadblock is the current flipper page.
     */
    private var meteringActive: Boolean = false

    /**
     * Read from extra_launched_by_sstream; enables the back-to-origin button in configureBar and
     * configureContentData.
     */
    private var launchedBySstream: Boolean = false
    /**
     * Target of that back button: found by extra_origin_section_id, created and added to the user
     * when unknown, or the current section when no id is given.
     */
    private var originSection: Section? = null
    private var flipboardButtonTitle: String? = null
    /**
     * When true, repeated over-scrolling of a web view, or a swipe past the first or last magazine
     * page, closes the activity.
     */
    private var openedFromBriefing: Boolean = false

    /**
     * Y position of the last ACTION_DOWN, compared with later events for the briefing
     * swipe-to-close.
     */
    private var touchStartY: Float = 0.toFloat()
    /**
     * Set in onCreate to 14 dp and 120 dp in pixels: the drag needed to close from the first page
     * (downward) and from the last page (upward).
     */
    private var swipeThresholdTop: Float = 0.toFloat()
    private var swipeThresholdBottom: Float = 0.toFloat()

    /**
     * Set by createViewForItem when it builds a FlipmagDetailView. It keeps the flipper in use and
     * selects the branch taken in applyOrientation.
     */
    private var isFlipmag = false

    /**
     * Makes finish replace the exit animation with a fade; set for image views and for
     * pinch-to-close.
     */
    private var fadeOutOnFinish = false

    /**
     * Used by updateAds so that only one FLAdManager is created when several computation-thread
     * calls race.
     */
    private val adLock = Any()
    /**
     * Gives the ad manager the flipper's size in pixels, or 0 by 0 while no flipper exists.
     */
    private val adListener: FLAdManager.PointProvider = object : FLAdManager.PointProvider {
        override val size: Point
            get() {
                val point = Point()
                if (flipper != null) {
                    point.set(flipper!!.width, flipper!!.height)
                }
                return point
            }
    }
    /**
     * The last web view built by createViewFromExtras or createViewForItem. It handles back
     * navigation, drives the gesture rule in dispatchTouchEvent and is blanked in onDestroy.
     */
    private var webDetailView: WebDetailView? = null

    var flipper: FlipView? = null
    var currentItem: FeedItem? = null
    /**
     * Id of the item the activity was opened for, from the intent or the saved state.
     */
    internal var currentItemID: String? = null
    /**
     * True while a requested section fetch (section_fetch_new) has not yet produced the item.
     * SectionLoadObserver clears it and sets it again between retries.
     */
    internal var waitingForSection = false
    /**
     * Loading view shown while waiting for the section; SectionLoadObserver pushes progress and
     * the error state into it.
     */
    internal var sectionView: NoContentSectionView? = null
    /**
     * Set once RelatedStoriesAction adds its page. After that, tryInsertAdPage only places asset
     * ads at positions below the current page count.
     */
    internal var relatedPagesAdded = false

    /**
     * Value of flipboard_nav_from, passed to usage events and social actions.
     */
    var navFrom: String? = null

    /**
     * Set only for an image extra; it makes configureBar offer to save that image.
     */
    internal var detailImageUrl: String? = null
    /**
     * Created lazily by updateAds and replaced when a new page is loaded. tryInsertAdPage and the
     * idle-page handler use it without a null check.
     */
    internal var adManager: FLAdManager? = null

    /**
     * Pages seen since the last ad. It is read from the intent, refreshed from adManager after
     * each tracked page, and returned by finish.
     */
    internal var pagesSinceLastAd: Int = 0
    /**
     * Becomes true once any idle magazine page is the last one and stays true; onDestroy reports
     * it as success.
     */
    internal var reachedLastPage: Boolean = false
    /**
     * Starts at 1 for the opening page and grows on each completed flip.
     */
    internal var flipCount = 1

    /**
     * Ad per page index. It is written on the main thread when an ad page is inserted and read on
     * the computation thread when pages are tracked, so every access locks the array.
     */
    private val adsByPage = SparseArray<Ad>()

    /**
     * Called by the ad manager with an ad to present; ignored once the activity is finishing.
     */
    private var adCallback: (FLAdManager.AdHolder) -> Any = { holder ->
        if (!isFinishing) {
            AdPresenter.show(this@DetailActivity, holder)
        }
    }

    final override fun getCurrentViewPartId(): String {
        return "item"
    }

    /**
     * The activity always covers exactly one item, which may be null.
     */
    final override fun getItemList(): List<FeedItem?> {
        return Collections.singletonList(currentItem)
    }

    /**
     * Bookmarks use the article URL and fall back to the parent's string when any step of that
     * chain is null.
     */
    final override fun getBookmarkString(): String? {
        if (currentItem != null && currentItem!!.article != null && currentItem!!.article.url != null) {
            return currentItem!!.article.url
        }
        return super.getBookmarkString()
    }

    /**
     * Order matters here: the metering flags and the current item are set before a view is chosen,
     * and the view exists before the flipper, ad tracking and target actions are set up.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Nothing is set up when super.onCreate has already called finish.
        if (isFinishing) {
            return
        }
        val extras = intent.extras
        // With no section, an intent holding at most one extra names nothing to show, so the
        // activity closes.
        if (section == null && (extras == null || extras.size() <= 1)) {
            Log.main.debug("exiting, no section present")
            finish()
            return
        }

        isDetailActivity = true
        enableBottomSheet()

        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing)
        swipeThresholdTop = AndroidUtil.dpToPx(this, 14f)
        swipeThresholdBottom = AndroidUtil.dpToPx(this, 120f)

        // Bundle.getInt gives 0 when the extra is absent.
        pagesSinceLastAd = extras!!.getInt("pages_since_last_ad")

        val openedFromWidget = extras.getBoolean("extra_opened_from_widget", false)

        // Widget opens never share the usage launch.
        shouldShareUsageLaunch = shouldShareUsageLaunch && !openedFromWidget

        if (service != null) {
            // Example: if the service meters and its content service equals the section's service
            // id, both flags become true. With a different content service, meteringEnabled is
            // false, and meteringActive is true only in a partner edition for a metered service.
            val sameService = service!!.contentService != null && service!!.contentService == section!!.getServiceId()
            meteringEnabled = service!!.meteringEnabled && sameService
            meteringActive = if (service!!.meteringEnabled) {
                if (!sameService) {
                    if (!FlipboardManager.getInstanceStatic()!!.isPartnerEdition()) {
                        false
                    } else FlipboardManager.isMeteredService(service!!.contentService)
                } else {
                    true
                }
            } else {
                false
            }
        }

        // The saved state wins over the intent, so a recreated activity reopens the item it last
        // showed.
        val itemId: String?
        if (bundle != null && bundle.containsKey(DetailActivity.EXTRA_CURRENT_ITEM)) {
            itemId = bundle.getString(DetailActivity.EXTRA_CURRENT_ITEM)
        } else {
            itemId = extras.getString(DetailActivity.EXTRA_CURRENT_ITEM)
        }
        currentItemID = itemId
        if (section != null) {
            // The item is looked up in the loaded section and then resolved through ItemUtil.
            currentItem = section!!.findItemById(itemId)
            currentItem = ItemUtil.resolveItem(currentItem)
            // If the section no longer holds the item after recreation, it is rebuilt from the
            // JSON written in onSaveInstanceState and put back into the section so later lookups
            // find it.
            if (currentItem == null && bundle != null) {
                val jsonItem = bundle.getString("state_item_json")
                if (jsonItem != null) {
                    currentItem = JsonSerializer.fromJson(jsonItem, FeedItem::class.java)
                    if (section != null && currentItem != null) {
                        section!!.addItems(Collections.singletonList(currentItem))
                    }
                }
            }
            if (!shouldShareUsageLaunch) {
                if (openedFromWidget) {
                    UsageHelper.logWidgetItemOpened(intent, section!!.tocSection.remoteid, itemId, currentItem)
                }
                section!!.loadItems()
            }
        }

        navFrom = extras.getString("flipboard_nav_from")

        val item: FeedItem
        if (currentItem == null) {
            // Without a found item, a synthetic item carrying only the id, plus the referring ad
            // when extra_referring_ad_id is positive, is built so read marking and the enter event
            // still receive an item.
            item = FeedItem("synthetic-client-unknown-item-type")
            item.id = itemId
            val referringAdId = extras.getInt("extra_referring_ad_id")
            if (referringAdId > 0) {
                val ad = Ad()
                ad.ad_id = referringAdId
                ad.ad_type = extras.getString("extra_referring_ad_type")
                item.adHolder = FLAdManager.AdHolder(ad)
            }
        } else {
            item = currentItem!!
        }

        val currentSection = section

        if (item != null && item.canRead && !item.isRead) {
            FlipboardManager.getInstanceStatic()!!.markItemRead(currentSection, item)
            FlipboardManager.getInstanceStatic()!!.markItemRead(currentSection, null)
        }

        logItemEnter(item, section, navFrom)

        // The item is null until its section has loaded; it then opens in full, as an item of no metered service does.
        val accessType = service?.let { MeteringHelper.getAccessType(this, it) } ?: MeteringHelper.AccessType.FULL
        // Ends as the launch page, or null when nothing fits; every branch below assigns it
        // exactly once.
        val c: PageView?
        if (meteringActive && accessType == MeteringHelper.AccessType.NONE) {
            // The roadblock replaces the item; its subscribe and sign-in buttons go through
            // launchServiceLogin.
            val roadBlock = View.inflate(this, R.layout.nyt_roadblock, null) as RoadBlock
            val serviceid = service!!.contentService
            roadBlock.setService(serviceid)
            roadBlock.setLogoClickListener(View.OnClickListener { onLogoClick() })
            roadBlock.setSubscribeClickListener(View.OnClickListener { launchServiceLogin(roadBlock, serviceid, true) })
            roadBlock.setSignInClickListener(View.OnClickListener { launchServiceLogin(roadBlock, serviceid, false) })
            c = PageViewWrapper(roadBlock)
            singleView = true
        } else {
            // A fresh section fetch means the item may not be loaded yet.
            if (extras.getBoolean("section_fetch_new", false)) {
                waitingForSection = true
            }

            launchedBySstream = extras.getBoolean("extra_launched_by_sstream", false)
            if (launchedBySstream) {
                flipboardButtonTitle = extras.getString("extra_flipboard_button_title")

                val originSectionId = intent.getStringExtra("extra_origin_section_id")
                if (originSectionId != null) {
                    originSection = flipboardManager.getUser().findSectionById(originSectionId)
                    if (originSection == null) {
                        originSection = Section(originSectionId, null, null, null, null, false)
                        flipboardManager.getUser().addSection(originSection!!)
                    }
                } else {
                    originSection = section
                }
            }
            // Extras take precedence over the item: an image or URL extra is shown alone through
            // createViewFromExtras.
            if (extras.containsKey("detail_image_url")) {
                c = createViewFromExtras(extras)
                singleView = true
            } else if (extras.containsKey("detail_open_url")) {
                c = createViewFromExtras(extras)
                singleView = true
            } else if (service == null && waitingForSection) {
                if (section != null) {
                    section!!.addObserver(SectionLoadObserver(this))
                    SectionFetcher.fetch(section, false)
                    sectionView = NoContentSectionView(this, section, navFrom.orEmpty())
                    sectionView!!.showLoading()
                    c = PageViewWrapper(sectionView)
                    singleView = true
                } else {
                    // Without a section there is nothing to wait for, so waiting is cleared and
                    // the check below closes the activity.
                    CrashReporter.report(IllegalStateException("Section null from sstream"), null)
                    waitingForSection = false
                    c = null
                }
            } else if (currentItem != null) {
                // createViewForItem sets isFlipmag, so it must run before singleView is computed;
                // only a magazine view goes into the flipper. It returns null, after finishing,
                // for an RSS item with no template.
                c = createViewForItem(currentItem)
                MeteringHelper.onItemOpened(this, currentItem!!)
                singleView = !isFlipmag
            } else {
                c = null
            }
        }
        // Closes when no view was built and nothing is pending; widget opens use
        // finishAndToFlipboard instead of finish.
        if (c == null && !waitingForSection) {
            Log.main.debug("exiting, can't find a fitting detailview")
            CrashReporter.report(IllegalStateException("can't find a fitting detailview"), "section is $section, item id is $currentItemID, extras: $extras")
            if (openedFromWidget) {
                finishAndToFlipboard()
            } else {
                finish()
            }
            return
        }

        if (!singleView) {
            val direction = FlipDirectionHelper.getDirection()
            // Configured like DetailFlipView: default cancel distance, no overlays and four
            // textures.
            flipper = object : FlipView(this, direction) {

                override fun getCancelDistance(): Int {
                    return defaultCancelDistance
                }

                override fun hideOverlays() {
                }

                override fun hasOverlays(): Boolean {
                    return false
                }

                override fun getDesiredNumberOfTextures(): Int {
                    return 4
                }
            }

            flipper!!.setShouldHaveFlipToRefresh(false)
            // Only this flipper's events are used: FLIP_WILL_COMPLETE increments flipCount, which
            // logItemViewed reports later.
            FlipUtil.events()
                    .filter { it.flipView === flipper && (it.type === FlipUtil.Message.FLIP_WILL_COMPLETE || it.type === FlipUtil.Message.FLIP_FINISHED) }
                    .compose(ContextUtil.bind(this))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { message ->
                        if (message.type === FlipUtil.Message.FLIP_WILL_COMPLETE) {
                            flipCount++
                        } else if (message.type === FlipUtil.Message.FLIP_FINISHED) {
                            log.debug("Number of pages: %d, current index: %d", flipper!!.numberOfPages, flipper!!.currentViewIndex)
                        }
                    }
                    .subscribe()
            flipper!!.addPage(-1, c)
            setViewAnimatorWithTransform(flipper!!)
            if (FlipboardManager.getInstanceStatic()!!.isPartnerEdition()) {
                // we're assuming here, that this is the first time the detailView is created
                // so the views are all FlipmagDetailView
                val flipmag = flipper!!.currentView.child as FlipmagDetailView
                val client = FlipboardManager.getInstanceStatic()!!.getFlapClient()
                val currentItem = currentItem
                val pageLoadObservable = flipmag.pageLoadObservable

                val moreStoriesSectionLink = currentItem!!.moreStoriesSectionLink

                // Emits the related-stories item from moreStoriesSectionLink once for each
                // emission of the magazine's page-load observable, so the related page is built
                // after the pages load. With no link, nothing is emitted.
                val relatedItemLoadObservable: Observable<FeedItem>
                if (moreStoriesSectionLink == null) {
                    relatedItemLoadObservable = Observable.empty()
                } else {
                    val originalObservable = client.getApi().getRelatedStories(moreStoriesSectionLink.remoteid)
                    relatedItemLoadObservable = RxUtil.wrap(originalObservable)
                            .flatMap { responseBody -> Observable.just(JsonSerializer.fromJson(responseBody.string(), FeedItem::class.java)) }
                            .filter { relatedStoriesItem -> relatedStoriesItem != null }
                            .flatMap { relatedStoriesItem -> pageLoadObservable.map { relatedStoriesItem } }
                }

                // RelatedStoriesAction runs on the main thread because it adds a page to the
                // flipper.
                relatedItemLoadObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(RelatedStoriesAction(this))
                        .compose(ContextUtil.bind(this))
                        .subscribe(DefaultObserver())
            }
            // currentView keeps the first page even though the flipper is the content view.
            setContentView(flipper)
            currentView = c
        } else {
            currentView = c
            if (c != null) {
                setContentView(c.view)
            }
        }

        // Ads are handled only for a service item shown in a flipper. The first call uses
        // isNewPage true, which creates the FLAdManager and loads ads for the starting index off
        // the main thread.
        if (service != null && flipper != null) {
            val index = flipper!!.currentViewIndex
            Observable.just<Any>(null).compose(ContextUtil.bind(this)).observeOn(rx.schedulers.Schedulers.computation()).doOnNext { updateAds(index, true) }.subscribe()

            // On the computation thread, FLIPS_IDLE tracks the visible magazine page with the ad
            // manager and refreshes pagesSinceLastAd. Only FLIPS_IDLE events then move to the main
            // thread, where tryInsertAdPage may add an ad page.
            FlipUtil.events()
                    .filter { it.flipView === flipper && (it.type === FlipUtil.Message.FLIPS_IDLE || it.type === FlipUtil.Message.FLIP_WILL_COMPLETE) }
                    .compose(ContextUtil.bind(this))
                    .observeOn(rx.schedulers.Schedulers.computation())
                    .map { message ->
                        if (message.view != null) {
                            val impactedView = message.view.child
                            if (impactedView is FlipmagDetailView) {
                                val detailView = impactedView
                                if (adManager == null) {
                                    // if we had service initially, but the adManager is still nil,
                                    // something went wrong in onCreate().
                                    // Pick it up on next run
                                    updateAds(index, false)
                                }
                                if (message.type === FlipUtil.Message.FLIPS_IDLE) {
                                    val page = detailView.currentPage
                                    // Example: in a 6-page magazine, idling on page 5 sets the
                                    // flag, and it stays set after flipping back.
                                    reachedLastPage = reachedLastPage || page == detailView.pageCount - 1
                                    if (adManager != null) {
                                        val adHolder = synchronized(adsByPage) { adsByPage.get(page) }
                                        adManager!!.trackPage(page, adHolder, 0, ItemUtil.getAdTargeting(currentItem))
                                        pagesSinceLastAd = adManager!!.pagesSinceLastAd
                                    }
                                }
                            }
                        }
                        message
                    }
                    .filter { message -> message.type === FlipUtil.Message.FLIPS_IDLE }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { tryInsertAdPage() }
                    .subscribe()
        }
        PerformanceTracker.stop()

        StatsUtil.trackScreen(this, "detail")

        // The target action runs in a posted task after onCreate returns, and only when an item
        // was found.
        val targetAction = extras.getString("extra_target_action")
        if ("extra_target_comment" == targetAction) {
            handler.post {
                currentItem?.let { SocialActions.openComments(it, section, this@DetailActivity, navFrom.orEmpty(), false) }
            }

        } else if ("extra_target_flip" == targetAction) {
            handler.post { currentItem?.let { SocialActions.flip(this@DetailActivity, getFlipAnchorView(), section, it, navFrom.orEmpty(), null) } }
        }
    }

    /**
     * Runs on the main thread after a flip settles. An asset ad for the current page is downloaded
     * first and inserted when the download completes; a full-bleed MRAID ad is inserted at once.
     * When there is no ad, a pending video ad may be placed on the next page.
     */
    internal fun tryInsertAdPage() {
        ShareHelper.assertOnUiThread("tryInsertAdPage")
        // No page is inserted while a flip is still running.
        if (flipper!!.runningFlips != 0) {
            return
        }
        val currentChild = flipper!!.currentView.child
        if (currentChild is FlipmagDetailView) {
            val impactedView = currentChild
            val currentPage = impactedView.currentPage
            val adHolder = adManager!!.getAdForPage(currentPage, null, ItemUtil.getAdTargeting(currentItem))
            if (adHolder != null) {
                // The ad carries its own page index, which also becomes its adsByPage key.
                val targetPosition = adHolder.ad.page
                if (adHolder.asset != null) {
                    val pageCount = impactedView.pageCount
                    // Once related pages exist, an ad at or past the page count is skipped.
                    // Example: with 8 pages including the related page, an ad for page 8 is
                    // skipped and one for page 7 proceeds.
                    if (!relatedPagesAdded || targetPosition < pageCount) {
                        val imageURL = adHolder.asset.url
                        // A null download result becomes an error, which cancels the ad for that
                        // page. Without a URL, the observable completes at once and the ad is
                        // inserted directly.
                        val downloadVideoAd: Observable<Pair<ByteArray, String>> =
                                if (imageURL != null) HttpDownloader.observeBytes(imageURL).observeOn(AndroidSchedulers.mainThread()).compose(ContextUtil.bind(this)).doOnNext { result -> if (result == null) throw RuntimeException("unsuccessful download of ad") }
                                else Observable.just<Pair<ByteArray, String>>(null)

                        downloadVideoAd.subscribe(object : ObserverAdapter<Pair<ByteArray, String>>() {
                            override fun onCompleted() {
                                // The page is recorded before insertion, so the idle handler's
                                // trackPage finds the ad.
                                synchronized(adsByPage) { adsByPage.put(targetPosition, adHolder.ad) }
                                val videoAdView = View.inflate(this@DetailActivity, R.layout.item_ad, null) as AdItemView
                                videoAdView.bind(section, adHolder)
                                videoAdView.setVideoInfo(adHolder.ad)
                                videoAdView.bindItem(section, currentItem)

                                impactedView.addAdPage(targetPosition, videoAdView)
                            }

                            override fun onError(e: Throwable) {
                                FLAdManager.log.error(e)
                                adManager!!.cancelAd(targetPosition, true)
                            }
                        })
                    }
                } else if (adHolder.ad.item != null && adHolder.ad.item.isMraidAdxFullBleed) {
                    // Full-bleed MRAID ads already have a view and need no download.
                    synchronized(adsByPage) { adsByPage.put(targetPosition, adHolder.ad) }
                    impactedView.addAdPage(targetPosition, adHolder.view)
                }
            } else {
                // A pending video ad goes to the later of (last ad page plus
                // min_pages_before_shown) and (current page plus 1). It is inserted only if that
                // is the next page and the page exists. Example: last ad on page 2, spacing 3,
                // current page 4, 8 pages: max(5, 5) = 5, so it is inserted. From page 2: max(5,
                // 3) = 5 exceeds 3, so nothing happens.
                val videoAd = adManager!!.pendingVideoAd
                if (videoAd != null) {
                    // SparseArray keeps its keys ascending, so keyAt(size - 1) is the highest page
                    // with an ad; the value is 0 when there are none.
                    var videoAdPage = if (adsByPage.size() > 0) adsByPage.keyAt(adsByPage.size() - 1) else 0
                    videoAdPage = Math.max(videoAdPage + videoAd.min_pages_before_shown, impactedView.currentPage + 1)
                    if (videoAdPage < impactedView.pageCount && videoAdPage <= impactedView.currentPage + 1 && videoAd.item != null
                            && videoAd.item.isVideoAd) {
                        // if we're in range, and a video ad is available, add it
                        synchronized(adsByPage) { adsByPage.put(videoAdPage, videoAd) }
                        val videoAdView = LayoutInflater.from(this).inflate(R.layout.item_video_ad, impactedView, false) as VideoAdItemView
                        videoAdView.bindItem(section, videoAd.item)
                        impactedView.addAdPage(videoAdPage, videoAdView)
                        // Clearing the pending ad keeps it from being placed twice.
                        adManager!!.pendingVideoAd = null
                    }
                }
            }
        }
    }

    /**
     * Keys are checked in the order image, HTML, URL, and the first present wins. With none of
     * them, a wrapper around a null view is returned.
     */
    private fun createViewFromExtras(b: Bundle): PageView {
        val view: View?
        if (b.containsKey("detail_image_url")) {
            // Activity gestures are off while the image is shown; a single tap closes it with a
            // fade.
            gesturesEnabled = false
            detailImageUrl = b.getString("detail_image_url")
            val imageDetailView = ImageDetailView(this, detailImageUrl)
            view = imageDetailView
            imageDetailView.setOnSingleTapListener(object : ImageViewTouch.OnImageViewTouchSingleTapListener {
                override fun onSingleTapConfirmed() {
                    finish()
                }
            })
            fadeOutOnFinish = true
        } else if (b.containsKey("flipmag_show_html")) {
            webDetailView = WebDetailView(this, true)
            val body = b.getString("flipmag_show_html")
            // The HTML string is loaded directly as text/html in UTF-8.
            webDetailView!!.webView.loadData(body, "text/html", "utf-8")
            view = webDetailView
        } else if (b.containsKey("detail_open_url")) {
            // Pages opened from an ad (extra_referring_ad_id present) get finish-on-load disabled.
            val allowFinishOnLoad = !b.containsKey("extra_referring_ad_id")
            webDetailView = WebDetailView(this, allowFinishOnLoad)
            val url = b.getString("detail_open_url")
            // use_wide_viewport defaults to true and sets both the wide viewport and overview
            // mode.
            val wideViewPort = b.getBoolean("use_wide_viewport", true)
            webDetailView!!.webView.settings.setUseWideViewPort(wideViewPort)
            webDetailView!!.webView.settings.setLoadWithOverviewMode(wideViewPort)

            webDetailView!!.loadUrl(url)
            view = webDetailView
        } else {
            view = null
        }
        return PageViewWrapper(view)
    }

    /**
     * The id is saved only when a flipper exists. The item JSON is saved whenever an item exists,
     * and onCreate falls back to it when the section no longer has the item.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        if (flipper != null && currentItem != null && currentItem!!.id != null) {
            bundle.putString(DetailActivity.EXTRA_CURRENT_ITEM, currentItem!!.id)
        }
        if (currentItem != null) {
            bundle.putString("state_item_json", JsonSerializer.toJson(currentItem))
        }
    }

    /**
     * Create a view appropriate for the given [FeedItem].
     *
     * @param item the item to create a view for
     * @return a view that can show the given item
     */
    internal fun createViewForItem(item: FeedItem?): PageView? {
        if (item == null) {
            return null
        }

        // Cases are tried in order: magazine (sourceMagazineURL present and access other than
        // NONE), image, video, AMP, RSS, then a plain web page. Branches set isFlipmag,
        // gesturesEnabled, fadeOutOnFinish or webDetailView, which other methods read later.
        val c: PageView?
        val accessType = MeteringHelper.getAccessType(this@DetailActivity,
                item)
        if (item.sourceMagazineURL != null && accessType !== MeteringHelper.AccessType.NONE) {
            // The section meta's partnerId is passed to the magazine view, or null when there is
            // no section.
            val mobileSiteAuthority = if (section != null) section!!.getMeta().partnerId else null
            c = FlipmagDetailView(this, item, mobileSiteAuthority)
            isFlipmag = true
        } else if (item.isImage) {
            gesturesEnabled = false
            val imageDetailView = ImageDetailView(this, section, item)
            imageDetailView.setOnSingleTapListener(object : ImageViewTouch.OnImageViewTouchSingleTapListener {
                override fun onSingleTapConfirmed() {
                    finish()
                }
            })
            c = PageViewWrapper(imageDetailView)
            fadeOutOnFinish = true
        } else if (item.isVideo) {
            val videoView = View.inflate(this, R.layout.detail_item_video, null) as VideoDetailView
            videoView.setItem(item)
            c = PageViewWrapper(videoView)
        } else if (item.isAMP) {
            webDetailView = WebDetailView(this, item)
            c = PageViewWrapper(webDetailView)
        } else if (item.rssText != null && item.rssBaseURL != null) {
            // override_rss_html in prefs takes precedence over the configured feed template URL.
            val feedTemplatePath = prefs.getString("override_rss_html", ConfigProvider.get().FeedTemplateHTMLURLString)
            if (feedTemplatePath != null) {
                val legacyDetailView = DetailItemView(this, item)
                c = PageViewWrapper(legacyDetailView)
            } else {
                // With no template, the source URL is opened by an external handler if one exists,
                // otherwise in a detail view. This activity then finishes and returns null.
                val openURLIntent = Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL))
                if (AndroidUtil.canHandleIntent(this, openURLIntent)) {
                    startActivity(openURLIntent)
                } else {
                    ShareHelper.openDetailView(this@DetailActivity, item.sourceURL, item.sectionID)
                }
                finish()
                return null
            }
        } else {
            webDetailView = WebDetailView(this, item)
            c = PageViewWrapper(webDetailView)
        }
        if (openedFromBriefing && webDetailView != null) {
            val closeThreshold = 5
            // leave after repeated over-scrolling at the top or bottom of the page
            webDetailView!!.getWebView().overScrollListener = object : FLWebView.OnOverScrollListener {

                // Counts clamped over-scroll events in a row; any unclamped event resets it.
                // Example: five clamped events at scrollY 0 close with the downward slide, while
                // four followed by one unclamped event start over.
                private var clampedCount: Int = 0

                override fun onOverScroll(scrollY: Int, clamped: Boolean) {
                    if (clamped) {
                        ++clampedCount
                        if (clampedCount >= closeThreshold) {
                            finishWithTransition(scrollY == 0)
                        }
                    } else {
                        clampedCount = 0
                    }
                }
            }
        }

        return c
    }

    /**
     * animateTop true means leaving from the top of the content, so the page slides out to the
     * bottom; false slides it out to the top.
     */
    private fun finishWithTransition(animateTop: Boolean) {
        finish()
        if (animateTop) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom)
        } else {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_top)
        }
    }

    /**
     * Returns null when there is no flipper or its index is past the page count.
     */
    private fun getCurrentPageView(): View? {
        if (flipper != null && flipper!!.currentViewIndex < flipper!!.numberOfPages) {
            return flipper!!.getViewAt(flipper!!.currentViewIndex)
        }
        return null
    }

    /**
     * Subscribing first tries the service's subscribe web link through FlipboardUrlHandler. If
     * nothing handled it, or when signing in, ServiceLoginActivity opens and this activity
     * finishes. The metering view's exit path is recorded only on that fallback.
     */
    internal fun launchServiceLogin(meteringView: MeteringView, serviceid: String, subscribe: Boolean) {
        var launched = false
        val navSource = meteringView.viewType.toString()
        if (subscribe) {
            val configService = FlipboardManager.getInstanceStatic()!!.getConfigService(serviceid)
            if (configService != null && !TextUtils.isEmpty(configService.subscribeWebLink)) {
                val subscribeUrl = Uri.parse(configService.subscribeWebLink)
                launched = FlipboardUrlHandler.handleUrl(this, subscribeUrl, navSource, null)
            }
        }
        if (!launched) {
            val login = Intent(this, ServiceLoginActivity::class.java)
            login.putExtra("service", serviceid)
            login.putExtra("extra_nav_from", navSource)
            if (subscribe) {
                login.putExtra("subscribe", true)
                meteringView.setExitPath(MeteringHelper.ExitPath.subscribe)
            } else {
                meteringView.setExitPath(MeteringHelper.ExitPath.signIn)
            }
            login.putExtra("extra_usage_login_opened_from", navSource)
            startActivity(login)
            finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        refreshLayout()
    }

    /**
     * Cancels pending ads, reports how the item was viewed, and blanks the web view.
     */
    public override fun onDestroy() {
        super.onDestroy()
        if (adManager != null) {
            adManager!!.cancelAd(-1, false)
        }
        var currentView: View? = null
        if (flipper != null && flipper!!.currentViewIndex < flipper!!.numberOfPages) {
            currentView = flipper!!.getViewAt(flipper!!.currentViewIndex)
        }

        val currentItem = this.currentItem
        if (currentItem != null) {
            // A page count is reported only for a magazine view; 0 leaves it out of the event.
            val pageCount = if (currentView is FlipmagDetailView) currentView.pageCount else 0
            var timeSpent = this.timeSpent
            // Values above 12 hours (12 * 60 * 60 * 1000 = 43,200,000 ms) or below zero are
            // reported as errors and sent as 0, which logItemViewed omits.
            if (timeSpent > 12 * 60 * 60 * 1000 || timeSpent < 0) {
                CrashReporter.report(IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"), "time_spent=${timeSpent}")
                timeSpent = 0
            }
            logItemViewed(currentItem, section, reachedLastPage, flipCount, pageCount, timeSpent, navFrom)
            // The counters and resume time are reset after reporting.
            reachedLastPage = false
            flipCount = 1
            this.timeSpent = 0
            resumedAt = SystemClock.elapsedRealtime()
        }

        if (webDetailView != null && webDetailView!!.getWebView() != null) {
            // Replaces the loaded page with a blank one.
            webDetailView!!.getWebView().loadUrl("about:blank")
        }
    }

    /**
     * Posts a SectionEvent with the session duration, plus the time since sessionStartTime when
     * that is set. It then returns pages_since_last_ad under result code RESULT_FIRST_USER + 2.
     */
    override fun finish() {
        val intent = Intent()
        if (section != null) {
            var elapsedTime = sessionDuration
            if (sessionStartTime > 0) {
                elapsedTime += System.currentTimeMillis() - sessionStartTime
            }
            SectionUsageTracker.listeners.post(SectionEvent(section!!.tocSection.remoteid, elapsedTime))
        }
        intent.putExtra("pages_since_last_ad", pagesSinceLastAd)
        setResult(Activity.RESULT_FIRST_USER + 2, intent)
        super.finish()
        // overridePendingTransition takes effect only when called right after finish, so the fade
        // follows super.finish().
        if (fadeOutOnFinish) {
            overridePendingTransition(0, R.anim.fade_out)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Pinch-to-close applies only on large screens with a flipper.
        if (FlipboardManager.getInstanceStatic()!!.isLargeScreen() && !singleView) {
            // The maximum restarts at each ACTION_DOWN.
            maxPointerCount = if (event.action == MotionEvent.ACTION_DOWN) event.pointerCount else Math.max(event.pointerCount, maxPointerCount)
            val action = event.action

            if (event.pointerCount == 2) {
                val deltaX = Math.abs(event.getX(0) - event.getX(1))
                val deltaY = Math.abs(event.getY(0) - event.getY(1))
                // Euclidean distance between the two fingers.
                val dis = Math.sqrt(Math.pow(deltaX.toDouble(), 2.0) + Math.pow(deltaY.toDouble(), 2.0))
                val viewGroup = getContentContainer() as ViewGroup?
                if (viewGroup == null || viewGroup.childCount == 0) {
                    return false
                }
                val c = viewGroup.getChildAt(0)

                // Example: a pinch started at 400 px with fingers now 300 px apart scales the
                // content to 0.75. Spreading wider than 400 px keeps it at 1.
                if (pinchStartDistance > 0) {
                    val scale = Math.min(1f, (dis / pinchStartDistance).toFloat())
                    c.scaleX = scale
                    c.scaleY = scale
                }
                if (action == MotionEvent.ACTION_DOWN || action == 261) {
                    pinchStartDistance = dis
                }

                // Closes only when dis * 1.1 <= start distance and no more than two fingers were
                // ever down. Example: start 400, end 300 gives 330 <= 400, so it closes; end 370
                // gives 407 > 400, so the start resets to 0.
                if (action == MotionEvent.ACTION_UP || action and 6 == 6) {
                    // pinch in gesture!
                    if (pinchStartDistance > 0 && dis * 1.1 <= pinchStartDistance && maxPointerCount == 2) {
                        // A shared usage launch fades out; otherwise finishAndToFlipboard is used.
                        if (shouldShareUsageLaunch) {
                            fadeOutOnFinish = true
                            finish()
                        } else {
                            finishAndToFlipboard()
                        }
                        return true
                    } else {
                        pinchStartDistance = 0.0
                    }

                }
            }
        } else if (webDetailView != null) {
            // only while the web view isn't scrolled horizontally
            gesturesEnabled = webDetailView!!.getWebView() == null || webDetailView!!.getWebView().scrollX == 0 || event.pointerCount > 1
        }
        // Briefing swipe-to-close for magazines: a downward drag beyond swipeThresholdTop on the
        // first page, or an upward drag beyond swipeThresholdBottom on the last page, finishes
        // with the matching slide.
        if (openedFromBriefing && isFlipmag && currentView is FlipmagDetailView) {
            val flipmag = currentView as FlipmagDetailView
            if (event.action == MotionEvent.ACTION_DOWN) {
                touchStartY = event.y
            } else if (flipmag.currentPage == 0 && event.y - touchStartY > swipeThresholdTop) {
                finishWithTransition(true)
            } else if (flipmag.currentPage == flipmag.pageCount - 1 && touchStartY - event.y > swipeThresholdBottom) {
                finishWithTransition(false)
            }
        }

        // An IllegalArgumentException thrown during dispatch is logged, and the event is reported
        // as unhandled.
        try {
            return super.dispatchTouchEvent(event)
        } catch (exc: IllegalArgumentException) {
            Log.main.error(exc)
        }

        return false
    }

    /**
     * Trackball events are consumed and ignored here and in onTrackballEvent.
     */
    override fun dispatchTrackballEvent(event: MotionEvent): Boolean {
        return true
    }

    override fun startActivity(intent: Intent) {
        if (intent.action != null && intent.action == Intent.ACTION_VIEW && intent.categories != null && intent.categories.contains(Intent.CATEGORY_BROWSABLE) && intent.dataString?.contains("flipmag://") == true) {
            return
        }
        super.startActivity(intent)
    }

    public override fun onTrackballEvent(event: MotionEvent): Boolean {
        return true
    }

    /**
     * Non-magazine content uses SCREEN_ORIENTATION_USER; magazine content defers to the parent
     * except on the device checked below.
     */
    public final override fun applyOrientation() {
        if (isFlipmag) {
            // Kindle Fire HD (kftt) is locked to portrait for magazines
            if (Build.MANUFACTURER.toLowerCase().contains("amazon") && Build.MODEL.toLowerCase() == "kftt") {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                super.applyOrientation()
            }
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }

    fun onCloseCornerPressed(button: View) {
        finishAndToFlipboard()
    }

    /**
     * Ignored while the app is busy or a dialog is showing. The view's tag must be a FeedItem:
     * images open another detail activity with request code 101, and videos start playback. Both
     * paths need a non-null section.
     */
    fun onDetailImageClicked(view: View) {
        if (FlipboardManager.getInstanceStatic()!!.isBusy()) {
            return
        }
        val dfm = FlipboardManager.getInstanceStatic()!!.dialogState
        if (dfm != null && dfm.isShowing) {
            return
        }
        if (view.tag is FeedItem) {
            val item = view.tag as FeedItem
            if (item.isImage) {
                val intent = IntentLauncher.createDetailIntent(this, item.id, section!!.tocSection.remoteid, true, "detail")
                startActivityForResult(intent, 101)
            } else if (item.isVideo) {
                VideoLauncher.playFeedItemVideo(this, section!!.tocSection.remoteid, null,
                        item, null, "detail", false)
            }
        }
    }

    /**
     * Adds this visible period to timeSpent. A metered roadblock on the current flipper page
     * closes the activity when it pauses.
     */
    override fun onPause() {
        super.onPause()
        timeSpent += SystemClock.elapsedRealtime() - resumedAt
        if (flipper != null && flipper!!.numberOfPages > 0) {
            if ((meteringEnabled || meteringActive) && flipper!!.getViewAt(flipper!!.currentViewIndex) is RoadBlock) {
                finish()
            }
        }
    }

    /**
     * Restarts the visible-time clock and refreshes ads for the current page off the main thread,
     * without replacing an existing ad manager.
     */
    override fun onResume() {
        super.onResume()
        resumedAt = SystemClock.elapsedRealtime()
        val currentIndex = if (flipper != null) flipper!!.currentViewIndex else 0
        Observable.just<Any>(null).compose(ContextUtil.bind(this)).observeOn(rx.schedulers.Schedulers.computation()).doOnNext { updateAds(currentIndex, false) }.subscribe()
    }

    /**
     * Back first steps through the web view's history, then removes the top fragment named in the
     * back stack, and only then performs the default action.
     */
    override fun onBackPressed() {
        if (singleView && currentView != null && currentView!!.view is WebDetailView) {
            if ((currentView!!.view as WebDetailView).goBack()) {
                return
            }
        } else if (getCurrentPageView() is WebDetailView) {
            if ((getCurrentPageView() as WebDetailView).goBack()) {
                return
            }
        }

        if (supportFragmentManager.backStackEntryCount > 0) {
            // handle pop backstack

            val backEntry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
            // The fragment is found by using the back-stack entry's name as its tag; if none is
            // found, the default back action runs.
            val last = supportFragmentManager.findFragmentByTag(backEntry.name)
            if (last != null) {
                supportFragmentManager.beginTransaction().remove(last).commit()
                supportFragmentManager.popBackStack()
                return
            }
        }
        super.onBackPressed()
    }

    /**
     * Runs on the computation thread. With isNewPage, an existing manager is cancelled and
     * replaced; otherwise a manager is created only when none exists, re-checked under adLock so
     * concurrent calls create one. loadAds runs only after a creation, and the current magazine
     * page is then tracked.
     */
    private fun updateAds(index: Int, isNewPage: Boolean) {
        val currentItem = this.currentItem ?: return
        if (flipper == null) {
            return
        }

        var urlChanged = false
        if (adManager != null) {
            if (isNewPage) {
                synchronized(adLock) {
                    adManager!!.cancelAd(-1, false)
                    adManager = FLAdManager.create(section!!.tocSection.remoteid, currentItem, adListener, adCallback)
                }
                urlChanged = true
            }
        } else {
            synchronized(adLock) {
                if (adManager == null) {
                    adManager = FLAdManager.create(section!!.tocSection.remoteid, currentItem, adListener, adCallback)
                    urlChanged = true
                }
            }
        }
        if (urlChanged) {
            adManager!!.loadAds(index, pagesSinceLastAd, ItemUtil.getAdTargeting(currentItem))
        }

        val impactedView = flipper!!.currentView.child
        if (impactedView is FlipmagDetailView) {
            val page = impactedView.currentPage
            val adHolder = synchronized(adsByPage) { adsByPage.get(page) }
            adManager!!.trackPage(page, adHolder, 0, ItemUtil.getAdTargeting(currentItem))
            pagesSinceLastAd = adManager!!.pagesSinceLastAd
        }
    }

    companion object {

        private val log = Log.getLog("detail-tab")

        /**
         * Key shared by the launch intent and the saved state.
         */
        private val EXTRA_CURRENT_ITEM = "extra_current_item"

        fun onLogoClick() {}

        /**
         * Builds an item-viewed usage event: the method for posts, success 1 when the last page
         * was reached, and always the flip count and nav source. Time spent and page count are
         * added only when positive.
         */
        @JvmStatic
        fun logItemViewed(item: FeedItem?, section: Section?, reachedLastPage: Boolean, flipCount: Int, pageCount: Int, timeSpentInDetail: Long, navFrom: String?) {
            if (item != null) {
                val log = UsageHelper.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item, null)
                if (item.isPost) {
                    log.set(UsageEvent.CommonEventData.method, UsageHelper.getMethod(item))
                }
                if (reachedLastPage) {
                    log.set(UsageEvent.CommonEventData.success, 1)
                }
                log.set(UsageEvent.CommonEventData.flip_count, flipCount)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                if (timeSpentInDetail > 0) {
                    log.set(UsageEvent.CommonEventData.time_spent, timeSpentInDetail)
                }
                if (pageCount > 0) {
                    log.set(UsageEvent.CommonEventData.page_num, pageCount)
                }
                log.submit(true)
            }
        }


        /**
         * Exposed to Java as logItemEntered. Sends an item-enter usage event with the topic tag as
         * target_id, and a view_item analytics event with the id, source, and title and type when
         * present.
         */
        @JvmStatic
        @JvmName("logItemEntered")
        fun logItemEnter(item: FeedItem?, section: Section?, navFrom: String?) {
            if (item != null) {
                val eventBuilder = UsageHelper.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item, null)
                if (item.isPost) {
                    eventBuilder.set(UsageEvent.CommonEventData.method, UsageHelper.getMethod(item))
                }
                val sectionLink = item.topicSectionLink
                val topicId = sectionLink?.topicTag
                eventBuilder.set(UsageEvent.CommonEventData.target_id, topicId)
                eventBuilder.set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit(true)

                val params = Bundle()
                params.putString("item_id", item.id)
                params.putString("source", navFrom)
                if (item.title != null) {
                    params.putString("item_name", item.title)
                }
                if (item.type != null) {
                    params.putString("content_type", item.type)
                }
                FlipboardManager.getInstanceStatic()!!.getAnalytics().logEvent("view_item", params)
            }
        }


        /**
         * Configures and attaches tablet-specific socialbar or toolbar if needed
         */
        @JvmStatic
        fun configureBar(v: View, feedItem: FeedItem?, a: DetailActivity) {

            // The social bar is used when the item has an id and the layout contains one.
            // Otherwise a toolbar in the layout is set up, and a view with neither is left
            // unchanged.
            if (feedItem != null && feedItem.id != null && v.findViewById<View>(R.id.social_bar) != null) {
                val socialBar = v.findViewById<View>(R.id.social_bar) as SocialBarTablet
                socialBar.visibility = View.VISIBLE
                val section = a.section
                val id = feedItem.id
                configureContentData(socialBar, a, feedItem, section, id)
            } else if (v.findViewById<View>(R.id.toolbar) != null) {
                val toolbar = v.findViewById<View>(R.id.toolbar) as FLToolbar
                val menu = toolbar.menu
                // With a service, the menu comes from its primary item, and actions are hidden for
                // briefing opens and outside launches.
                if (a.service != null) {
                    if (a.service != null) {
                        val primaryItem = a.service!!.primaryItem
                        val canShowAggregatedContext = a.intent.getBooleanExtra("opened_from_briefing", false)
                        toolbar.setupMenu(a.section, a.service, primaryItem.canReply, a.service, "detail", !canShowAggregatedContext && !a.launchedFromOutside)
                    }
                    toolbar.refreshMenu()
                } else if (a.detailImageUrl != null) {
                    // For a plain image URL, only a save-image entry is offered; it saves a
                    // synthetic item built from that URL.
                    menu.add(0, FLToolbar.MENU_ITEM_SAVE_IMAGE, 0,
                            R.string.save_image_to_device)
                    toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            if (item.itemId == FLToolbar.MENU_ITEM_SAVE_IMAGE) {
                                val imageItem = FeedItem("synthetic-client-unknown-item-type")
                                imageItem.setImage(Image(null, null, a.detailImageUrl, null, null, null))
                                imageItem.sourceURL = a.detailImageUrl
                                ImageSaver.saveImageWithPermission(a, imageItem, a.section)
                                return true
                            }
                            return false
                        }
                    })
                }

                // The toolbar is transparent unless the usage launch is shared, and the nav source
                // is passed only for outside launches.
                val transparent = !a.shouldShareUsageLaunch
                val navFrom = if (a.launchedFromOutside) a.navFrom else null
                toolbar.configure(true, transparent, navFrom)

                // Setup for launching back to sstream if present
                if (a.launchedBySstream && a.originSection != null) {
                    val originSection = a.originSection!!
                    val navFrom = a.navFrom
                    // flipboardButtonTitle takes precedence over the origin section's title.
                    val backTitle = if (a.flipboardButtonTitle != null) a.flipboardButtonTitle else originSection.getTitle()

                    // Add back button with origin section title text
                    val backButtonLayout = if (toolbar.inverted) R.layout.actionbar_home_button_sstream_inverted else R.layout.actionbar_home_button_sstream
                    // The inverted toolbar gets its matching layout, and the button is inserted at
                    // index 0 with start and vertical-center gravity.
                    val backButton = ContextUtil.getActivity(toolbar).layoutInflater.inflate(backButtonLayout, toolbar, false) as Button
                    backButton.maxLines = 1
                    // Text auto-sizes on one line between 11 and 14 in steps of 1.
                    android.support.v4.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(backButton, 11, 14, 1, 1)

                    backButton.text = backTitle
                    backButton.setPadding(backButton.paddingLeft, 0, backButton.paddingRight, 0)
                    toolbar.addView(backButton, 0, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))

                    // The button and the navigation icon both open originSection.
                    val listener = FLToolbar.SectionClickListener(toolbar, originSection, navFrom)
                    backButton.setOnClickListener(listener)
                    toolbar.setNavigationOnClickListener(listener)

                    // replace the 'up' button with the back button
                    if (toolbar.hasUpButton()) {
                        // The up button is removed, so the back button takes its place.
                        toolbar.removeView(toolbar.upButton)
                        toolbar.upButton = null
                    }
                }
            }
        }

        /**
         * Requires a non-null section and loads its items. When the item belongs to an album in
         * the section, the album becomes the bar's primary item. The bar observes both the related
         * item and the comment item, each obtained through findOriginal.
         */
        private fun configureContentData(socialBar: SocialBarTablet, activity: DetailActivity, feedItem: FeedItem, section: Section?, itemId: String?) {
            var ffeedItem = feedItem
            section!!.loadItems()
            // the album holding this item, if any
            val album = section.items.asSequence()
                    .filter { it.isAlbum }
                    .filter { candidate -> candidate.items?.any { child -> child.id == itemId } ?: false }
                    .firstOrNull()
            val canShowAggregatedContext = activity.intent.getBooleanExtra("opened_from_briefing", false)
            ffeedItem = if (album != null && album.isAlbum) album else ffeedItem
            val currentSection = activity.section
            val showActions = !canShowAggregatedContext && !activity.launchedFromOutside
            socialBar.primaryItem = ffeedItem
            socialBar.relatedItem = ffeedItem.primaryItem.findOriginal()
            socialBar.section = currentSection
            // Items with no social context that are not Google Reader items use the flipboard
            // service config; the rest use the related item's service.
            if (!ffeedItem.hasSocialContext() && !ffeedItem.isGoogleReaderItem) {
                socialBar.serviceConfig = FlipboardManager.getInstanceStatic()!!.getConfigService("flipboard")
            } else {
                socialBar.serviceConfig = FlipboardManager.getInstanceStatic()!!.getConfigService(socialBar.relatedItem.service)
            }
            socialBar.relatedItem.addObserver(socialBar)
            socialBar.commentItem = socialBar.relatedItem.findOriginal()
            socialBar.commentItem.addObserver(socialBar)
            socialBar.bindView(socialBar)
            socialBar.toolbar = socialBar.findViewById<View>(R.id.toolbar) as FLToolbar
            socialBar.toolbar.configure(false, false, null)
            socialBar.toolbar.setupMenu(socialBar.section, socialBar.relatedItem, true, socialBar.primaryItem, "detail", showActions)

            // Setup for launching back to sstream if present
            if (activity.launchedBySstream && activity.originSection != null) {
                val originSection = activity.originSection!!
                val navFrom = activity.navFrom
                val backTitle = if (activity.flipboardButtonTitle != null) activity.flipboardButtonTitle else originSection.getTitle()

                val backButton = socialBar.findViewById<View>(R.id.back_to_flipboard_button) as Button
                backButton.visibility = View.VISIBLE
                if (backTitle != null) {
                    backButton.text = backTitle
                } else {
                    backButton.text = originSection.getTitle()
                }
                backButton.setOnClickListener(FLToolbar.SectionClickListener(socialBar.toolbar, originSection, navFrom))
            }
        }
    }
}
