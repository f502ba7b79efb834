/*
 * Turns a section's feed items into an ordered list of page groups for a paginated viewer, and
 * places ads among them. Section events pass through SectionEventHandler into addUngroupedItem,
 * which queues items in ungroupedItems until paginate packs them into GroupBuilder groups sized to
 * the viewport. Assigning groups rebuilds groupedItemSet, clamps pageIndex, posts notifyChanged on
 * the main thread and may start ad loading. Assigning ungroupedItems drops duplicates and items
 * already shown. Ads from FLAdManager wait in pendingAd until enough content precedes them, and
 * full-page ads go to their configured page after optional brand-safety checks. Events only flow
 * once restoreState has subscribed to them, and saveState writes what restoreState reads back.
 */
package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import android.support.v4.util.ArrayMap
import com.crashlytics.android.Crashlytics
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.app.flipping.FlipUtil
import flipboard.io.ItemCache
import flipboard.json.JsonSerializer
import flipboard.model.Ad
import flipboard.model.CompanionAds
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.ItemValidator
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.ContextUtil
import flipboard.util.BrandSafetyChecker
import flipboard.util.ErrorReporter
import flipboard.util.Log
import flipboard.util.itemsToPaginate
import kotlin.reflect.KProperty
import rx.Completable
import rx.Observable
import rx.Subscription

// Debug logging through the paginator's log; the message is only built when that log is enabled
internal inline fun logDebug(message: () -> String) {
    val log = paginatorLog
    if (log.isEnabled) {
        // The tag carries the log's name only when the paginator log is not the main log.
        val tag = if (log === Log.main) Log.tag else "${Log.tag}: ${log.name}"
        android.util.Log.d(tag, message())
    }
}

/**
 * getActivity may return null, in which case restoreState does nothing. notifyChanged always
 * receives the whole group list, never a diff.
 */
class ArticleListener(val section: Section,
                      val notifyChanged: (List<Group>) -> Unit,
                      private val hideSectionCovers: Boolean,
                      val getActivity: () -> FlipboardActivity?,
                      val favoritesFirst: Boolean,
                      val similarArticleHandler: SimilarArticles,
                      val originalNavFrom: String) {

    /**
     * The groups setter keeps this within 0..groups.size - 1, and at 0 when there are no groups.
     */
    var pageIndex = 0
    /**
     * Set by restoreState and tied to the activity through ContextUtil.bindTo.
     */
    var subscription: Subscription? = null
    var loading = false

    /**
     * paginate builds nothing while either dimension is 0. The full-page ad manager reads both
     * values each time it asks for a size.
     */
    var viewportWidth = 0
    var viewportHeight = 0

    /**
     * Holds the latest ad from adCallback until insertAdIntoUngroupedItems finds room for it. It
     * is cleared once the ad is inserted.
     */
    private var pendingAd: FLAdManager.AdHolder? = null

    /**
     * Keeps maybeAddFollowPage to at most one follow page.
     */
    private var followPageAdded = false

    /**
     * Set by SectionEventHandler so the preselected first item is launched only once.
     */
    internal var preselectedItemOpened = false

    /**
     * Starts as "network" and switches to "cache" when restoreState sees the first cached NewItem
     * event.
     */
    var navFrom = "network"

    /** Reaching the end of the feed has been logged. */
    var loggedEndOfFeed = false

    /**
     * Loading page. Each new content group is added with this group removed, and it is swapped for
     * footerGroup once the feed has reached its end.
     */
    internal val headerGroup = GroupBuilder.createLoadingGroup()
    /**
     * No-content page appended after the last page once the section is fetched or has ended.
     */
    private val footerGroup = GroupBuilder.createNoContentGroup()

    /**
     * Setting this to true retries ad initialization. While it is false, on-demand sections stop
     * paginating once a regular group exists.
     */
    var entered by ObservableFlag(false)
    /**
     * True means initAds still has to run. It is reset to true on restore and on a fresh fetch so
     * ads start over.
     */
    internal var adsNeedInit by ObservableFlag(true)
    /**
     * Setting this removes duplicates and drops non-ad items already in a group, reporting both.
     * For example, assigning [a, b, a, c] when c is already grouped reports one duplicate, reports
     * c, and stores [a, b].
     */
    internal var ungroupedItems: List<FeedItem> = listOf()
       @Synchronized set(value) {
            val distinctItems = value.distinct()
            val diff = value.size - distinctItems.size
            if (diff > 0) {
                ErrorReporter.report(IllegalStateException("Duplicate ungrouped items in paginator"), "There were $diff duplicate items. Section is ${section.sectionInfo.remoteid}")
            }
            // The key is true only for items without a flint ad that already sit in a group. Ads
            // are kept even when repeated.
            val partitioned = distinctItems.groupByTo(ArrayMap<Boolean, MutableList<FeedItem>>()) { it.flintAd == null && groupedItemSet.contains(it) }
            var newItems = partitioned[false] ?: listOf()
            val dups = partitioned[true] ?: listOf()
            if (dups.isNotEmpty()) {
                dups.forEach { item ->
                    Crashlytics.log("Duplicate item: ${JsonSerializer.toJson(item)}")
                    item.flintAd?.let { Crashlytics.log("Ad for dupe: $it") }
                }
                ErrorReporter.report(IllegalStateException("Ungrouped items in paginator that were already grouped"), "There were ${dups.size} duplicate items. Section is ${section.sectionInfo.remoteid}")
            }

            field = newItems
        }
    /**
     * Derived from groups and only written by its setter. It is used to drop already shown items
     * and to match by sourceURL.
     */
    internal var groupedItemSet = setOf<FeedItem>()
        private set
    /**
     * groupedItemSet is rebuilt before anything else so that later ungroupedItems assignments
     * filter against the new pages. The posted block reads groups when it runs, not when it is
     * posted.
     */
    var groups = listOf<Group>()
        @Synchronized set(value) {
            groupedItemSet = value.flatMap { it.items }.toSet()

            field = value
            // For example, pageIndex 4 with a new size of 3 becomes 2. With size 0, min gives -1,
            // which is coerced to 0.
            pageIndex = Math.min(pageIndex, field.size - 1).coerceAtLeast(0)

            FlipboardManager.instance.runOnMain { notifyChanged(groups) }

            maybeInitAds()
        }

    var fullPageAdManager: FLAdManager

    init {
        // The provider reads the viewport fields on every access, so later size changes reach the
        // ad manager. Loaded ads are routed to adCallback.
        fullPageAdManager = FLAdManager.createForSection(section.sectionInfo.remoteid, object : FLAdManager.PointProvider {
            override val size: Point
                get() = Point(viewportWidth, viewportHeight)
        }, { adHolder: FLAdManager.AdHolder -> adCallback(adHolder) })
    }

    /**
     * With a saved bundle, it restores the section's items, the saved groups and the ungrouped
     * items. Otherwise it starts with only the loading page. It then subscribes to section events.
     */
    fun restoreState(savedState: Bundle?) {
        val activity = getActivity() ?: return

        var groupedItems = savedState?.let {
            section.restoreItems()
            it.getParcelableArrayList<Group>("grouped_items")
                    .filter { it.items.size == it.template.numberOfItems }
        }
        val ungroupedIds = savedState?.getStringArrayList("ungrouped_item_ids")
        if (groupedItems != null) {
            groups = groupedItems
            if (ungroupedIds != null) {
                // mapNotNull drops any saved id the section no longer holds.
                ungroupedItems = ungroupedIds.mapNotNull { section.findItemById(it) }
            }
        } else {
            groups = listOf(headerGroup)

        }

        // Assigning true goes through ObservableFlag, so ad initialization is attempted right away
        // if pages exist.
        adsNeedInit = true
        var observable = section.itemEventBus.events()
        // Cached items are only replayed on a fresh start, when the section has not fetched yet.
        if (savedState == null && !section.fetched.get()) {
            logDebug { "Trying to use cached items" }
            var firstCachedItem = true
            // Cached events go through their own SectionEventHandler. The NewItem filter only
            // affects the navFrom switch, and the handler sees every cached event.
            val cachedItems = observeSectionEvents(section.getExistingItems())
                    .filter { it is Section.Event.NewItem }
                    .doOnNext {
                        if (firstCachedItem) {
                            firstCachedItem = false
                            navFrom = "cache"
                        }
                    }
            // Live section events are only subscribed to once the cached items have been handled
            observable = observable.delaySubscription(cachedItems.ignoreElements())
        } else {
            logDebug { "Not using cached items" }
        }

        // Subscribing with no observer drives the doOnNext handlers. The activity binding ends the
        // stream with the activity.
        subscription = ContextUtil.bindTo(observeSectionEvents(observable), activity).subscribe()
    }

    /**
     * Each call wraps the stream with a new SectionEventHandler, so its fetch-started state is
     * separate for every stream.
     */
    private fun observeSectionEvents(observable: Observable<Section.Event>): Observable<Section.Event> {
        return observable.doOnNext(SectionEventHandler(this))
    }

    @Synchronized
    internal fun addUngroupedItem(item: FeedItem) {
        if (ItemValidator.isValidItem(item) && (!hideSectionCovers || !item.isSectionCover)) {
            ungroupedItems += item

            insertAdIntoUngroupedItems()
            paginateAll()
            placeFullPageAd()
        }
    }

    /**
     * Appends the loading page at the end and reports whether it was missing.
     */
    fun addHeaderGroup(): Boolean {
        if (!groups.contains(headerGroup)) {
            groups += headerGroup
            return true
        }
        return false
    }

    @Synchronized
    internal fun insertAdIntoUngroupedItems() {
        val adHolder = pendingAd ?: return
        val ad: Ad = adHolder.ad ?: return

        // Count the items on the pages after the last ad until the ad's minimum distance is reached
        var groupIndex = pageIndex.coerceAtLeast(fullPageAdManager.lastAdIndex) + 1
        var itemsSinceLastAd = fullPageAdManager.itemsSinceLastAd
        while (itemsSinceLastAd < ad.min_items_before_shown && groupIndex < groups.size) {
            itemsSinceLastAd += groups[groupIndex].items.size
            groupIndex++
        }
        logDebug { " it wants to go ${ad.min_items_before_shown} items away from the last ad. We're on page $pageIndex, and we've paginated $itemsSinceLastAd items since last ad" }

        // A full-bleed MRAID ad becomes its own page, but only at an index inside the list.
        // Otherwise it stays pending for a later call.
        if (ad.item.isMraidAdxFullBleed) {
            if (groupIndex < groups.size) {
                val adGroup = Group(section, GroupBuilder.defaultTemplate, ad.item, Group.Type.REGULAR)
                groups = groups.toMutableList().apply { add(groupIndex, adGroup) }
                pendingAd = null
                return
            }
        } else {
            // Ungrouped items count toward the minimum. Because size + itemsSinceLastAd >=
            // minimum, insertIndex never exceeds ungroupedItems.size.
            if (ungroupedItems.size + itemsSinceLastAd >= ad.min_items_before_shown) {
                // The section is given the referenced item for native ads, the children for group
                // ads and the item itself otherwise. The ungrouped list always receives ad.item.
                val adItems = if (ad.item.isNativeAd) {
                    listOf(ad.item.refersTo)
                } else if (ad.item.isGroup) {
                    ad.item.items ?: emptyList()
                } else {
                    listOf(ad.item)
                }
                section.addAdItems(adItems)
                pendingAd = null
                // For example, a minimum of 4 with 1 item since the last ad inserts at index 3,
                // after three ungrouped items. A negative result is clamped to 0.
                val insertIndex = (ad.min_items_before_shown - itemsSinceLastAd).coerceAtLeast(0)
                logDebug { "Inserting ${ad.item.title} (${ad.item.id}) into ungrouped items at $insertIndex." }
                val lastGroupItems = groups.lastOrNull()?.items ?: emptyList()
                // Checks the last page plus the queued items against this ad without waiting for a
                // result.
                BrandSafetyChecker.checkItemsAsync(lastGroupItems + ungroupedItems, adHolder)
                val newUngroupedItems = ungroupedItems.toMutableList()
                newUngroupedItems.add(insertIndex, ad.item)
                ungroupedItems = newUngroupedItems
                return
            }
            logDebug { "Couldn't insert because there weren't enough non-ads yet :(" }
        }
    }

    @Synchronized
    internal fun placeFullPageAd() {
        if (!fullPageAdManager.hasFullPageAds()) {
            return
        }
        if (pageIndex >= 0 && pageIndex < groups.size) {
            logDebug { "Placing full page ad" }
            val nextAd = fullPageAdManager.getNextAd(pageIndex, groups[pageIndex].franchise, null)
            val asset = nextAd?.asset
            if (nextAd != null && asset != null && nextAd.ad.page <= groups.size) {
                // With brand-safety keys, both the page at the ad's slot and the page before it
                // are checked before placing. Page 0 has no page before it, and if neither page
                // exists the merge completes at once.
                if (nextAd.brandSafetyKeys != null) {
                    val precedingItems = groups.getOrNull(nextAd.ad.page - 1)?.items
                    val followingItems = groups.getOrNull(nextAd.ad.page)?.items
                    val groupCompletables = listOfNotNull(
                            followingItems?.let { items ->
                                BrandSafetyChecker.checkItems(items, nextAd.ad, nextAd.brandSafetyKeys)
                                        .doOnError { nextAd.onBrandSafetyFailure(it) }
                            },
                            precedingItems?.let { items ->
                                BrandSafetyChecker.checkItems(items, nextAd.ad, nextAd.brandSafetyKeys)
                                        .doOnError { nextAd.onBrandSafetyFailure(it) }
                            })
                    val adPlacement = Completable.merge(groupCompletables).toObservable<Unit>()
                    // Completion on the main thread places the ad, and an error skips it. A flip
                    // that starts ends the stream without placing the ad, and setPlacingAd(false)
                    // runs in every case.
                    adPlacement.observeOnMain()
                            .doOnCompleted {
                                fullPageAdManager.onAdPlaced(nextAd)
                                addFullPageAdGroup(nextAd)
                            }
                            .doOnError { nextAd.onAdSkipped(it) }
                            .takeUntil(FlipUtil.flipEvents().filter { it.started })
                            .doAfterTerminate { fullPageAdManager.setPlacingAd(false) }
                            .subscribe(ObserverAdapter<Unit>())
                    return
                }
                // Without brand-safety keys the ad is placed immediately.
                addFullPageAdGroup(nextAd)
                return
            }
            logDebug { "Ad was invalid :(" }
            return
        }
        logDebug { "Index $pageIndex is outside 0..${groups.size - 1}" }
    }

    /**
     * The limit only matters for sections that paginate on demand, through isDonePaginating in
     * paginate.
     */
    internal fun paginateAll() {
        // Items left unpaginated by on-demand sections: 5 on tablets, 3 otherwise, none once the feed ended.
        paginate(if (section.hasReachedEnd()) 1 else if (FlipboardManager.instance.isTablet) 5 else 3)
    }

    /**
     * At the end of the feed, it replaces the loading page with the footer. Otherwise it fetches
     * when fewer than 10 items are queued and fewer than 5 pages remain after page. For example,
     * 12 groups and page 8 leave 4 pages.
     */
    internal fun fetchMoreIfNeeded(page: Int) {
        if (section.hasReachedEnd()) {
            if (groups.contains(headerGroup)) {
                groups -= headerGroup
            }
            if (!groups.contains(footerGroup)) {
                groups += footerGroup
                return
            }
        } else if (ungroupedItems.size < 10 && groups.size - page < 5 && section.canFetchMore() && !section.isFetched) {
            logDebug { "Fetching more" }
            SectionFetcher.fetchMore(section)
            // If the section already reports fetched, the loading page is shown.
            if (section.fetched.get()) {
                addHeaderGroup()
            }
        }
    }

    @Synchronized
    fun maybeAddFollowPage(page: Int) {
        if (!followPageAdded && page + 1 == 7) {
            val sectionsToFollow = section.relatedSections.filter {
                val relatedSection = FlipboardManager.instance.user.findSection(it.remoteId)
                relatedSection == null || !relatedSection.isFollowed()
            }
            if (sectionsToFollow.size >= 4) {
                logDebug { "Placing follow page" }
                val followGroup = GroupBuilder.createFollowDiscoveryGroup(section)
                groups = groups.toMutableList().apply { add(7, followGroup) }
                followPageAdded = true
            }
        }
    }

    @Synchronized
    internal fun paginate(limit: Int) {
        // Numbered sections that are still fetching wait until enough items are queued to fill the
        // selected template.
        if (!section.isFetched && section.meta.numbered) {
            if (ungroupedItems.size < GroupBuilder.selectedTemplate.numberOfItems) {
                return
            }
        }

        // Stops when nothing is left to paginate. On-demand sections also stop once regular pages
        // exist and either fewer than limit items are queued or the view isn't entered. They stop
        // as well once more than 3 pages lie ahead, for example 6 groups at pageIndex 2.
        fun isDonePaginating(): Boolean {
            return flattenPrecedingItems().isEmpty()
                    || section.paginatesOnDemand() && hasRegularGroups() && (ungroupedItems.size < limit || !entered)
                    || section.paginatesOnDemand() && groups.size - pageIndex > 3
        }

        // While the favorite cover isn't first, this call only tries to build it, and no other
        // pages are grouped.
        if (favoritesFirst && !isFavoriteCoverFirst()) {
            if (viewportWidth > 0 && viewportHeight > 0) {
                val favoriteCover = buildFavoriteCover(false)
                if (favoriteCover != null) {
                    groups = groups.toMutableList().apply { add(0, favoriteCover) }
                }
            }
        } else {
            // Every pass starts from the first item still to paginate.
            while (!isDonePaginating() && viewportWidth > 0 && viewportHeight > 0) {
                val item = flattenPrecedingItems().first()
                val flintAd = item.flintAd
                val companionAd: CompanionAds? = flintAd?.companion_ads?.firstOrNull()
                var companionGroup: Group? = null
                // A companion ad shown outside the carousel gets its own ad page. When it is not
                // placed before, it is appended after the item's pages.
                if (companionAd?.companion_ad != null && companionAd.isOutsideCarousel) {
                    companionGroup = GroupBuilder.createAdGroup(section, FLAdManager.AdHolder(companionAd.companion_ad, flintAd.getBestAssetToDisplay(viewportWidth, viewportHeight, false)))
                    // Index -2 places the companion ad before the item's page
                    if (companionAd.index == -2) {
                        groups += companionGroup
                        companionGroup = null
                    }
                }
                // A storyboard becomes a single page. Other group items are split by buildGroups,
                // using the existing regular pages as context. In both cases the first queued item
                // is dropped.
                if (item.isGroup) {
                    val newGroups = if (item.isStoryBoard) {
                        val storyBoardGroup = Group(section, GroupBuilder.defaultTemplate, item, Group.Type.REGULAR)
                        groups + storyBoardGroup - headerGroup
                    } else {
                        groups + GroupBuilder.buildGroups(section, item, groups.filter { it.type == Group.Type.REGULAR }, viewportWidth, viewportHeight) - headerGroup
                    }
                    groups = newGroups
                    ungroupedItems = ungroupedItems.drop(1)
                } else {
                    val contentGroups = groups.filter { it != headerGroup && it != footerGroup }
                    val showProfileHeader = section.isProfile() && contentGroups.isEmpty()
                    val showTopicHeader = section.isTopic() && contentGroups.isEmpty()
                    // The first content page of a profile or topic section leaves room for the
                    // estimated header height.
                    val availableHeight = if (showProfileHeader) {
                        viewportHeight - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.profile_header_estimated_height)
                    } else if (showTopicHeader) {
                        viewportHeight - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.topic_header_estimated_height)
                    } else {
                        viewportHeight
                    }
                    // Items the picker used are removed from the queue even when no group is
                    // returned.
                    val (newGroup, usedItems) = GroupBuilder.pickBestGroupPair(section, flattenPrecedingItems().toMutableList(), groups.filter { it.type == Group.Type.REGULAR }, ArrayList(), viewportWidth, availableHeight, false)
                    if (newGroup != null) {
                        groups = groups + newGroup - headerGroup
                    }
                    ungroupedItems -= usedItems
                }
                if (companionGroup != null) {
                    groups += companionGroup
                }
            }
        }

        // While the fetched feed hasn't ended and still holds non-cover items, no footer is added.
        if (section.isFetched) {
            if (!section.hasReachedEnd()) {
                if (section.items.filter { !it.isSectionCover }.isNotEmpty()) {
                    return
                }
            }
            if (groups.lastOrNull() != footerGroup) {
                val hasSectionCover = !favoritesFirst && section.items.any { it.isSectionCover }
                // A section whose only content would be its section cover gets no footer until a
                // regular page exists.
                if (!hasSectionCover || groups.any { it.type == Group.Type.REGULAR }) {
                    // Move the footer to the end
                    groups = groups - footerGroup + footerGroup
                }
            }
        }
    }

    @Synchronized
    private fun adCallback(adHolder: FLAdManager.AdHolder) {
        logDebug { "Got ad: ${adHolder.ad}" }
        FlipboardManager.instance.runOnMain {
            pendingAd = adHolder
            insertAdIntoUngroupedItems()
            placeFullPageAd()
        }
    }

    /**
     * Inserting at ad.page makes the ad that page and shifts the former page one place later.
     */
    private fun addFullPageAdGroup(nextAd: FLAdManager.AdHolder) {
        logDebug { "Adding the group on ${nextAd.ad.page}, current page is $pageIndex" }
        val adGroup = GroupBuilder.createAdGroup(section, nextAd)
        groups = groups.toMutableList().apply { add(nextAd.ad.page, adGroup) }
    }

    /**
     * This is called from both the groups setter and the ObservableFlag setter, so initialization
     * runs once, after whichever condition is met last.
     */
    private fun maybeInitAds() {
        if (entered && adsNeedInit && hasRegularGroups()) {
            fullPageAdManager.initAds(0, 0, null)
            adsNeedInit = false
        }
    }

    fun hasRegularGroups() = groups.any { it.type == Group.Type.REGULAR }

    fun isFavoriteCoverFirst() = groups.firstOrNull()?.type == Group.Type.FAVORITE_COVER

    private fun flattenPrecedingItems(): List<FeedItem> {
        return ungroupedItems.asSequence().itemsToPaginate(groups)
    }

    @Synchronized
    fun insertItemAfterCurrentPage(insertedItem: FeedItem) {
        var indexOfNewPage = pageIndex + 1
        if (indexOfNewPage < groups.size) {
            if (groups[indexOfNewPage].type != Group.Type.AD) {
                if (groups[indexOfNewPage].items?.firstOrNull()?.flintAd != null) {
                    indexOfNewPage++
                }
            } else {
                // For example, at pageIndex 2 with an ad group at 3, the item goes to 4.
                indexOfNewPage++
            }
        }
        val insertedGroup = Group(section, GroupBuilder.defaultTemplate, insertedItem, Group.Type.REGULAR)
        groups = groups.toMutableList().apply { add(indexOfNewPage, insertedGroup) }
    }

    @Synchronized
    internal fun buildFavoriteCover(append: Boolean): Group? {
        val expander = ItemExpander()
        var items = ungroupedItems.asSequence()
                .flatMap(expander)
                .filter(UnreadPostFilter)
                .take(3)
                .toList()
        if (items.size < 3) {
            items = items.take(1)
        }
        val noPendingItems = ungroupedItems.isEmpty() || section.fetched.get()
        // Returns null only when fewer than three posts were found, the section isn't fetched,
        // append is false, and either the queue is empty or section.fetched is set.
        val waitForMoreItems = !section.isFetched && noPendingItems && !append
        if (items.size < 3 && waitForMoreItems) {
            return null
        }
        if (items.isNotEmpty()) {
            val franchise = expander.franchiseItem
            if (franchise != null) {
                // Replace the franchise by a copy without the items taken for the cover
                val franchiseCopy = JsonSerializer.fromJson(JsonSerializer.toJson(franchise), FeedItem::class.java)!!
                franchiseCopy.items = franchiseCopy.items?.filter { !items.contains(it) }
                val newUngroupedItems = ungroupedItems.toMutableList()
                val index = newUngroupedItems.indexOf(franchise)
                newUngroupedItems.remove(franchise)
                newUngroupedItems.add(index, franchiseCopy)
                ungroupedItems = newUngroupedItems
            } else {
                ungroupedItems -= items
            }
            val template: SectionPageTemplate = if (items.size == 3) FavoriteCoverTemplates.threeItems else FavoriteCoverTemplates.singleItem
            return Group(section, template, items, Group.Type.FAVORITE_COVER)
        }
        // With no usable posts, the cover shows a placeholder post titled with the section title.
        val placeholder = FeedItem("post")
        placeholder.title = section.title
        return Group(section, FavoriteCoverTemplates.singleItem, listOf(placeholder), Group.Type.FAVORITE_COVER)
    }


    /**
     * Items are saved to the cache in the background with persistence turned off. Only regular
     * pages are saved, and ungrouped items are saved as ids that restoreState resolves again.
     */
    fun saveState(): Bundle {
        FlipboardManager.instance.runInBackground {
            section.persistEnabled = false
            ItemCache.saveItems(section, false)
        }

        return Bundle().apply {
            putParcelableArrayList("grouped_items", ArrayList(groups.filter { it.type == Group.Type.REGULAR }))
            putStringArrayList("ungrouped_item_ids", ArrayList(ungroupedItems.map { it.id }))
        }
    }

    fun containsItem(feedItem: FeedItem): Boolean {
        // Matches by sourceURL against both grouped and queued items, not by identity.
        return groupedItemSet.map { it.sourceURL }.contains(feedItem.sourceURL) || ungroupedItems.map { it.sourceURL }.contains(feedItem.sourceURL)
    }

    // Boolean delegate that retries ad initialization whenever it is set to true
    inner class ObservableFlag(private var value: Boolean) {

        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return value
        }

        operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            this.value = value
            // Assigning false changes only the stored value.
            if (value) {
                maybeInitAds()
            }
        }
    }
}
