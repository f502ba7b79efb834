/*
 * Builds the curated package feed screen and keeps it in step with a Section. The constructor
 * inflates a tablet or phone layout, wires the back, share and flip buttons, attaches the
 * RecyclerView and pull-to-refresh, and starts a refresh. Section progress events arrive on the
 * main thread and become PackageItem rows appended to the adapter. Stopped without endsUpdate
 * clears the list, and Completed stops the spinner, appends an EndItem for stub sections and
 * records the visible rows. Usage figures such as taps, sub-activity time and session end are kept
 * in the shared SectionUsageTracker, and each Rx subscription lasts only as long as the view it is
 * bound to.
 */
package flipboard.curatedpackage

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.ItemClickHandler
import flipboard.gui.section.SectionItemMenus
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionUsageTracker
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.toolbox.BuildInfo
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.ErrorSubscriber
import flipboard.util.SocialActions
import flipboard.util.bindTo

/**
 * The constructor does all the setup. navFrom is a var because the background handler replaces it
 * with "background" after ending a session, so later session reports carry that value.
 */
class PackageFeedController(activity: FlipboardActivity, val section: Section, var navFrom: String) {
    /**
     * Set to true by item, author and share actions only. URL, overflow, flip and sync actions
     * leave it unchanged.
     */
    var userInteracted = false
    val state = SectionUsageTracker(true)
    val adapter: PackageAdapter
    /**
     * Assigned once in init and read-only from outside. The layout is inflated with a null parent,
     * which is why the lint warning is suppressed.
     */
    @SuppressLint("InflateParams")
    lateinit var rootView: View
        private set

    /**
     * One listener serves both the adapter's rows and the header buttons wired in init, so both
     * paths update userInteracted and the tracker the same way.
     */
    private val actionListener = object : ActionListener {
        override fun onItemClick(item: ValidItem, itemView: View) {
            userInteracted = true
            // Derives the new count from the session's current count, so each item click adds
            // exactly one.
            state.setTapCount(state.session.itemTappedCount + 1)
            ItemClickHandler.openPostItem(item, section, 0, activity, false, itemView, "layout")
        }

        override fun onAuthorClick(link: FeedSectionLink) {
            userInteracted = true
            SectionNavigator.ofLink(link, null, null).launch(activity, "layout")
        }

        override fun onUrlClick(url: String) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        override fun onOverflowClick(item: FeedItem, overflowButton: View, itemView: View) {
            // The menu is shown with rootView as well as the tapped views, so rootView must
            // already be inflated, which init guarantees before any row exists.
            SectionItemMenus.showItemOverflowMenu(activity, overflowButton, item, section, itemView, rootView, R.color.true_black, true)
        }

        override fun onShare() {
            userInteracted = true
            SocialActions.shareSection(activity, section, "layout")
        }

        override fun onFlip() {
            SocialActions.flipSection(activity, section, "layout", R.color.true_black)
        }

        override fun onSync() {
            // Fetches the next page after the section's last item, and that page arrives later as
            // ItemChanged events.
            SectionUpdater.loadMoreFromLastItem(section)
        }
    }

    /**
     * The same instance is handed to both the adapter and the RecyclerView.
     */
    private val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

    interface ActionListener {
        fun onItemClick(item: ValidItem, itemView: View)
        fun onAuthorClick(link: FeedSectionLink)
        fun onUrlClick(url: String)
        fun onOverflowClick(item: FeedItem, overflowButton: View, itemView: View)
        fun onShare()
        fun onFlip()
        fun onSync()
    }

    /**
     * This block runs after the property initializers above, so actionListener and layoutManager
     * already exist. Moving it above them would pass nulls to PackageAdapter.
     */
    init {
        adapter = PackageAdapter(layoutManager, actionListener)

        rootView = LayoutInflater.from(activity).inflate(
            if (FlipboardManager.instance.isTablet) R.layout.package_feed_tablet else R.layout.package_feed,
            null)
        rootView.findViewById<View>(R.id.package_feed_back_button).setOnClickListener { activity.onBackPressed() }
        rootView.findViewById<View>(R.id.package_feed_share_button).setOnClickListener { actionListener.onShare() }
        rootView.findViewById<View>(R.id.package_feed_flip_button).setOnClickListener { actionListener.onFlip() }

        val wrapper = rootView.findViewById<ActivePageRecyclerViewWrapper>(R.id.package_feed_recyclerview_wrapper)
        val recyclerView = wrapper.recyclerView
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // Visible rows are recorded only when a scroll settles, not on every scrolled frame.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only handle the visible items once scrolling has stopped.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    handleItems(adapter.getVisibleItems())
                }
            }
        })

        // End session if app backgrounded.
        BuildInfo.events.filter { it == BuildInfo.Event.BACKGROUND }.doOnNext {
            // The sessionActive check keeps repeated BACKGROUND events from ending the same
            // session twice.
            if (state.session.sessionActive) {
                state.endSession(section, navFrom)
                navFrom = "background"
            }
        }.bindTo(recyclerView).subscribe()

        // Track total sub-activities time.
        SectionUsageTracker.listeners.events().filter { it.sectionId == section.tocSection.remoteid }.doOnNext {
            state.setSubActivitiesTime(state.session.subActivitiesTime + it.timeSpent)
        }.bindTo(recyclerView).subscribe()

        // Pull to refresh.
        val swipeRefreshLayout = wrapper.swipeRefreshLayout
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red)
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                SectionUpdater.refreshSection(section, false)
            }
        })

        // Listen to section's progress.
        ViewUtils.observeOnMain<Section.ProgressEvent>(section.messages.events()).doOnNext {
            when (it) {
                is Section.ProgressEvent.Stopped -> {
                    // Stopped without endsUpdate means a fresh load is starting, so the old rows
                    // are dropped before new ItemChanged events refill the list.
                    if (!it.endsUpdate) {
                        adapter.items.clear()
                        adapter.notifyDataSetChanged()
                    }
                }
                is Section.ProgressEvent.ItemChanged -> {
                    // Items that cannot become a ValidItem are skipped without touching the list.
                    val item = it.item.toValidItem()
                    if (item != null) {
                        // The size is captured before any add so that a single range notification
                        // can cover every row appended by this event.
                        val position = adapter.items.size
                        val items = adapter.items
                        val inserted = when (item) {
                            is FranchiseItem -> {
                                var inserted = false
                                if (!item.title.isNullOrBlank()) {
                                    inserted = true
                                    items.add(GroupHeaderItem(item))
                                }
                                val isNumbered = item.numbered
                                var number = 1
                                for (child in item.items) {
                                    val itemWrapper = PackageAdapter.createItem(child, item, if (isNumbered) number else null)
                                    if (itemWrapper != null) {
                                        inserted = true
                                        items.add(itemWrapper)
                                        number++
                                    }
                                }
                                // True if a header or at least one child row was added.
                                inserted
                            }
                            else -> {
                                val itemWrapper = PackageAdapter.createItem(item, null, null)
                                if (itemWrapper != null) {
                                    items.add(itemWrapper)
                                    true
                                } else {
                                    false
                                }
                            }
                        }
                        if (inserted) {
                            // For example, with position 5, a header plus 3 children brings the
                            // size to 9, so 4 rows are reported as inserted at 5.
                            val inserted = items.size - position
                            adapter.notifyItemRangeInserted(position, inserted)
                        }
                    }
                }
                is Section.ProgressEvent.Completed -> {
                    swipeRefreshLayout.isRefreshing = false
                    // Only stub sections get an EndItem row appended after loading completes.
                    if (section.isStub) {
                        // Append the end item.
                        val position = adapter.items.size
                        adapter.items.add(EndItem())
                        adapter.notifyItemInserted(position)
                    }
                    // Records the rows visible once loading finishes, because no scroll event may
                    // follow.
                    handleItems(adapter.getVisibleItems())
                }
                is Section.ProgressEvent.Failed -> {
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        }.bindTo(rootView).subscribe(ErrorSubscriber())

        // Refresh.
        swipeRefreshLayout.isRefreshing = SectionUpdater.refreshSection(section, false)
    }

    /**
     * Passes each visible FeedItemWrapper's legacy item to state.onItemTapped and marks the end of
     * the feed as reached when an EndItem is visible. Other row types are ignored.
     */
    fun handleItems(items: List<PackageItem>) {
        items.forEach { item ->
            when (item) {
                is FeedItemWrapper<*> -> state.onItemTapped(section, item.item.legacyItem, navFrom)
                is EndItem -> state.session.reachedEndOfFeed = true
            }
        }
    }
}
