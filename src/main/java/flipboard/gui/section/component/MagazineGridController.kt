/*
 * Shows the user's magazines, contributor magazines and boards as one two-column RecyclerView
 * grid, with full-width header rows between the groups. populate builds the flat items list that
 * the inner adapter reads by position. Board events from the user's event bus then edit that list
 * in place: a removal drops a board tile and reports the new board count, and a change re-reads
 * one board tile. Owned magazine tiles can be dragged, or moved to the top from their overflow
 * menu. Each reorder changes the local list first and then sends a moveMagazine request naming the
 * magazine above as predecessor.
 */
package flipboard.gui.section.component

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import flipboard.core.R
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.gui.OverflowMenu
import flipboard.gui.bindView
import flipboard.gui.dragdrop.DragAndDropCallback
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIO
import flipboard.toolbox.subscribers.BasicSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import flipboard.util.bindTo
import flipboard.util.activity

/**
 * Lays out the grid and owns the list the adapter shows; onCountChanged is invoked only when a
 * board removal changes sectionCount.
 */
class MagazineGridController(private val recyclerView: RecyclerView, enableDragAndDrop: Boolean, private val optionsEnabled: Boolean, private val onCountChanged: ((Int) -> Unit)?) {

    var onItemClickListener: OnItemClickListener? = null
    /**
     * Inner adapter, so it reads items, dataLoaded and optionsEnabled straight from this
     * controller.
     */
    val adapter = MagazineGridAdapter()
    /**
     * Number of board tiles; set by populate and lowered by board removals.
     */
    var sectionCount: Int = 0
        private set
    /**
     * Flat list of header rows and tiles in display order; an adapter position is an index here.
     */
    val items = mutableListOf<MagazineGridItem>()
    /**
     * Turns true at the start of the first populate call and stays true; ownership, privacy and
     * byline logic wait on it.
     */
    var dataLoaded = false
        private set
    /**
     * Taken from the RecyclerView's context and used as the host for menus and section actions.
     */
    private val activity = recyclerView.activity

    init {
        // Two columns: tiles take one span each and headers take both.
        val layoutManager = GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(GridSpacingItemDecoration(recyclerView.context, 2))
        recyclerView.adapter = adapter
        // Header rows span both columns of the grid
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.getItemViewType(position) == 0) 2 else 1
            }
        }
        // Each attach opens a new event subscription tied to the RecyclerView through bindTo; the
        // detach callback does nothing itself.
        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                FlipboardManager.instance.user.userEventBus.observe(User.Message.BOARD_REMOVED, User.Message.BOARDS_CHANGED)
                        .bindTo(recyclerView)
                        .observeOnMain()
                        .doOnNext { event ->
                            when (event.message) {
                                User.Message.BOARD_REMOVED -> removeBoardById(event.section)
                                // A BOARDS_CHANGED event with no section is ignored.
                                User.Message.BOARDS_CHANGED -> event.section?.let { updateBoard(it) }
                                else -> {
                                }
                            }
                        }
                        .subscribe()
            }
            override fun onViewDetachedFromWindow(v: View) {}
        })
        // The adapter is passed to the callback as its DragAndDropAdapter, so the adapter's
        // canDrag, onItemMoved and onItemDropped handle the gestures.
        if (enableDragAndDrop) {
            val callback = DragAndDropCallback(adapter, layoutManager, true)
            val itemTouchHelper = ItemTouchHelper(callback)
            itemTouchHelper.attachToRecyclerView(recyclerView)
        }
    }

    /**
     * Rebuilds the whole list, so a second call replaces all earlier items. A header is added only
     * when some tile already precedes it. With no own magazines, two contributor magazines and one
     * section, the list is tile, tile, smart header, board: four items and no contributor header.
     * Null or empty lists add nothing.
     */
    fun populate(magazines: List<Magazine>?, contributorMagazines: List<Magazine>?, sections: List<TocSection>) {
        dataLoaded = true
        items.clear()
        if (magazines != null) {
            for (magazine in magazines) {
                items.add(MagazineGridItem.MagazineTile(magazine))
            }
        }

        if (contributorMagazines != null && contributorMagazines.isNotEmpty()) {
            if (items.size > 0) {
                items.add(MagazineGridItem.HeaderRow(FlipboardManager.instance.appContext.getString(R.string.contributor_magazines_title)))
            }
            for (magazine in contributorMagazines) {
                items.add(MagazineGridItem.MagazineTile(magazine))
            }
        }

        // Counts the sections passed in, even when the list is empty (count 0); onCountChanged is
        // not called here.
        sectionCount = sections.size
        if (sections.isNotEmpty()) {
            if (items.size > 0) {
                items.add(MagazineGridItem.HeaderRow(FlipboardManager.instance.appContext.getString(R.string.smart_magazines_title)))
            }
            for (tocSection in sections) {
                items.add(MagazineGridItem.BoardTile(tocSection))
            }
        }
        // One full refresh after all items are added, not one notification per item.
        adapter.notifyDataSetChanged()
    }

    /**
     * Matches the board tile by the section's remote id. Returns quietly if the section, its
     * tocSection or its remote id is null, or if no tile matches. For example, a count of 3
     * becomes 2 and onCountChanged gets 2; the count never goes below 0.
     */
    private fun removeBoardById(section: Section?) {
        val remoteid = section?.tocSection?.remoteid ?: return
        val boardGridItem = items.find { it is MagazineGridItem.BoardTile && it.tocSection.remoteid == remoteid }
        if (boardGridItem != null) {
            items.remove(boardGridItem)
            adapter.notifyDataSetChanged()
            sectionCount = Math.max(sectionCount - 1, 0)
            onCountChanged?.invoke(sectionCount)
        }
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * Scrolls to the first magazine or board tile whose remote id matches; headers are skipped and
     * no match means no scroll.
     */
    fun scrollToRemoteId(remoteId: String) {
        for (i in items.indices) {
            val magazineGridItem = items[i]
            if (magazineGridItem is MagazineGridItem.MagazineTile && magazineGridItem.magazine.remoteid == remoteId) {
                recyclerView.scrollToPosition(i)
                return
            } else if (magazineGridItem is MagazineGridItem.BoardTile && magazineGridItem.tocSection.remoteid == remoteId) {
                recyclerView.scrollToPosition(i)
                return
            }
        }
    }

    /**
     * Fetches board info on the IO scheduler and then, on the main thread, replaces the matching
     * tile with the section's current tocSection. The fetched value itself is not used. If the
     * tile was removed in the meantime, the index is -1 and nothing changes.
     */
    private fun updateBoard(section: Section) {
        FlipboardManager.instance.flap.client.getBoardInfo(section.boardId)
                .subscribeOnIO()
                .observeOnMain()
                .doOnNext {
                    val index = items.indexOfFirst { item -> item is MagazineGridItem.BoardTile && item.tocSection.remoteid == section.tocSection.remoteid }
                    if (index >= 0) {
                        items[index] = MagazineGridItem.BoardTile(section.tocSection)
                        adapter.notifyItemChanged(index)
                    }
                }
                .subscribe()
    }

    /**
     * Ownership is only decided after populate; before that, and for boards and headers, the
     * answer is false. Gates both drag and the move-to-top menu action.
     */
    internal fun isOwnedItem(item: MagazineGridItem): Boolean {
        if (dataLoaded && item is MagazineGridItem.MagazineTile) {
            return item.magazine.author.userid == FlipboardManager.instance.user.uid
        }
        return false
    }

    interface OnItemClickListener {
        fun onItemClick(item: MagazineGridItem)
    }

    inner class MagazineGridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragAndDropCallback.DragAndDropAdapter {
        /**
         * A view type of 0 is treated as a header by onCreateViewHolder, by onBindViewHolder and
         * by the span lookup.
         */
        override fun getItemViewType(position: Int): Int = items.get(position).viewType

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> HeaderViewHolder(parent)
                else -> MagazineTileViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is MagazineTileViewHolder) {
                val magazineGridItem = items[position]
                holder.magazineGridItem = magazineGridItem
                // Cycles through the placeholder list by position. With four placeholders,
                // position 5 uses the second one.
                val placeholderId = SectionMenuActions.getPlaceholderIds()[position % SectionMenuActions.getPlaceholderIds().size]
                holder.tileView.apply {
                    if (magazineGridItem is MagazineGridItem.MagazineTile) {
                        val magazine = magazineGridItem.magazine
                        // Views are recycled, so every bind clears the image and resets icons and
                        // text before the item's own values are applied.
                        backgroundImageView.clear()
                        ImageManager.with(context)
                                .placeholder(placeholderId)
                                .withImage(magazine.image)
                                .into(backgroundImageView)
                        privateIconView.visibility = View.GONE
                        typeIconView.visibility = View.GONE
                        subtitleTextView.text = ""
                        titleTextView.text = magazine.title

                        // The privacy icon shows for magazines that are not visible. A magazine by
                        // another user gets the group icon and a byline built from the author's
                        // display name, or a null subtitle if there is no name.
                        if (dataLoaded) {
                            privateIconView.visibility = if (magazine.isMagazineVisible) View.GONE else View.VISIBLE
                            if (magazine.author?.userid != FlipboardManager.instance.user.uid) {
                                typeIconView.setImageResource(R.drawable.ic_group_small)
                                typeIconView.visibility = View.VISIBLE
                                subtitleTextView.text =
                                        if (magazine.author?.authorDisplayName != null)
                                            Format.format(resources.getString(R.string.toc_magazine_byline), magazine.author.authorDisplayName)
                                        else null
                            }
                        }
                        optionsIconView.visibility = if (optionsEnabled) View.VISIBLE else View.GONE
                    } else if (magazineGridItem is MagazineGridItem.BoardTile) {
                        val tocSection = magazineGridItem.tocSection
                        backgroundImageView.clear()
                        // Cover comes from the user's matching section, if one exists; otherwise a
                        // null image is passed and only the placeholder applies.
                        val image = FlipboardManager.instance.user.findSection(tocSection.remoteid)?.coverItem?.availableImage
                        ImageManager.with(context)
                                .placeholder(placeholderId)
                                .withImage(image)
                                .into(backgroundImageView)
                        subtitleTextView.text = ""
                        titleTextView.text = tocSection.title
                        // Board tiles always show the private icon; the smart icon appears only
                        // when the board has a root topic.
                        privateIconView.visibility = View.VISIBLE
                        typeIconView.visibility = if (tocSection.rootTopic != null) View.VISIBLE else View.GONE
                        typeIconView.setImageResource(R.drawable.ic_smart_small)
                        optionsIconView.visibility = if (optionsEnabled) View.VISIBLE else View.GONE
                    }
                }
            } else if (holder is HeaderViewHolder) {
                // Any holder that is not a tile holder is a header holder, so the item at this
                // position is expected to be a HeaderRow.
                val headerRow = items[position] as MagazineGridItem.HeaderRow
                holder.headerTextView.text = headerRow.title
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Only magazine tiles authored by the current user can be picked up.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            val item = items[viewHolder.adapterPosition]
            return isOwnedItem(item)
        }

        override fun onStartDrag(positionStartDrag: Int) {
        }

        /**
         * Runs for each step of a drag, so the list stays in step with the screen. Moving from 4
         * to 1 removes the item at 4 and inserts it at 1, shifting the items at old positions 1 to
         * 3 down by one.
         */
        override fun onItemMoved(draggedItemViewHolder: RecyclerView.ViewHolder, draggedOverItemViewHolder: RecyclerView.ViewHolder) {
            val from = draggedItemViewHolder.adapterPosition
            val to = draggedOverItemViewHolder.adapterPosition
            val removedMagazineGridItem = items.removeAt(from)
            items.add(to, removedMagazineGridItem)
            notifyItemMoved(from, to)
        }

        /**
         * The list is already in its final order here, so the dragged holder's current position
         * gives the item. The item just above the drop slot becomes the server predecessor, and a
         * drop at 0 sends null to mean the top. The request runs on the IO scheduler, and its
         * result goes to a BasicSubscriber without changing the grid.
         */
        override fun onItemDropped(from: Int, draggedItemViewHolder: RecyclerView.ViewHolder, to: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            val selectedMagazineGridItem = items[draggedItemViewHolder.adapterPosition] as MagazineGridItem.MagazineTile
            val selectedMagazineId = selectedMagazineGridItem.magazine.magazineTarget

            val predecessorId = if (to == 0) {
                null
            } else {
                val magazineAboveGridItem = items[to - 1] as MagazineGridItem.MagazineTile
                magazineAboveGridItem.magazine.magazineTarget
            }

            val moveSingle = FlipboardManager.instance.flap.client.moveMagazine(selectedMagazineId, predecessorId)
            val single = moveSingle.subscribeOnIO()
            single.subscribe(BasicSubscriber())
        }

        private inner class MagazineTileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {
            val tileView = itemView as MagazineTileView
            /**
             * Set in every bind before the tile can be clicked, so both click handlers read the
             * current item.
             */
            lateinit var magazineGridItem: MagazineGridItem
            private val actionMenu by bindView<View>(R.id.magazine_tile_options)

            init {
                // Clicks are forwarded only for magazine and board tiles, and only when a listener
                // is set.
                tileView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val item = magazineGridItem
                        val clickListener = onItemClickListener
                        if (clickListener != null) {
                            if (item is MagazineGridItem.MagazineTile ||
                                    item is MagazineGridItem.BoardTile) {
                                clickListener.onItemClick(item)
                            }
                        }
                    }
                })
                // Builds a fresh overflow menu on every tap, from the item and the holder's
                // current adapter position.
                actionMenu.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val item = magazineGridItem
                        val position = adapterPosition
                        val actionMenu = actionMenu
                        val menu = OverflowMenu(activity, actionMenu)
                        if (item is MagazineGridItem.MagazineTile) {
                            val magazine = item.magazine
                            // Move to top is offered only for owned magazines not already at
                            // position 0.
                            if (isOwnedItem(item) && position > 0) {
                                menu.addItem(R.string.action_sheet_move_to_top, true) {
                                    // The local list and adapter change here, and, as with a drop,
                                    // a moveMagazine request is sent with no predecessor.
                                    items.removeAt(position)
                                    items.add(0, item)
                                    adapter.notifyItemMoved(position, 0)
                                    FlipboardManager.instance.flap.client.moveMagazine(item.magazine.magazineTarget, null).subscribeOnIO().subscribe(BasicSubscriber())
                                }
                            }
                            // Finds or creates the user's section for the magazine so that the
                            // shared section actions have a Section to work on.
                            val section = FlipboardManager.instance.user.findOrCreateSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL)
                            // Edit is added only when the current user authored the magazine.
                            if (FlipboardManager.instance.user.uid == magazine.author.userid) {
                                val editMsg = Format.format(activity.getString(R.string.action_sheet_edit_section_format), magazine.title)
                                menu.addItem(editMsg) { SectionMenuActions.editSection(activity, section) }
                            }
                            SectionMenuActions.addSectionMenuItems(menu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile", false)
                        } else if (item is MagazineGridItem.BoardTile) {
                            val tocSection = item.tocSection
                            // Board actions need a board id. The user's existing section is
                            // preferred; otherwise a new Section is built from the tocSection and
                            // marked as a board feed.
                            if (tocSection.boardId != null) {
                                var section = FlipboardManager.instance.user.findSection(tocSection.remoteid)
                                if (section == null) {
                                    section = Section(tocSection)
                                    section.tocSection.feedType = "board"
                                }
                                val boardSection: Section = section

                                // Boards without a root topic can be edited; boards with one are
                                // personalized instead.
                                if (tocSection.rootTopic == null) {
                                    val editMsg = Format.format(activity.getString(R.string.action_sheet_edit_section_format), tocSection.title)
                                    menu.addItem(editMsg) { SectionMenuActions.editSection(activity, boardSection) }
                                } else {
                                    menu.addItem(R.string.magazine_menu_personalize, true) { SectionMenuActions.personalizeBoard(activity, boardSection) }
                                }
                                SectionMenuActions.addSectionMenuItems(menu, activity, boardSection, UsageEvent.MethodEventData.overflow_menu, "profile")
                            }
                        }
                        // Shown for every tile type, even when no items were added.
                        menu.menu.show()
                    }
                })
            }
        }

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_grid_header, parent, false)) {
            val headerTextView by bindView<TextView>(R.id.magazine_grid_header_text)
        }

    }
}
