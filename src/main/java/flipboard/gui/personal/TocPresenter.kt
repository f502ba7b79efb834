/*
 * Shows the user's followed sections as a tile grid, with a search bar and a sort and filter menu
 * above it, and exposes the inflated layout as a TitledView. Section lists come from the user at
 * construction and on each SectionsChanged event, and go through updateSections into the working
 * list sections. updateDisplayList then derives displaySections from the current category, search
 * text and order, and sends a DiffUtil result to TileAdapter. Drag and drop and move-to-top
 * reorder both lists locally and then tell the user object; both are allowed only while the full
 * list is shown, so adapter positions match sections. Whenever scrolling stops or a layout pass
 * settles, refreshVisibleSections asks SectionUpdater to refresh stale tiles on and near the
 * screen.
 */
package flipboard.gui.personal

import android.annotation.SuppressLint
import android.support.v7.util.DiffUtil
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import com.jakewharton.rxbinding.widget.RxTextView
import com.nispok.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.HeaderSpacingItemDecoration
import flipboard.gui.OverflowMenu
import flipboard.gui.TitledView
import flipboard.gui.dragdrop.DragAndDropCallback
import flipboard.gui.getColor
import flipboard.gui.getDimension
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.component.SectionMenuActions
import flipboard.res.AppResources
import flipboard.service.AppContextHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.SectionsChanged
import flipboard.service.User
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.getDrawableCompat
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.Log
import flipboard.util.bindTo
import rx.Observable
import rx.functions.Action1
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

/**
 * skipFirstSection keeps the user's first section in the grid and changes every index mapping to
 * the user's list. postLayout sizes the column count from the measured width. refreshFlags is
 * passed unchanged to SectionUpdater.refreshSections.
 */
class TocPresenter(
        private val activity: FlipboardActivity,
        showHeader: Boolean,
        postLayout: Boolean = false,
        private val skipFirstSection: Boolean = false,
        private val refreshFlags: Int = 3) : TitledView {

    private val briefing = false
    private var filtered: Boolean = false
    /**
     * Current vertical translation of the filter bar, kept between minus the bar height and 0 by
     * the scroll listener.
     */
    private var headerOffset: Float = 0f

    private val onOverflowClick: ((View) -> Unit)? = null


    private val filterBarHeight: Int by getDimension(activity, AppResources.Dimen.toc_filter_bar_height)
    private val grayMedium: Int by getColor(activity, AppResources.ColorRes.gray_medium)
    private val brandRed: Int by getColor(activity, AppResources.ColorRes.brand_red)

    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity).inflate(if (showHeader) AppResources.LayoutRes.toc_with_header else AppResources.LayoutRes.toc, null)
    private val filterBarContainer: View = contentView.findViewById(AppResources.IdRes.toc_filter_bar_container)
    private val searchBar: EditText = contentView.findViewById(AppResources.IdRes.toc_search_bar)
    private val filterButton: FLChameleonImageView = contentView.findViewById(AppResources.IdRes.toc_filter_button)
    val recyclerView: RecyclerView = contentView.findViewById(AppResources.IdRes.toc_recyclerview)
    private val frameLayout: FrameLayout = contentView.findViewById(AppResources.IdRes.toc_frame_layout)

    /**
     * The adapter reads displaySections, so every change to that list must be followed by a notify
     * call or a dispatched diff.
     */
    private val adapter = TileAdapter()
    private val layoutManager = GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false)

    /**
     * The user's sections in user order, without a leading cover stories entry unless
     * skipFirstSection is set.
     */
    private val sections = mutableListOf<Section>()
    /**
     * The subset and order actually shown; it equals sections only in the full view.
     */
    private val displaySections = mutableListOf<Section>()

    /**
     * The last applied settings, kept so that a change to one of the three (search, category or
     * order) preserves the other two.
     */
    private var filterCategory: FilterCategory = FilterCategory.ALL
    private var searchText: CharSequence = ""
    private var sortOrder: SortOrder = SortOrder.USER_DEFINED

    /**
     * Invoked when the recycler view state changes between 'idle' and 'dragging'.
     */
    private val onDragStateChanged: ((Boolean) -> Unit)? = null

    /**
     * Passed to SectionNavigator as the launch source when a tile is opened.
     */
    private val tocSource = if (briefing) "briefing_toc" else "toc"
    override val view = contentView

    init {
        if (showHeader) {
            val refreshButton = contentView.findViewById<View>(AppResources.IdRes.toc_refresh_button)
            if (briefing && FlipboardManager.instance.user.hasNoFlipboardAccount()) {
                refreshButton.visibility = View.GONE
            } else {
                refreshButton.setOnClickListener { forceRefresh() }
            }
            if (onOverflowClick != null) {
                val overflowButton = contentView.findViewById<View>(AppResources.IdRes.toc_overflow_button)
                overflowButton.visibility = View.VISIBLE
                overflowButton.setOnClickListener { onOverflowClick.invoke(it) }
            }
        }

        // Tinted search icon at the start of the search bar
        val searchIcon = activity.getDrawableCompat(AppResources.DrawableRes.search)
        searchIcon.setColorFilter(ColorUtil.colorFilter(activity, AppResources.ColorRes.gray_medium))
        searchIcon.setBounds(0, 0, searchIcon.intrinsicWidth, searchIcon.intrinsicHeight)
        searchBar.setCompoundDrawables(searchIcon, null, null, null)

        // Reapplies the filter only after typing has paused for 500 ms, on the main thread,
        // keeping the current category and order; updateDisplayList then stores the text in
        // searchText.
        RxTextView.textChanges(searchBar)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .doOnNext(Action1 { textInput -> applyFilter(filterCategory, textInput, sortOrder) })
                .subscribe()

        searchBar.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                searchBar.requestFocus()
            }
            // Returning false leaves the event to the EditText, so cursor placement and the
            // keyboard still work after focus is requested.
            false
        }

        if (briefing) {
            filterButton.visibility = View.GONE
        } else {
            // Each entry is checked when it matches the current state, and choosing one re-runs
            // applyFilter with only that setting changed, which also scrolls back to the top.
            filterButton.setOnClickListener {
                val actionSheet = ActionSheet.create(activity)
                actionSheet.addActionFromResources(AppResources.StringRes.sort_toc_tiles_by_my_order, 0, sortOrder == SortOrder.USER_DEFINED, false, {
                    applyFilter(filterCategory, searchText, SortOrder.USER_DEFINED)
                })
                actionSheet.addActionFromResources(AppResources.StringRes.sort_toc_tiles_alphabetical, 0, sortOrder == SortOrder.ALPHABETICAL, false, {
                    applyFilter(filterCategory, searchText, SortOrder.ALPHABETICAL)
                })
                actionSheet.addDivider()
                actionSheet.addActionFromResources(AppResources.StringRes.all_tiles, 0, filterCategory == FilterCategory.ALL, false, {
                    applyFilter(FilterCategory.ALL, searchText, sortOrder)
                })
                actionSheet.addActionFromResources(AppResources.StringRes.sort_toc_tiles_by_just_people, 0, filterCategory == FilterCategory.PROFILES, false, {
                    applyFilter(FilterCategory.PROFILES, searchText, sortOrder)
                })
                actionSheet.addActionFromResources(AppResources.StringRes.sort_toc_tiles_by_just_magazines, 0, filterCategory == FilterCategory.MAGAZINES, false, {
                    applyFilter(FilterCategory.MAGAZINES, searchText, sortOrder)
                })
                actionSheet.addActionFromResources(AppResources.StringRes.sort_toc_tiles_by_social_sources, 0, filterCategory == FilterCategory.SOCIAL_SOURCES, false, {
                    applyFilter(FilterCategory.SOCIAL_SOURCES, searchText, sortOrder)
                })
                actionSheet.show()
            }
        }

        recyclerView.layoutManager = layoutManager
        // ItemTouchHelper calls back into TileAdapter's DragAndDropAdapter methods (canDrag,
        // onItemMoved, onItemDropped, onActionStateChanged) through this callback.
        val dragAndDropCallback = DragAndDropCallback(adapter, layoutManager, true)
        ItemTouchHelper(dragAndDropCallback).attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var scrollState = 0

            override fun onScrollStateChanged(view: RecyclerView, newState: Int) {
                // State 0 is idle, so stale sections are refreshed once scrolling has stopped
                // rather than on every frame.
                if (newState == 0) {
                    refreshVisibleSections(false)
                }
                // Hides the keyboard once per gesture, on the move out of idle, not on every later
                // state change.
                if (scrollState == 0 && newState != 0) {
                    ViewUtils.hideSoftKeyboard(activity)
                }
                scrollState = newState
            }

            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView reports a zero-distance scroll after a layout pass, so this
                // refreshes sections after list changes that involve no user scroll.
                if (dx == 0 && dy == 0) {
                    refreshVisibleSections(false)
                }
                // Slide the filter bar out of view while scrolling down
                headerOffset = (headerOffset - dy).coerceIn(-computeFilterBarHeight().toFloat(), 0f)
                filterBarContainer.translationY = headerOffset
            }
        })

        // Fills the grid from the user's current sections without forcing tiles to rebind.
        updateSections(FlipboardManager.instance.user.sections, false)

        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Only SectionsChanged events are kept, and sample lets through at most the latest
                // one per 100 ms. A true event.changed makes TileDiffCallback treat every tile as
                // changed, so all tiles rebind.
                User.eventBus.events()
                        .filter(rx.functions.Func1<Any, Boolean> { it is SectionsChanged })
                        .bindTo(v)
                        .sample(100, TimeUnit.MILLISECONDS)
                        .observeOnMain()
                        .doOnNext(Action1 { userEvent ->
                            val event = userEvent as SectionsChanged
                            updateSections(event.user.sections, event.changed)
                            refreshVisibleSections(false)
                        })
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })

        if (postLayout) {
            // Posting defers the work until the view has a measured width; before layout the width
            // is 0, which would always give the minimum of two columns.
            recyclerView.post {
                val maxTileSize = activity.resources.getDimensionPixelSize(AppResources.Dimen.toc_tile_maximum_size)
                // Columns = ceil(width / max tile size), at least 2: width 1080 and max 400 give
                // ceil(2.7) = 3; width 300 gives 1, raised to 2.
                layoutManager.setSpanCount(ceil(recyclerView.width.toFloat() / maxTileSize).toInt().coerceAtLeast(2))
                recyclerView.addItemDecoration(HeaderSpacingItemDecoration(layoutManager.spanCount, computeFilterBarHeight()))
                recyclerView.addItemDecoration(GridSpacingItemDecoration(activity, layoutManager.spanCount))
            }
        } else {
            // Without postLayout the decorations use 2 columns, matching the span count the
            // GridLayoutManager was built with.
            recyclerView.addItemDecoration(HeaderSpacingItemDecoration(2, computeFilterBarHeight()))
            recyclerView.addItemDecoration(GridSpacingItemDecoration(activity, 2))
        }
    }

    /**
     * Submits a toc enter usage event with the given title as nav_from, then may schedule the
     * rearrange hint.
     */
    override fun setTitle(title: String) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
        event.set(UsageEvent.CommonEventData.type, "all")
        event.set(UsageEvent.CommonEventData.nav_from, title)
        event.submit()

        // The preference flag is set when the snackbar is shown, so the hint appears after a one
        // second delay and only until it has been shown once.
        if (briefing && !AppContextHolder.preferences().getBoolean("has_show_rearrange_hint", false)) {
            Observable.timer(1, TimeUnit.SECONDS)
                    .observeOnMain()
                    .doOnNext(Action1<Long> {
                        Snackbar.with(activity).text(AppResources.StringRes.toc_rearrange_hint).duration(Snackbar.SnackbarDuration.LENGTH_LONG).show(frameLayout)
                        val preferences = AppContextHolder.preferences().edit()
                        preferences.putBoolean("has_show_rearrange_hint", true)
                        preferences.apply()
                    })
                    .bindTo(frameLayout)
                    .subscribe()
        }
    }

    override fun refresh() {

    }

    /**
     * Tiles are matched by their tocSection remoteid, and forceChanged makes every matched pair
     * report changed contents so those tiles rebind. Two sections that both lack a remoteid also
     * compare equal.
     */
    private class TileDiffCallback(private val oldList: List<Section>, private val newList: List<Section>, private val forceChanged: Boolean) : DiffUtil.Callback() {

        override fun getOldListSize() = oldList.size

        override fun getNewListSize() = newList.size

        override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
            return oldList.getOrNull(oldPosition)?.tocSection?.remoteid == newList.getOrNull(newPosition)?.tocSection?.remoteid
        }

        override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
            return !forceChanged && areItemsTheSame(oldPosition, newPosition)
        }
    }

    /**
     * Binds displaySections into tile views and applies drag-and-drop reordering to both sections
     * and displaySections.
     */
    inner class TileAdapter : RecyclerView.Adapter<TileAdapter.TileViewHolder>(), DragAndDropCallback.DragAndDropAdapter {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
            return TileViewHolder(parent)
        }

        override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
            // Set placeholder color
            holder.tileView.imageView.applyColors()
            // Placeholder colours cycle through the four resources by position: position 5 uses
            // index 5 % 4 = 1.
            holder.tileView.placeholderResId = holder.placeholderResIds[position % holder.placeholderResIds.size]

            // Set section/magazine/profile info
            val section = displaySections[position]
            holder.tileView.section = section

            // Set tile options button action
            holder.optionsButton.setOnClickListener {
                val menu = OverflowMenu(activity, it)
                // The first movable slot is position 0, or position 1 when skipFirstSection keeps
                // the first section in place, so only tiles below it offer "move to top".
                val canMoveToTop = holder.adapterPosition >= (if (skipFirstSection) 2 else 1)

                if (filtered && canMoveToTop) {
                    menu.addItem(AppResources.StringRes.action_sheet_move_to_top, true, moveToTopCallback(holder, section))
                }
                if (!briefing) {
                    SectionMenuActions.addSectionMenuItems(menu, activity, section,
                            UsageEvent.MethodEventData.overflow_menu, "toc", false)
                }
                // Unfollow is enabled only while more than one section remains (more than two with
                // skipFirstSection), so the last one cannot be removed from here.
                menu.addItem(AppResources.StringRes.unfollow_button, sections.size > if (skipFirstSection) 2 else 1, unfollowCallback(holder, section))
                menu.menu.show()
            }
            // The cover stories tile gets no options button.
            holder.optionsButton.visibility = if (section.isCoverStories) View.GONE else View.VISIBLE

        }

        override fun getItemCount(): Int {
            return displaySections.size
        }

        // DragAndDropAdapter Impl

        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            // Both lists are moved at the same indices, which is valid because canDrag permits
            // dragging only when displaySections equals sections.
            val dragIndex = draggedViewHolder.adapterPosition
            val hoverIndex = hoverOverViewHolder.adapterPosition

            sections.add(hoverIndex, sections.removeAt(dragIndex))
            displaySections.add(hoverIndex, displaySections.removeAt(dragIndex))

            notifyItemMoved(dragIndex, hoverIndex)
        }

        override fun onItemDropped(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, toPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            if (fromPosition != toPosition) {
                // Adapter positions are shifted by one when skipFirstSection is false, because
                // updateSections drops the user's first entry when it is cover stories. Example: a
                // drop from 2 to 0 becomes moveSection(3, 1).
                val initialIndex = if (!skipFirstSection) fromPosition + 1 else fromPosition
                val finalIndex = if (!skipFirstSection) toPosition + 1 else toPosition
                FlipboardManager.instance.user.moveSection(initialIndex, finalIndex)
            }
        }

        /**
         * filtered is true only in the full view, so reordering is blocked while searching,
         * filtering by category or sorting alphabetically. With skipFirstSection the tile at
         * position 0 also stays fixed.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder) = filtered && (!skipFirstSection || viewHolder.adapterPosition > 0) // items can only be reordered in unfiltered full view mode

        override fun onActionStateChanged(actionState: Int) {
            // Reports true while a drag or swipe is active and false when the helper returns to
            // idle.
            onDragStateChanged?.invoke(actionState != ItemTouchHelper.ACTION_STATE_IDLE)
        }

        inner class TileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.toc_grid_tile, parent, false)) {
            val tileView: TocGridTile = itemView as TocGridTile
            val optionsButton: View = tileView.findViewById(AppResources.IdRes.toc_grid_tile_options)
            val placeholderResIds = intArrayOf(AppResources.ColorRes.toc_tile_placeholder_1, AppResources.ColorRes.toc_tile_placeholder_2, AppResources.ColorRes.toc_tile_placeholder_3, AppResources.ColorRes.toc_tile_placeholder_4)

            init {
                // The section is read from the tile at click time, so a recycled holder opens the
                // section it is currently bound to.
                tileView.setOnClickListener {
                    val section = tileView.section
                    if (section != null) {
                        SectionNavigator.of(section).launch(activity, tocSource)
                    }
                }
            }
        }
    }

    private fun computeFilterBarHeight(): Int {
        return filterBarHeight
    }

    /**
     * Setting the timestamp to 0 makes the elapsed-time check in refreshVisibleSections pass for
     * these sections; only those near the screen are actually refreshed.
     */
    fun forceRefresh() {
        for (section in FlipboardManager.instance.sectionsToRefresh()) {
            section.lastUpdateTime2 = 0
        }
        refreshVisibleSections(true)
    }

    /**
     * The incoming list is copied, so later edits never touch the caller's list. Example: [cover
     * stories, A, B] becomes [A, B] unless skipFirstSection is set; [A, cover stories] is kept
     * whole because only index 0 is checked.
     */
    private fun updateSections(sectionList: List<Section>, changed: Boolean) {
        val newSections = sectionList.toMutableList()
        val coverStoriesSection = newSections.firstOrNull()
        if (!skipFirstSection && (coverStoriesSection != null) && coverStoriesSection.isCoverStories) {
            // Remove cover stories section, but only if it is the first section
            newSections.removeAt(0)
        }
        sections.clear()
        sections.addAll(newSections)
        // Keeps the current category, search and order, and does not reset the scroll position, so
        // the view stays in place when sections change.
        updateDisplayList(filterCategory, searchText, sortOrder, false, changed)
    }

    /**
     * User-driven changes always scroll back to the top and show the filter bar again.
     */
    private fun applyFilter(category: FilterCategory, searchText: CharSequence, sortOrder: SortOrder) {
        updateDisplayList(category, searchText, sortOrder, true, false)
    }

    private fun updateDisplayList(filterCategory: FilterCategory, searchText: CharSequence, sortOrder: SortOrder, resetScrollPosition: Boolean, changed: Boolean) {
        // The old contents are snapshotted before clearing because DiffUtil needs both lists.
        val oldList = displaySections.toList()
        displaySections.clear()
        val isAll = filterCategory === FilterCategory.ALL
        val isFiltered = searchText.isNotBlank()
        val isDefaultOrder = sortOrder === SortOrder.USER_DEFINED
        // The full view needs all three defaults: category ALL, blank search text and user order.
        val isFull = isAll && !isFiltered && isDefaultOrder

        if (isFull) {
            displaySections.addAll(sections)
        } else { // Filter cases

            // Build up a filter sequence
            var filterSequence = sections.asSequence()
            if (!isAll) {
                filterSequence = filterSequence.filter { s: Section ->
                    filterCategory === categoryOf(s)
                }
            }

            if (isFiltered) {
                // Search text filter
                val search = searchText.toString().toLowerCase()

                filterSequence = filterSequence.filter { s: Section ->
                    s.title.contains(search, ignoreCase = true)
                            || s.serviceName.contains(search)
                            || if (s.serviceName == "twitter") s.tocSection.userid?.contains(search) ?: false else false
                }
            }

            if (sortOrder == SortOrder.ALPHABETICAL) {
                // Sorting runs after filtering and is stable, so titles that compare equal
                // ignoring case keep their user order.
                filterSequence = filterSequence.sortedWith(Comparator { first, second -> first.title.compareTo(second.title, ignoreCase = true) })

            }

            for (s in filterSequence) {
                displaySections.add(s)
            }
        }

        // The result is dispatched to the adapter as move, insert, remove and change notifications
        // instead of a full reload.
        DiffUtil.calculateDiff(TileDiffCallback(oldList, displaySections, changed)).dispatchUpdatesTo(adapter)
        if (resetScrollPosition) {
            recyclerView.scrollToPosition(0)
            headerOffset = 0f
            filterBarContainer.translationY = 0f
        }

        // Despite its name, filtered is true only in the full view; canDrag and the move-to-top
        // menu item depend on this.
        filtered = isFull
        // The parameters shadow the fields, so this is used to store the applied settings.
        this.filterCategory = filterCategory
        this.searchText = searchText
        this.sortOrder = sortOrder
        // The filter button turns red only for a non-default category or alphabetical order;
        // search text alone leaves it gray.
        filterButton.setDefaultColor(if (isAll && isDefaultOrder) grayMedium else brandRed)

    }

    /**
     * Move-to-top is offered only in the full view, so the holder position indexes sections
     * directly. Example with skipFirstSection false and position 4: the section is reinserted at 0
     * and the user is told moveSection(5, 1); with skipFirstSection true it goes to index 1 and
     * the call is moveSection(4, 1).
     */
    private fun moveToTopCallback(holder: TileAdapter.TileViewHolder, section: Section): () -> Unit {
        return {
            val position = holder.adapterPosition
            // Cover stories were stripped from sections but stay at index 0 of the user's list.
            val userOffset = if (!skipFirstSection) 1 else 0
            sections.removeAt(position)
            sections.add(if (skipFirstSection) 1 else 0, section)
            // Rebuilds the full user-order list so the moved tile appears at the top, and scrolls
            // there.
            applyFilter(FilterCategory.ALL, "", SortOrder.USER_DEFINED)
            FlipboardManager.instance.user.moveSection(position + userOffset, (if (skipFirstSection) 1 else 0) + userOffset)
        }
    }

    /**
     * Only the user object is told; sections and displaySections are not changed here.
     */
    private fun unfollowCallback(holder: TileAdapter.TileViewHolder, section: Section): () -> Unit {
        return {
            FlipboardManager.instance.user.unfollowSection(section)
        }
    }


    companion object Tiles {
        /**
         * Any service other than "flipboard" counts as a social source; flipboard sections are
         * profiles or magazines. ALL is never returned.
         */
        fun categoryOf(section: Section): FilterCategory {
            if (section.serviceName != "flipboard") {
                return FilterCategory.SOCIAL_SOURCES
            }
            if (section.isProfile) {
                return FilterCategory.PROFILES
            }
            return FilterCategory.MAGAZINES
        }
    }

    private val log = Log.getLog("toc")

    /**
     * Being inline with a lambda argument, the message is built only when logging is enabled. The
     * tag gets the log's name unless this is the main log.
     */
    private inline fun logDebug(message: () -> String) {
        if (log.isEnabled) {
            val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
            android.util.Log.d(tag, message())
        }
    }

    /**
     * Refreshes shown sections from two before the first visible index to two after the last one,
     * skipping those updated recently. Nothing is refreshed in briefing mode for users without a
     * Flipboard account.
     */
    private fun refreshVisibleSections(forceRefresh: Boolean) {
        if (FlipboardManager.instance.isInBriefing && FlipboardManager.instance.user.hasNoFlipboardAccount()) {
            return
        }
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        val totalVisible = lastVisible - firstVisible + 1
        logDebug { "Visible indices: [$firstVisible, $lastVisible] | total: $totalVisible" }

        if (totalVisible == 0) {
            return
        }

        // Search a few sections beyond what is currently on screen
        val displayListCopy = ArrayList(displaySections)
        // Example: visible indices 3 to 8 in a 20-item list give indices 1 to 10; visible 0 to 5
        // in a 7-item list give 0 to 6.
        val firstIndex = Math.max(0, firstVisible - 2)
        val lastIndex = Math.min(lastVisible + 2, displayListCopy.size - 1)
        logDebug { "Attempting to refresh sections at indices: $firstIndex -> $lastIndex" }

        // Keyed by display index, so each section is queued at most once; only the values go to
        // SectionUpdater.
        val sectionsToRefresh = ArrayMap<Int, Section>(lastIndex - firstIndex + 1)
        val now = System.currentTimeMillis()
        for (i in firstIndex..lastIndex) {
            val section = displayListCopy[i]
            val timeElapsed = now - section.lastUpdateTime2
            // Sections updated within the last ten minutes are skipped unless they need a refresh
            if (timeElapsed > 600000L || section.needsRefresh()) {
                logDebug { "Refreshing $i : ${section.displayTitle}" }
                sectionsToRefresh[i] = section
            } else {
                logDebug { "Skipping $i : ${section.displayTitle} (updated ${timeElapsed / 1000f / 60f} minutes ago)" }
            }
        }

        if (sectionsToRefresh.isNotEmpty()) {
            val sections = sectionsToRefresh.values
            SectionUpdater.refreshSections(sections, !forceRefresh, refreshFlags)
        }
    }

    /**
     * ALL means no category filter and is the default for the full view.
     */
    enum class FilterCategory {
        ALL, PROFILES, MAGAZINES, SOCIAL_SOURCES
    }

    /**
     * USER_DEFINED keeps the order of sections; ALPHABETICAL sorts by title ignoring case.
     */
    enum class SortOrder {
        USER_DEFINED, ALPHABETICAL
    }
}
