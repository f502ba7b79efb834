/*
 * Builds and drives the paged, flippable view of one Section, with an ArticleListener paginator
 * that turns section items into page groups and pushes them into a SectionViewAdapter. The
 * constructor creates the FlipView (wrapped in a scrubber layout on tablets), the paginator and
 * the flip, page and layout listeners. setupSection must then run once to attach the adapter,
 * restore saved state, add the overlays and subscribe to app, activity, user and section event
 * streams. Page landings and selections drive fetching, ad placement, injected pages and usage
 * counters, and usage sessions open and close as the controller is activated, deactivated,
 * foregrounded or backgrounded. saveState produces the bundle that setupSection restores, and
 * destroy releases every listener and subscription that was registered.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.database.DataSetObserver
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.trello.rxlifecycle.android.ActivityEvent
import flipboard.activities.BaseFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.core.R
import flipboard.flip.FlipListener
import flipboard.flip.FlipView
import flipboard.flip.setInteractive
import flipboard.gui.board.BoardSectionSwitcher
import flipboard.gui.board.MagazineActions
import flipboard.gui.community.GroupJoinDialogs
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.showSnackbar
import flipboard.home.SearchLauncher
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.OfflineSyncTask
import flipboard.service.PageTracker
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.ServiceAlerts
import flipboard.service.User
import flipboard.service.currentConfig
import flipboard.toolbox.BuildInfo
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.ContextUtil
import flipboard.util.ErrorReporter
import flipboard.util.HappyUserTracker
import flipboard.util.IntentLauncher
import flipboard.util.Log
import flipboard.util.SocialActions
import flipboard.util.ShareHelper
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

/**
 * favoritesFirst is only handed to the paginator. visible is the starting visibility, and
 * setupSection activates only when it is true. getActivity is called each time an activity is
 * needed, so a null result makes setupSection return early and makes click and menu actions do
 * nothing.
 */
class SectionViewController(
        private val originalNavFrom: String,
        private val trackUsage: Boolean,

        val section: Section,
        private val activityHost: BaseFragment?,
        private val showSectionHeader: Boolean,
        private val allowLoadMore: Boolean,
        favoritesFirst: Boolean,
        private val useScrubber: Boolean,
        private var visible: Boolean,

        private val getActivity: () -> FlipboardActivity?) : Toolbar.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Read only inside setupSection, so it must be set before that call to add the pull-to-refresh
     * start overlay.
     */
    var pullToRefreshEnabled = false
    /**
     * Non-null only on tablets, where init inflates the scrubber layout. Elsewhere every scrubber
     * call becomes a no-op through the safe calls.
     */
    val scrubber: SectionScrubber?
    val contentView: View
    /**
     * The same object as pager; the two fields only differ in their declared type.
     */
    val flipView: FlipView
    /**
     * Kept as fields so that destroy can remove exactly the instances that init registered.
     */
    private val flipStateListener: FlipView.FlipStateListener
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    /**
     * Shared with the paginator. It holds the pending similar-article subscription and the items
     * already inserted, which onClick consults to avoid inserting the same story twice.
     */
    private val similarArticles = SimilarArticles()

    /**
     * Convenience form that shows the section header, passes favoritesFirst false, disables the
     * scrubber and starts visible.
     */
    constructor
            (originalNavFrom: String,
             trackUsage: Boolean,
             section: Section,
             activityHost: BaseFragment?,
             allowLoadMore: Boolean,
             getActivity: () -> FlipboardActivity?) : this(originalNavFrom, trackUsage, section, activityHost, true, allowLoadMore, false, false, true, getActivity)

    /**
     * Only a real change of visibility toggles interactivity and opens or closes a usage session.
     * skipActivation changes interactivity without touching the session or the paginator's entered
     * flag.
     */
    fun setVisible(visible: Boolean, skipActivation: Boolean) {
        if (this.visible != visible) {
            this.visible = visible
            contentView.setInteractive(visible)

            if (!skipActivation) {
                if (visible) {
                    activate()
                } else {
                    deactivate()
                }
            }
        }

        // Any call with visible true, even one that changes nothing, cancels a similar-article
        // insertion still waiting from onClick.
        if (visible) {
            similarArticles.subscription?.unsubscribe()
        }
    }

    /**
     * True while a usage session is open. The compare-and-set pairs in requestLoad and endSession
     * keep start and end balanced, even though BuildInfo events arrive on an io thread.
     */
    private val pendingLoad = AtomicBoolean(false)
    /**
     * Shared with the adapter. Session counters are bumped by reading the current value and
     * setting value + 1, as in the flip callback passed to the adapter.
     */
    internal val sectionUsage = SectionUsageTracker()

    /**
     * Factory for the scrubber's seek bar callbacks, bound to one FlipView. Only user drags scroll
     * the pager; progress changes with fromUser false are ignored.
     */
    private object ScrubberListener {
        operator fun invoke(flipView: FlipView) = object : SectionScrubber.ScrubberListener {
            override fun onProgressChanged(seekBar: SeekBar, position: Int, fromUser: Boolean) {
                if (fromUser) {
                    flipView.scrollToPage(position)
                }
            }

            // While the thumb is held, the pager is hidden and made unscrollable, and the seek
            // bar's parent is stretched into a nearly opaque white overlay covering the screen
            // height.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seekBar.display.getMetrics(displayMetrics)
                val pagerHeight = flipView.height
                flipView.visibility = View.INVISIBLE
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // Before Jelly Bean, a touch listener that returns true consumes every event
                    // in place of disableScrolling; onStopTrackingTouch removes it again.
                    flipView.setOnTouchListener { _, _ -> true }
                } else {
                    flipView.disableScrolling(true)
                }

                val pagerOverlay = seekBar.parent as? ViewGroup ?: return
                // ARGB literal with alpha 0xF0 over white; toInt is needed because the hex literal
                // is a Long in Kotlin.
                pagerOverlay.background = ColorDrawable(0xF0FFFFFF.toInt())
                val layoutParams = pagerOverlay.layoutParams
                layoutParams.height = displayMetrics.heightPixels
                pagerOverlay.layoutParams = layoutParams
                pagerOverlay.requestLayout()

                // The seek bar height is 31% of the pager height converted to dp. Example: a 1600
                // px pager at density 2.0 gives 800 dp, times 0.31 is 248, which is then used as a
                // pixel height.
                seekBar.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.round((pagerHeight / displayMetrics.density * 0.31).toFloat()))

                (pagerOverlay.parent as? View)?.findViewById<View>(R.id.section_view_audio_control)?.visibility = View.GONE
            }

            // Reverses onStartTrackingTouch: shows the pager, restores touch handling, clears the
            // overlay background, returns its height to MATCH_PARENT and shows the audio control
            // again.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val pagerOverlay = seekBar.parent as? ViewGroup ?: return
                flipView.visibility = View.VISIBLE
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    flipView.setOnTouchListener(null)
                } else {
                    flipView.disableScrolling(false)
                }
                pagerOverlay.background = null
                // The params object is changed in place, so requestLayout on the next line is what
                // applies the new height.
                pagerOverlay.layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                pagerOverlay.requestLayout()

                val parent = pagerOverlay.getParent() as? View ?: return
                parent.findViewById<View>(R.id.section_view_audio_control)!!.visibility = View.VISIBLE
            }

            // One DisplayMetrics per listener, filled by getMetrics at the start of each touch.
            private val displayMetrics = DisplayMetrics()
        }
    }

    /**
     * Jumps back to the first page. Before Jelly Bean it uses a reverse scroll with the argument
     * 250 instead of scrollToPage.
     */
    private object LeftLabelClickListener {
        operator fun invoke(flipView: FlipView) = View.OnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                flipView.startReverseScroll(250)
            } else {
                flipView.scrollToPage(0, true)
            }

        }
    }

    private object AudioControlClickListener {
        operator fun invoke(context: Context) = View.OnClickListener { _ -> MusicService.nextMusic(context) }
    }

    /**
     * Gives the scrubber the section's group items. init subscribes it once for cover stories when
     * the scrubber is used.
     */
    private object SectionFeedSubscriber {
        operator fun invoke(controller: SectionViewController) = Action1<Any?> {
            controller.scrubber?.setGroups(controller.section.items.filter { it.isGroup })
        }
    }

    /**
     * Precondition: an activity must be available, or nothing is wired and the adapter stays null.
     * bundle is the value from saveState, or null for a fresh start.
     */
    fun setupSection(bundle: Bundle?) {
        // Header taps do nothing for cover stories. Community sections open the board section
        // switcher, and all other sections open the content guide.
        val headerClickListener = View.OnClickListener {
            if (section.isCoverStories()) {
                return@OnClickListener
            }
            getActivity()?.let { activity ->
                if (section.isCommunity) {
                    BoardSectionSwitcher.show(activity, section, "fast_section_switcher")
                } else {
                    SectionContentGuideController(activity, section).show()
                }
            }
        }
        val activity = getActivity() ?: return
        // The lambda passed here adds one to the session flip count, using the same read-then-set
        // pattern as the page change listener in init.
        val viewAdapter = SectionViewAdapter(activity, section, this, this, headerClickListener,
                { sectionUsage.setFlipCount(sectionUsage.session.flipCount + 1) }, navFrom, trackUsage, showSectionHeader, allowLoadMore, sectionUsage, useScrubber)

        // Groups produced by the paginator reach the view only once this field is set, because the
        // callback given to it in init works through adapter?.let.
        adapter = viewAdapter

        // A breadcrumb is recorded only when there is paginator state to restore, but restoreState
        // is called in both cases, including with null.
        val bPaginator = bundle?.getBundle("paginator")
        if (bPaginator != null) {
            FlipboardManager.instance.crashInfo.breadcrumbs.add("restore_state_for_${section.tocSection.remoteid}")
        }
        paginator.restoreState(bPaginator)

        flipView.adapter = viewAdapter

        // The saved index must lie in 0 until count. Example: index 5 with 5 pages fails the
        // check, so it is reported and the pager keeps its current page.
        if (bundle != null) {
            val restoredPageIndex = bundle.getInt("section_page_index")
            if (viewAdapter.count > restoredPageIndex && restoredPageIndex >= 0) {
                pager.setCurrentItem(restoredPageIndex)
            } else {
                ErrorReporter.report(IllegalStateException("Restored page index doesn't exist"), "Index was $restoredPageIndex, but adapter size was ${viewAdapter.count}")
            }
        }
        // Dragging past 90% of the start overlay marks it as will-refresh, and releasing beyond
        // that threshold refreshes the section.
        if (pullToRefreshEnabled) {
            val headerPage = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh, flipView, false) as PullToRefreshPage
            flipView.setStartView(headerPage, object : FlipView.OverlayListener {
                override fun onDrag(completion: Float) {
                    headerPage.setWillRefresh(completion > 0.9f)
                }

                override fun onRelease(completion: Float) {
                    if (completion > 0.9f) {
                        SectionUpdater.refreshSection(section, false)
                    }
                }
            })
        }

        val networkManager = FlipboardManager.instance.networkManager
        // With wifi-only fetching set to "disabled", the end overlay becomes a
        // flip-up-to-load-more page. Otherwise a plain header-grey view fills the end overlay.
        if (networkManager.serviceFetchWhenOnWifi == "disabled") {
            val previousPage = LayoutInflater.from(activity).inflate(R.layout.pull_to_load_more, flipView, false) as PullToRefreshPage
            previousPage.stateNotOverFlipTextId = R.string.flip_up_to_load_more
            previousPage.stateOverFlipTextId = R.string.release_to_load_more
            flipView.setEndView(previousPage, object : FlipView.OverlayListener {
                override fun onDrag(completion: Float) {
                    previousPage.setWillRefresh(completion > 0.9f)
                }

                override fun onRelease(completion: Float) {

                    if (completion > 0.9f) {
                        SectionUpdater.loadMoreFromLastItem(section)
                        // Loads more from the last item. If the paginator added a header group,
                        // the pager advances one page so that it shows.
                        if (paginator.addHeaderGroup()) {
                            val nextIndex = flipView.currentItem + 1
                            flipView.scrollToPage(nextIndex, true)
                        }
                    }
                }
            })
        } else {
            val viewBackground = View(activity)
            viewBackground.setBackgroundColor(ViewUtils.getColor(activity, R.color.header_grey))
            flipView.setEndView(viewBackground, null)
        }

        // The page count is set once now and then again on each adapter data change, so the
        // scrubber range follows the groups.
        scrubber?.setNumberOfPages(viewAdapter.count)
        viewAdapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                scrubber?.setNumberOfPages(viewAdapter.count)
            }
        })
        // Registered here but created in init. destroy removes it again.
        flipView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

        // Invite events are handled on the main thread and bound to the activity. Each one opens
        // the accept-invite UI.
        subscriptions.add(ContextUtil.bindTo(section.sectionChangedObservable
                .observeOn(AndroidSchedulers.mainThread()), activity)
                .subscribe { event ->
                    if (event is Section.InviteEvent.InviteReceived) {
                        GroupMagazineInviteHelper.showAcceptInviteUi(activity, section, event.invite)
                    }
                })

        // Events are handled on an io thread and only while active. Foreground opens a session if
        // none is open, and background ends it, so the next session is attributed to "background".
        subscriptions.add(BuildInfo.events()
                .observeOn(Schedulers.io())
                .doOnNext { e ->
                    if (active) {
                        if (e is BuildInfo.BusEvent.Foreground) {
                            requestLoad()
                        } else if (e is BuildInfo.BusEvent.Background) {
                            endSession("background")
                        }
                    }
                }
                .subscribe())

        // The initial visibility does not go through setVisible, so the first activation happens
        // here.
        if (visible) {
            activate()
            contentView.setInteractive(visible)
        }

        // Activity pause and resume pause and resume the open usage session; all other lifecycle
        // events are ignored.
        subscriptions.add(activity.lifecycle()
                .doOnNext { event ->
                    if (event == null) {
                        return@doOnNext
                    }
                    when (event) {
                        ActivityEvent.PAUSE -> sectionUsage.pauseSession()
                        ActivityEvent.RESUME -> sectionUsage.resumeSession()
                        else -> {}
                    }
                }
                .subscribe())

        // Time spent in sub-activities reported for this section's remoteid is added to the
        // current session.
        subscriptions.add(SectionUsageTracker.listeners.events()
                .filter { it.sectionId == section.tocSection.remoteid }
                .doOnNext { sectionUsage.setSubActivitiesTime(sectionUsage.session.subActivitiesTime + it.timeSpent) }
                .subscribe())

        // When a hidden item is a group, every page group whose franchise item has that id is
        // dropped. More is then fetched for the current page and a snackbar confirms the hide.
        subscriptions.add(FlipboardManager.instance.user.userBus.observable()
                .doOnNext { event ->
                    if (event is User.ItemHiddenMessage) {
                        event.item.takeIf { it.isGroup }?.id?.let { itemRemoteid ->
                            paginator.groups = paginator.groups.filter { it.franchise?.item?.id != itemRemoteid }
                            paginator.fetchMoreIfNeeded(paginator.pageIndex)
                            paginator.getActivity()?.let { it.showSnackbar(it.getString(R.string.hidden_item_text_hidden)) }
                        }
                    }
                }
                .subscribe())

        // Section events are bound to the content view. Loaded and BadSession events are filtered
        // out, and any other event for this section shows the up-to-date snackbar.
        subscriptions.add(ContextUtil.bindTo(Section.sectionEventsBus
                .observable(), contentView)
                .filter(ActivityEventFilter)
                .doOnNext {
                    if (section == it.section) {
                        ShareHelper.showSnackbarWithDuration(contentView, activity, R.string.your_feed_is_up_to_date, -1)
                    }
                }
                .subscribe())
    }

    /**
     * Item taps are ignored while a first-run section exists. The view's tag must hold a FeedItem;
     * any other type makes the cast throw.
     */
    override fun onClick(view: View) {
        if (FlipboardManager.instance.hasFirstRunSection()) {
            return
        }

        val item = view.tag as FeedItem?
        if (item == null || item.isSectionCover) {
            Log.main.warning("View had a null tag or item is section cover, can't handle click")
            return
        }

        val container = section
        val activity = getActivity() ?: return
        // Items that toValidItem turns into null are dropped silently, before the similar-article
        // and tap-count steps below.
        val validItem = item.toValidItem() ?: return
        ItemClickHandler.openPostItem(
                validItem,
                container, paginator.fullPageAdManager.adPosition, activity, false, view, "layout")

        // Similar articles are inserted after a remotely configured delay; a negative delay disables it
        val moreStoriesRemoteid = item.moreStoriesUserSectionLink?.remoteid
        if (moreStoriesRemoteid != null && moreStoriesRemoteid.isNotEmpty()) {
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            val delayValue: CharSequence? = remoteConfig.getString("insert_similar_article_delay_seconds")
            // A missing or blank config string gives -1, which disables insertion. Example: "10"
            // waits ten seconds before loading, and "0" loads at once.
            val delaySeconds = if (delayValue == null || delayValue.isBlank()) {
                -1L
            } else {
                remoteConfig.getLong("insert_similar_article_delay_seconds")
            }
            // Not repeated for an item already inserted. A new tap cancels the previous pending
            // insertion, so at most one is in flight at a time.
            if (delaySeconds >= 0L && !similarArticles.insertedItems.contains(item)) {
                similarArticles.subscription?.unsubscribe()
                val similarArticlesObservable = Observable.just(moreStoriesRemoteid)
                        .delay(delaySeconds, TimeUnit.SECONDS)
                        .flatMap { SimilarArticles.loadSimilarStories(it) }
                // The first related story that is neither the tapped item nor already inserted.
                val insertions = similarArticlesObservable
                        .map { stories -> stories.firstOrNull { it != item && !similarArticles.insertedItems.contains(it) } }
                        .filter { it != null }
                        .map { it!! }
                // doOnUnsubscribe clears the field, so setVisible, destroy and the next tap only
                // see a subscription that is still live.
                similarArticles.subscription = ViewUtils.inBackground(insertions)
                        .doOnNext(SimilarArticles.ArticleInserter(similarArticles, paginator))
                        .doOnUnsubscribe { similarArticles.subscription = null }
                        .subscribe(ObserverAdapter())
            }
        }

        // Counted only for taps that reached openPostItem. The parent group's ad, if any, is added
        // to recentAds.
        sectionUsage.setTapCount(sectionUsage.session.itemTappedCount + 1)
        val ad = item.parentGroup?.flintAd
        ad?.let {
            FLAdManager.recentAds.add(it)
        }
    }

    /**
     * Resolved through getActivity on every read, so it can become null while the controller is
     * still alive.
     */
    private val activity: FlipboardActivity? get() = getActivity()

    private val navArgs = Bundle(1).apply {
        putString("flipboard_nav_from", "layout")
    }

    /**
     * Items of the group on the current page. It returns null when there is no adapter, no groups
     * yet, or the page index has no group.
     */
    val visibleItems: List<FeedItem>? get() {
        val adapter = adapter
        if (adapter != null) {
            val groups = adapter.groups
            if (groups != null) {
                val position = flipView.currentItem
                val group = groups.getOrNull(position)
                if (group != null) {
                    return group.items
                }
            }
        }

        return null
    }

    private var adapter: SectionViewAdapter? = null
    /**
     * True between activate and deactivate. It gates the foreground and background handling and
     * the final deactivate in destroy.
     */
    private var active = false
    private val paginator: ArticleListener

    /**
     * Marks the paginator as entered before opening the usage session.
     */
    private fun activate() {
        active = true
        paginator.entered = true
        requestLoad()
    }

    /**
     * Opens a session only when none is open, so repeated foreground events or activations do not
     * start a second one.
     */
    private fun requestLoad() {
        if (pendingLoad.compareAndSet(false, true)) {
            sectionUsage.startSession(section, navFrom)
        }
    }

    /**
     * After the session ends, navFrom returns to the value given at construction.
     */
    private fun deactivate() {
        paginator.entered = false
        active = false
        endSession(originalNavFrom)
    }

    /**
     * Closes the open session under the current navFrom and then stores the source for the next
     * session. Example: a background event ends a session begun with "layout", and the next
     * foreground session starts with "background".
     */
    private fun endSession(newNavFrom: String) {
        if (pendingLoad.compareAndSet(true, false)) {
            sectionUsage.endSession(section, navFrom)
            navFrom = newNavFrom
        }
    }

    /**
     * The same FlipView as flipView, used for page index and scrolling.
     */
    private val pager: FlipListener
    private val subscriptions = mutableListOf<Subscription>()
    private var navFrom: String

    /**
     * Returns true for every recognised id and false otherwise. Each action needs an activity and
     * does nothing when it is null.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.section_to_top -> {
                pager.scrollToPage(0, true)
            }
            R.id.section_flip_into -> {
                activity?.let {
                    SocialActions.flipSection(it, section, "layout")
                }
            }

            // For community sections, posting is blocked in this order: non-members get a join
            // prompt, private profiles get a make-public dialog, and an unconfirmed email gets a
            // confirm dialog. Each blocking case still returns true.
            R.id.menu_flip_compose -> {
                UsageTracker.createEvent(section.tocSection.feedType, "flip_compose").submit()
                activity?.let {
                    if (section.isCommunity) {
                        val user = FlipboardManager.instance.user
                        val userService = user.getAccount("flipboard")?.userService
                        if (!section.meta.isMember) {
                            GroupJoinDialogs.showJoinPrompt(it, section, "flip_compose")
                            return true
                        }
                        if (user.privateProfile) {
                            ServiceAlerts.showMakeProfilePublicDialog(it, "post")
                            return true
                        }
                        if (userService != null && !userService.confirmedEmail) {
                            ServiceAlerts.showConfirmEmailDialog(it, section.tocSection.remoteid,
                                    section.displayTitle, userService.email, "post", "flip_compose")
                            return true
                        }
                    }
                    IntentLauncher.openCompose(it, section.meta.profileSectionLink, section.tocSection.remoteid)
                }
            }
            R.id.section_open_search -> {
                activity?.let {
                    SearchLauncher().open(it, "search")
                }
            }
            R.id.section_edit_magazine -> {
                activity?.let {
                    MagazineActions.showSectionActions(it, section, UsageEvent.MethodEventData.overflow_menu, "layout")
                }
            }
            R.id.section_sync_offline -> {
                activity?.let { activity ->
                    OfflineSyncTask(
                            activity,
                            listOf(section)).execute()
                    UsageTracker.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fetch_for_offline, section).submit()
                }
            }
            R.id.section_remove_self_as_contributor -> {
                activity?.let {
                    val remoteid = section.tocSection.remoteid
                    // The magazine is looked up with an "auth/" prefix. Example: "abc" becomes
                    // "auth/abc", while "auth/abc" stays as it is.
                    val magazineUsername = if (remoteid.startsWith("auth/")) {
                        remoteid
                    } else {
                        "auth/$remoteid"
                    }

                    // No dialog appears when the magazine has no target or the current user is not
                    // among the contributors; both cases still count as handled.
                    val magazine = FlipboardManager.instance.user.getMagazine(magazineUsername)
                    val magazineTarget = magazine?.magazineTarget ?: return true
                    val oldContributorsList = section.contributors
                    val myUserid = FlipboardManager.instance.user.userid
                    val myContributor = oldContributorsList?.firstOrNull { contributor -> contributor.userid == myUserid }
                            ?: return true
                    val alert = AlertDialogFragment()
                    alert.setTitle(R.string.action_sheet_remove_self_from_contributors)
                    val message = it.getString(R.string.remove_self_from_contributors_alert_message_format)
                            .format(section.displayTitle)
                    alert.setMessage(message)
                    alert.setPositiveButton(R.string.remove_button)
                    alert.setNegativeButton(R.string.cancel_button)
                    alert.setConfirmListener(RemoveSelfListener(it, section, magazineTarget, myContributor, magazine))
                    alert.show(it, "remove_self_from_contributors")
                }
            }
            R.id.section_block_user_toggle -> {
                activity?.let {
                    SocialActions.block(section, it)
                }
            }
            R.id.section_report_user -> {
                activity?.let {
                    val userid = section.tocSection.userid
                    if (userid != null) {
                        SocialActions.FlagHelper.confirmReportAuthor(it, userid, section.meta.authorUsername, section)
                    }
                }
            }
            R.id.section_mute_user -> {
                activity?.let {
                    val profileSectionLink = section.meta.profileSectionLink
                    if (profileSectionLink != null) {
                        SocialActions.muteProfile(it, profileSectionLink)
                    }
                }
            }
            R.id.section_share_section -> {
                activity?.let {
                    SocialActions.shareSection(it, section, "layout")
                }
            }
            R.id.section_item_prominence_override -> {
                activity?.let {
                    val intent = Intent(it, SettingsDensityActivity::class.java)
                    intent.putExtra("extra_section_id", section.tocSection.remoteid)
                    it.startActivity(intent)
                }
            }

            else -> return false
        }
        return true
    }

    /**
     * Returns null when the paginator has no regular groups, and setupSection accepts null as a
     * fresh start. The breadcrumb is added either way.
     */
    fun saveState(): Bundle? {
        FlipboardManager.instance.crashInfo.breadcrumbs.add("save_state_for_${section.tocSection.remoteid}")
        return if (paginator.hasRegularGroups()) {
            Bundle().apply {
                putBundle("paginator", paginator.saveState())
                putInt("section_page_index", pager.currentItem)
            }
        } else {
            null
        }
    }

    /**
     * Must be called once the controller is no longer used. It unsubscribes the paginator,
     * listeners and subscriptions, and ends an open session last through deactivate.
     */
    fun destroy() {
        val sPaginator = paginator
        val log = paginatorLog
        if (log.isEnabled) {
            // Messages from a logger other than main get its name appended to the tag.
            val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
            android.util.Log.d(tag, "Destroying paginator $sPaginator")
        }
        sPaginator.subscription?.unsubscribe()
        sPaginator.subscription = null
        val observer = flipView.viewTreeObserver
        if (observer != null) {
            observer.removeOnGlobalLayoutListener(globalLayoutListener)
        }
        flipView.removeFlipStateListener(flipStateListener)
        subscriptions.forEach { it.unsubscribe() }
        subscriptions.clear()
        similarArticles.subscription?.unsubscribe()

        if (active) {
            deactivate()
        }
    }

    /**
     * Passes every section event except Loaded and BadSession; the up-to-date snackbar in
     * setupSection is shown only for the events that pass.
     */
    private object ActivityEventFilter : Func1<Section.SectionEvent, Boolean> {
        override fun call(event: Section.SectionEvent): Boolean {
            return event !is Section.SectionEvent.Loaded && event !is Section.SectionEvent.BadSession
        }
    }

    init {
        // Created first because the listeners built below read it. Group updates arriving before
        // setupSection sets the adapter are not pushed to any view.
        paginator = ArticleListener(section, { groups ->
            adapter?.let { a ->
                a.groups = groups
                a.notifyDataSetChanged()
            }
        }, favoritesFirst, getActivity, useScrubber, similarArticles, originalNavFrom)

        navFrom = originalNavFrom

        // May be null here. On tablets the audio control listener dereferences it with !!, which
        // throws if no activity is available.
        val hostActivity = activity
        val pagerView: FlipView
        // Only isTablet devices get the scrubber layout. On others, scrubber stays null and the
        // FlipView itself is the content view.
        if (FlipboardManager.instance.isTablet) {
            val view = View.inflate(hostActivity, R.layout.section_with_scrubber, null)
            pagerView = view.findViewById(R.id.section_view_flipview) as FlipView
            scrubber = view.findViewById(R.id.section_view_scrubber) as SectionScrubber
            // Keeps the scrubber thumb on the selected page.
            pagerView.addPageChangeListener(object : FlipView.PageChangeListener {
                override fun onPageSelected(position: Int, fromUser: Boolean) {
                    scrubber?.setPosition(position)
                }
            })
            scrubber?.setScrubberListener(ScrubberListener(pagerView))
            scrubber?.setLeftLabelClick(LeftLabelClickListener(pagerView))
            // Jumps to the last page, count - 1, once an adapter exists.
            scrubber?.setRightLabelClick(View.OnClickListener { adapter?.let { pagerView.scrollToPage(it.count - 1, true) } })
            scrubber?.setAudioControlClickListener(AudioControlClickListener(hostActivity!!))
            contentView = view
        } else {
            scrubber = null
            pagerView = FlipView(hostActivity)
            contentView = pagerView
        }
        flipView = pagerView
        // For cover stories with the scrubber, the first global layout after regular groups exist
        // hands the scrubber its groups; take(1) limits this to one time.
        if (useScrubber && section.isCoverStories()) {
            com.jakewharton.rxbinding.view.RxView.globalLayouts(pagerView)

                    .filter { paginator.hasRegularGroups() }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .take(1)
                    .doOnNext(SectionFeedSubscriber(this))
                    .subscribe()
        }
        // Keeps two pages on each side of the current one alive.
        pagerView.offscreenPageLimit = 2
        pager = pagerView
        // Runs only when a flip settles into IDLE. It reports ads and pagebox impressions, places
        // full-page ads, may add a follow page, fetches more and may log the end of the feed.
        flipStateListener = object : FlipView.FlipStateListener {
            override fun onFlipStateChanged(flipState: FlipView.FlipState) {
                if (flipState != FlipView.FlipState.IDLE) {
                    return
                }

                val view = pager as FlipView
                val sPaginator = paginator
                val currentItem = view.currentItem
                val log = paginatorLog
                if (log.isEnabled) {
                    val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
                    android.util.Log.d(tag, "Landed on page $currentItem")
                }
                val group = sPaginator.groups.getOrNull(currentItem)
                if (group != null) {
                    // Ad lookup order: the group's ad slot, then the first item carrying a flint
                    // ad, then the franchise item's flint ad.
                    var ad: Ad? = group.adSlot?.ad
                            ?: group.items.firstOrNull { it.flintAd != null }?.flintAd
                    if (ad == null) {
                        ad = group.franchise?.item?.flintAd
                    }
                    val adLog = paginatorLog
                    if (adLog.isEnabled) {
                        val tag = if (adLog === Log.main) Log.tag else Log.tag + ": " + adLog.name
                        android.util.Log.d(tag, "Ad here: ${ad?.ad_id}")
                    }
                    sPaginator.fullPageAdManager.onPageLanded(currentItem, ad, group.items.size, null)
                    // A page carrying a pagebox reports the impressions of the pagebox's ad items
                    // and of the pagebox itself.
                    val pagebox = group.pagebox
                    if (pagebox != null) {
                        pagebox.items
                                ?.mapNotNull { it.flintAd?.impressionValue }
                                ?.forEach {
                                    FLAdManager.trackImpression(it, FLAdManager.ImpressionEvent.IMPRESSION, null, false)
                                }
                        if (pagebox.impressionValue != null) {
                            FLAdManager.trackImpression(pagebox.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, null, false)
                        }
                    }
                }
                sPaginator.placeFullPageAd()
                // A follow page is considered only after the configured interval has passed since
                // one was last shown. Example: an interval of 3600 seconds needs more than an
                // hour.
                if (System.currentTimeMillis() > sPaginator.section.meta.lastShownFollowDiscoveryTimeMillis
                        + TimeUnit.SECONDS.toMillis(currentConfig.FollowDiscoveryInjectionMinimumRefreshInterval)) {
                    sPaginator.maybeAddFollowPage(currentItem)
                }
                sPaginator.fetchMoreIfNeeded(sPaginator.pageIndex)
                // Report reaching the end of the feed only once
                if (!sPaginator.loggedEndOfFeed && currentItem == sPaginator.groups.size - 1
                        && sPaginator.ungroupedItems.isEmpty() && !sPaginator.section.isFetching()) {
                    val event = UsageTracker.createEvent(UsageEvent.EventCategory.general,
                            UsageEvent.EventAction.end_of_feed, sPaginator.section)
                    event.set(UsageEvent.CommonEventData.page_num, sPaginator.groups.size)
                    if (sPaginator.section.tocSection.feedType == "board" && sPaginator.section.meta.rootTopic != null) {
                        event.set(UsageEvent.CommonEventData.section_id, sPaginator.section.meta.rootTopic)
                    }
                    event.set(UsageEvent.CommonEventData.method, if (sPaginator.section.tapToReload) "tap_to_reload" else "never_load_more")
                    event.set(UsageEvent.CommonEventData.number_items,
                            FlipboardManager.instance.user.sections.count { !it.isCoverStories() })
                    event.set(UsageEvent.CommonEventData.tap_count, sPaginator.section.items.size)
                    event.submit()
                    sPaginator.loggedEndOfFeed = true
                }
            }
        }
        pagerView.addFlipStateListener(flipStateListener)
        // Each selected page updates the paginator's index, triggers fetching, ad insertion and
        // pagination, counts a flip and tracks the page.
        pagerView.addPageChangeListener(object : FlipView.PageChangeListener {
            override fun onPageSelected(position: Int, fromUser: Boolean) {
                val sPaginator = paginator
                sPaginator.pageIndex = position
                sPaginator.fetchMoreIfNeeded(sPaginator.pageIndex)
                sPaginator.insertAdIntoUngroupedItems()
                sPaginator.paginateAll()
                // From the second page on, a pending rate-me prompt is placed at the front of the
                // ungrouped items, with a time-based id. The launch count and time are saved to
                // preferences.
                if (sPaginator.pageIndex > 0 && HappyUserTracker.consumePending()) {
                    val rateMePage = FeedItem().apply {
                        type = "synthetic-rate-me"
                        id = "synthethic-rate-me-${System.currentTimeMillis()}"
                    }
                    sPaginator.ungroupedItems = listOf(rateMePage) + sPaginator.ungroupedItems
                    FlipboardManager.instance.preferences.edit()
                            .putInt("rate_launch", FlipboardManager.instance.launchCount)
                            .putLong("rate_time", System.currentTimeMillis())
                            .apply()
                }
                // A second fetch check when two or fewer groups remain ahead. Example: 10 groups
                // with pageIndex 8 gives 2.
                if (sPaginator.groups.size - sPaginator.pageIndex <= 2) {
                    sPaginator.fetchMoreIfNeeded(sPaginator.pageIndex)
                }
                sectionUsage.setFlipCount(sectionUsage.session.flipCount + 1)
                PageTracker.trackPage(position, paginator.groups)
                // Shows the pending invite prompt on reaching page 1 of a section that has a
                // section cover item.
                if (position == 1 && section.items.any { it.isSectionCover }) {
                    GroupMagazineInviteHelper.showPendingPrompt(ContextUtil.getActivity(pagerView), section)
                }
            }
        })
        // Runs on every layout but acts only when the FlipView size changes. It stores the new
        // viewport and then runs LayoutSizeUpdater on the main thread.
        globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val sPaginator = paginator
            val viewportWidth = flipView.width
            val height = flipView.height
            if (sPaginator.viewportWidth != viewportWidth || sPaginator.viewportHeight != height) {
                sPaginator.viewportWidth = viewportWidth
                sPaginator.viewportHeight = height
                ViewUtils.runOnMain(Observable.empty<Any>()).doOnCompleted(LayoutSizeUpdater(sPaginator)).subscribe()
            }
        }
    }
}
