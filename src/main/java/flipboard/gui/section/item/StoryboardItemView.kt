/*
 * Renders a storyboard feed item as a horizontally paged carousel. bindItem flattens the item's
 * non-muted children into CarouselItem pages, one per page of a multi-page child, and splices in
 * companion ads from the item's flint ad. getTileView then turns each CarouselItem into a view
 * when the carousel asks for it. As the pager moves, onPageScrolled slides and pans a shared
 * background image across the multi-page range, while onPageSelected toggles page activity and
 * logs swipes, taps, ad displays and ad impressions. onActiveChanged opens and closes a visibility
 * session and reports the viewed metric on hiding; bindItem has to run before the carousel builds
 * tiles or reports page changes, because those paths read the lateinit section and carouselItems.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.ads.AdVerification
import flipboard.app.flipping.FlipUtil
import flipboard.res.AppResources
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.findView
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.SectionViewAdapter
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.service.Section
import flipboard.toolbox.Utils
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.filter.BooleanFilter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindTo
import java.util.concurrent.atomic.AtomicInteger
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * Registers itself as the carousel's adapter and page listener in bindItem, so the CarouselView
 * calls back into this class for tiles and page changes.
 */
class StoryboardItemView(context: Context) : FrameLayout(context), SectionItem,
        CarouselView.ViewAdapter<StoryboardItemView.CarouselItem>, ViewPager.OnPageChangeListener, BooleanFilter {
    var feedItem: FeedItem? = null
    /**
     * Stays 0 here; it is the carouselIndex given to the first page of every child and to every
     * ad, so comparing against it identifies a first page.
     */
    private var storyBoardStartIndex = 0
    override fun getItem(): FeedItem? = feedItem

    private lateinit var section: Section
    private lateinit var carouselItems: MutableList<CarouselItem> // The current items (ads and index info) in the Storyboard.
    private val carouselView: CarouselView by findView(AppResources.IdRes.carousel_view)
    private val panningBackgroundImageView: PanningImageView by findView(AppResources.IdRes.panning_background_image)
    /**
     * One object shared by every regular tile built in getTileView; a video tile sets inverted on
     * this same object, so tiles built after it see the flag set too.
     */
    private lateinit var storyBoardViewFlags: SectionViewAdapter.ItemViewFlags
    lateinit var storyBoardClickListener: View.OnClickListener
    /**
     * Pixel offset from the previous onPageScrolled call, used to turn the pager's absolute offset
     * into a per-call pan delta.
     */
    private var lastScrollPosition: Int = 0
    var sectionViewUsageTracker: SectionUsageTracker? = null
    override fun getView(): StoryboardItemView {
        return this
    }

    override fun isFullBleed(): Boolean {
        return false
    }

    fun setViewFlags(itemViewFlags: SectionViewAdapter.ItemViewFlags) {
        storyBoardViewFlags = itemViewFlags
    }

    override fun setClickListener(index: Int, onClickListener: View.OnClickListener) {}

    override fun applyTopPadding(topPadding: Int): Boolean {
        return false
    }

    override fun bindItem(section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)
        this.carouselItems = mutableListOf()
        // Muted children are dropped only when there is no flint ad; if none survive, the first
        // original child is kept, or a bare status item when there are no children, so the
        // carousel always gets at least one page.
        if (item.flintAd == null) {
            val itemList: List<FeedItem> = item.items?.filter { !FlipboardManager.instance.user.isMuted(it) } ?: listOf()
            item.items = if (itemList.isEmpty()) listOf(item.items?.firstOrNull() ?: FeedItem("status")) else itemList
        }
        // Each child becomes one CarouselItem, or one per page when multiPageSpan is positive.
        // With children A (span 0) and B (span 3), carouselItems becomes A/0, B/0, B/1, B/2 with
        // currentItemStart=1 and currentItemEnd=3; a later multi-page child would overwrite both.
        item.items?.forEach { carouselItem ->
            carouselItem.parentGroup = feedItem
            var multiPageSpan = carouselItem.multiPageSpan
            if (multiPageSpan > 0) {
                var index = storyBoardStartIndex
                while (multiPageSpan > 0) {
                    if (index == storyBoardStartIndex) {
                        currentItemStart = carouselItems.size
                    }
                    currentItemEnd = carouselItems.size
                    carouselItems.add(CarouselItem(carouselItem, index++))
                    --multiPageSpan
                }
            } else {
                carouselItems.add(CarouselItem(carouselItem, storyBoardStartIndex))
            }
        }

        // Companion ads are inserted only after all pages are built; specs with a negative index
        // other than -3 are skipped.
        item.flintAd?.companion_ads?.forEach { companionAdSpec ->
            if (companionAdSpec.index < 0 && companionAdSpec.index != -3) {
                return@forEach // Invalid spec
            }

            companionAdSpec.companion_ad?.let { companionAd ->
                val newIndex = when {
                    companionAdSpec.index >= 0 -> {
                        // The ad goes in front of the first page of the nth source item, so count
                        // the carousel items that come before it.
                        val nthItem = item.items?.getOrNull(companionAdSpec.index)
                        // Ads inserted earlier have a null feedItem, so they count as preceding
                        // items. Example: children A and B (3 pages) with index 1 give one
                        // preceding item, so the ad lands at position 1; an index past the last
                        // child appends the ad.
                        val precedingItemCount = if (nthItem == null) carouselItems.size else carouselItems.takeWhile { carouselItem ->
                            carouselItem.feedItem != nthItem
                        }.size
                        precedingItemCount
                    }
                    else -> {
                        // An index of -3 places the ad at the end.
                        carouselItems.size
                    }
                }
                carouselItems.add(newIndex, CarouselItem(companionAd, storyBoardStartIndex))
            }
        }

        carouselView.setItems(carouselItems)
        // The hint switch is read from the last child's customizations only; the hint needs at
        // least two pages and is hidden again below for ad storyboards even if shown here.
        val customizations = item.items?.lastOrNull()?.customizer?.customizations
        val arrowHintDisabled = customizations != null && customizations.storyboardArrowHintDisabled
        if (carouselItems.size > 1 && !arrowHintDisabled) {
            carouselView.showArrowHint()
        }
        carouselView.bind(section, item)

        if (item.flintAd != null) {
            carouselView.hideArrowHint()
        }

        bindVerificationScripts()
    }

    override fun getItemPosition(item: CarouselItem): Int {
        return 0
    }

    /**
     * Chooses a view by page content: muted items get a story-hidden placeholder, multi-page items
     * and images with overlay customizations get a CarouselPageView below the carousel header,
     * other items go through the shared section item factory, and pages without a feedItem become
     * an AdItemView.
     */
    override fun getTileView(storyBoardCarouselItem: CarouselItem, recycledView: View?, container: ViewGroup): View {
        val item = storyBoardCarouselItem.feedItem
        val index = storyBoardCarouselItem.carouselIndex
        val ad = storyBoardCarouselItem.ad
        return when {
            item != null -> {
                when {
                    FlipboardManager.instance.user.isMuted(item) -> {
                        val flaggedItemViewHolder = FlaggedItemView(context, AppResources.LayoutRes.flagged_item)
                        (flaggedItemViewHolder.view.findViewById<View>(AppResources.IdRes.removed_text) as FLTextIntf)
                                .setText(resources.getString(AppResources.StringRes.story_hidden_label_title))
                        flaggedItemViewHolder.view.apply {
                            setOnClickListener(storyBoardClickListener)
                        }
                    }
                    item.isMultiPage -> {
                        // Only the first page of a multi-page item supplies the shared panning
                        // background image.
                        if (index == 0) {
                            panningBackgroundImageView.setImage(item.image)
                        }
                        CarouselPageView(context).apply {
                            val top = carouselView.headerHeight
                            // The page spans from the carousel header to the container's bottom; a
                            // 1200px container with a 200px header gives top 200 and extraHeight
                            // 1000.
                            val extraHeight = container.measuredHeight - top
                            setPageBounds(top, extraHeight)
                            setIndex(index)
                            bind(section, item)
                        }
                    }
                    item.isImage && ViewUtils.isNotEmpty(item.overlayCustomizations) -> {
                        CarouselPageView(context).apply {
                            val top = carouselView.headerHeight
                            val extraHeight = container.measuredHeight - top
                            setPageBounds(top, extraHeight)
                            setIndex(index)
                            bind(section, item)
                        }
                    }
                    else -> {
                        if (item.isVideo) {
                            storyBoardViewFlags.inverted = true
                        }

                        SectionViewAdapter.createItemView(LayoutInflater.from(context), container, section,
                                null, item, false, storyBoardViewFlags, true, false,
                                storyBoardClickListener, {}, false, sectionViewUsageTracker)
                                .apply {
                                    bindItem(section, item)
                                    view.setOnClickListener(storyBoardClickListener) // Make the item clickable.
                                    // Child click areas of the item view are routed to the same
                                    // storyboard listener.
                                    setClickListener(0, View.OnClickListener { storyBoardClickListener.onClick(it) })
                                    applyTopPadding(carouselView.headerHeight)

                                    if (item.isVideo) {
                                        view.setBackgroundColor(Color.BLACK)
                                    }
                                }.view
                    }

                }
            }
            else -> (View.inflate(context, AppResources.LayoutRes.item_ad, null) as AdItemView).apply {
                // The ad asset is picked for this storyboard view's current width and height.
                bind(section, ad?.getBestAssetToDisplay(this@StoryboardItemView.width, this@StoryboardItemView.height, false).let {
                    FLAdManager.AdHolder(ad, it)
                })
                bindItem(section, ad?.item)
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageSelected(position: Int) {
        // The first selection after binding only records currentPage, since currentPage starts at
        // -1.
        if (carouselView.viewCount > 0 && currentPage >= 0) {
            val oldCarouselItem = carouselView.getViewAt(currentPage)
            val newCarouselItem = carouselView.getViewAt(position)

            // Moving to a page of a different feed item counts as a swipe: pages are toggled, the
            // first-page tap and ad display are recorded, a usage event is sent and
            // onHorizontalPageChange runs. Two ad pages both have a null feedItem, so moving
            // between them takes the else branch.
            if (position != currentPage && carouselItems[currentPage].feedItem !== carouselItems[position].feedItem) {
                if (newCarouselItem is CarouselPage) {
                    newCarouselItem.setCarouselPageActive(true)
                }
                if ((oldCarouselItem is CarouselPage)) {
                    oldCarouselItem.setCarouselPageActive(false)
                }
                scrollToPage(position)
                val swipeEvent = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                swipeEvent.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                swipeEvent.set(UsageEvent.CommonEventData.nav_from, feedItem?.findAdditionalUsage()?.get("franchise_source"))
                swipeEvent.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                swipeEvent.set(UsageEvent.CommonEventData.page_num, position)
                swipeEvent.submit()
                onHorizontalPageChange()
            } else {
                // Moves within one multi-page item only toggle which CarouselPageView is active;
                // no usage event is logged.
                if (position != currentPage) {
                    if (oldCarouselItem is CarouselPageView) {
                        oldCarouselItem.setCarouselPageActive(false)
                    }
                    if (newCarouselItem is CarouselPageView) {
                        newCarouselItem.setCarouselPageActive(true)
                    }
                }
            }
            // Runs on every selection; recordImpression itself drops repeats of the same ad within
            // a visibility session.
            recordImpression(position)
        }
        currentPage = position
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Moving from a 300px offset to a 340px offset gives a 40px pan.
        val pixelDelta = positionOffsetPixels - lastScrollPosition

        val positionWithOffset = position + positionOffset
        // Outside the multi-page range the background is shifted off screen. With
        // currentItemStart=1, position 0 and offset 0.25 the fraction is 0.75, three quarters of a
        // width to the right; past currentItemEnd it goes negative, down to -1. With no multi-page
        // child both bounds are -1, so every position gives -1 and the background stays a full
        // width to the left.
        val offscreenFraction = when {
            positionWithOffset < currentItemStart -> Utils.clampFloat(currentItemStart - positionWithOffset, 0f, 1f)
            positionWithOffset > currentItemEnd -> Utils.clampFloat(currentItemEnd - positionWithOffset, -1f, 0f)
            else -> 0f
        }

        panningBackgroundImageView.stopAnimation()
        panningBackgroundImageView.translationX = measuredWidth * offscreenFraction
        if (offscreenFraction == 0f) {
            if (positionOffsetPixels == 0) {
                // The pager has settled on a page.
                panningBackgroundImageView.animateToEnd()
            } else {
                // The pager is scrolling; pan the background by the delta since the last pass.
                panningBackgroundImageView.stopAnimation()
                panningBackgroundImageView.panBy(pixelDelta)
            }
        }

        lastScrollPosition = positionOffsetPixels
    }

    /**
     * Both stay -1 until bindItem meets a multi-page child; then they hold the carousel positions
     * of that child's first and last pages.
     */
    private var currentItemStart = -1
    private var currentItemEnd = -1
    /**
     * Index of the selected carousel page, or -1 before the first onPageSelected call.
     */
    private var currentPage = -1
    private var impressionSubscription: Subscription? = null
    lateinit var onHorizontalPageChange: () -> Unit
    /**
     * Number of recentAds emissions identical to this item's flint ad during the current
     * visibility session.
     */
    private val impressionCount = AtomicInteger(0)
    /**
     * Distinct child items whose display metric was logged this session; its size is reported when
     * the view is hidden.
     */
    private val viewedItems = mutableListOf<FeedItem>()
    private var viewabilityTracker: AdVerification? = null
    /**
     * elapsedRealtime at which the item became visible, or -1 when no session is open.
     */
    private var impressionStartTime: Long = -1
    /**
     * Session bookkeeping only runs once a page has been selected, while the viewability tracker
     * is started or ended in either case; the return value is simply visible.
     */
    override fun onActiveChanged(visible: Boolean): Boolean {
        if (currentPage >= 0) {
            val currentCarouselItem = carouselView.getViewAt(currentPage)
            if (visible) {
                impressionStartTime = SystemClock.elapsedRealtime()
                scrollToPage(currentPage)
                if (currentCarouselItem is CarouselPageView) {
                    panningBackgroundImageView.animateToEnd()
                }
                if (currentCarouselItem is CarouselPage) {
                    currentCarouselItem.setCarouselPageActive(true)
                }

                // Count impressions of this item's flint ad while it is visible
                impressionCount.set(0)
                impressionSubscription = FLAdManager.recentAds.asObservable().doOnNext { ad ->
                    if (ad === feedItem?.flintAd) {
                        impressionCount.incrementAndGet()
                    }
                }.subscribe()
                // Clearing the list lets each ad impression be tracked once per visibility session
                // rather than once per binding.
                impressionValues.clear()
                recordImpression(currentPage)
            } else if (feedItem != null) {
                if (feedItem?.metricValues?.viewed != null && impressionStartTime > 0) {
                    val impressionSeconds = impressionCount.get()
                    // Reports the milliseconds since becoming visible, the number of distinct
                    // displayed items, and the matching-ad count, which is sent as null when it is
                    // zero.
                    FLAdManager.logAdMetricWithCounts(feedItem?.metricValues?.viewed, SystemClock.elapsedRealtime() - impressionStartTime, viewedItems.size, if (impressionSeconds != 0) impressionSeconds else null, false)
                }
                impressionStartTime = -1

                if (currentCarouselItem is CarouselPageView) {
                    panningBackgroundImageView.stopAnimation()
                }
                if (currentCarouselItem is CarouselPage) {
                    currentCarouselItem.setCarouselPageActive(false)
                }
                impressionSubscription?.unsubscribe()
                impressionSubscription = null
                viewedItems.clear()
            }
        }
        if (visible) {
            viewabilityTracker?.apply {
                startSession()
                trackImpression()
            }
        } else {
            viewabilityTracker?.apply {
                endSession()
            }
            // A fresh tracker is built after each session ends, so the next visible call starts on
            // a new one.
            bindVerificationScripts()
        }
        return visible
    }

    init {
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.item_storyboard, this)
    }

    /**
     * A single carousel page: each constructor fills exactly one of feedItem and ad, and
     * carouselIndex is the page's offset within its item, 0 for single pages and ads.
     */
    class CarouselItem {
        constructor(feedItem: FeedItem, carouselIndex: Int) {
            this.feedItem = feedItem
            this.ad = null
            this.carouselIndex = carouselIndex
        }

        constructor(ad: Ad, carouselIndex: Int) {
            this.feedItem = null
            this.ad = ad
            this.carouselIndex = carouselIndex
        }

        var carouselIndex: Int = -1
        val feedItem: FeedItem?
        val ad: Ad?
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Halts the background pan as soon as a page flip starts.
        FlipUtil.events()
                .filter { it.type == FlipUtil.Message.FLIP_STARTED }
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext { panningBackgroundImageView.stopAnimation() }
                .bindTo(this)
                .subscribe()

        // User state changes (sync, follows) refresh the carousel's pages.
        val userStateChanges = User.eventBus
        userStateChanges.asObservable()
                .bindTo(this)
                .subscribe { carouselView.refresh() }
    }

    /**
     * Records a tap and ad display only when landing on an item's first page; ad pages have no
     * feedItem and record nothing here.
     */
    private fun scrollToPage(position: Int) {
        val carouselIndex = carouselItems[position].carouselIndex
        carouselItems[position].feedItem?.let { carouselItem ->

            // Only the first page of a multi-page item is recorded
            if (carouselIndex == storyBoardStartIndex) {
                sectionViewUsageTracker?.onItemTapped(section, carouselItem, "story_board")
                if (carouselItem.isAlbum) {
                    // Albums log a display for each child instead of for the album itself.
                    carouselItem.items?.forEach { albumItem ->
                        recordAdDisplay(albumItem)
                    }
                } else {
                    recordAdDisplay(carouselItem)
                }
            }
        }
    }

    private fun recordAdDisplay(carouselItem: FeedItem) {
        // The display metric is logged on every call, but each item enters viewedItems only once.
        if (carouselItem.metricValues?.display != null) {
            FLAdManager.logAdMetric(carouselItem.metricValues?.display, null, false, false)
            if (!viewedItems.contains(carouselItem)) {
                viewedItems.add(carouselItem)
            }
        }
    }

    private val impressionValues = mutableListOf<String>()
    private fun recordImpression(position: Int) {
        val ad = carouselItems[position].ad

        // Only ads with an impressionValue are tracked, each value at most once until
        // onActiveChanged clears the list; the impression goes out with the ad's tracking URLs,
        // then a Firebase see_ad event carries the ad type.
        if (ad != null && ad.impressionValue != null) {
            if (!impressionValues.contains(ad.impressionValue)) {
                FLAdManager.trackImpressionEvent(ad.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION,
                        ad.impression_tracking_urls, false)

                impressionValues.add(ad.impressionValue)
                val firebaseAnalytics = FlipboardManager.instance.firebaseAnalytics
                val params = Bundle()
                params.putString("content_type", ad.ad_type)
                firebaseAnalytics.logEvent("see_ad", params)
            }
        }
    }

    /**
     * Keeps viewabilityTracker in step with the bound item's flint ad; without verification
     * scripts it stays null, so the session calls in onActiveChanged are skipped.
     */
    private fun bindVerificationScripts() {
        val scriptObjects = feedItem?.flintAd?.vendor_verification_scripts
        if (scriptObjects != null) {
            viewabilityTracker = AdVerification.create(this, context, scriptObjects)
        } else {
            viewabilityTracker = null
        }
    }
}
