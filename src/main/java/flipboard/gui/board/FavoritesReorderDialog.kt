/*
 * Bottom-sheet editor for home favorites. Creating it starts a fetch of the favorites on the IO
 * thread and fills the rows on the main thread, with the user's cover stories always first. Rows
 * are dragged by their handle through an ItemTouchHelper. Each drag step reorders the in-memory
 * list in onItemMoved, and onItemDropped saves the finished move once with moveFavorite. Removals
 * go through removeFavorites, and the list it returns replaces the rows. The reordered flag is set
 * by drops and remove taps and reported in the usage event when the sheet is dismissed. Loading
 * starts in init, and show() only displays the sheet.
 */
package flipboard.gui.board

import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.OverflowMenu
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.ConfirmDialogListener
import flipboard.gui.dialog.LoadingIndicator
import flipboard.gui.dragdrop.DragAndDropCallback
import flipboard.io.FavoriteSections
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.DefaultSubscriber
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ContextUtil
import flipboard.util.ImageManager

class FavoritesReorderDialog(private val activity: FlipboardActivity, private val navMethod: UsageEvent.MethodEventData) {
    /**
     * Becomes true on any drop or remove-button tap, even if the removal is then cancelled. On
     * dismiss it is sent as success 1 or 0.
     */
    private var reordered: Boolean = false

    /**
     * Inflated without a parent because show() hands it to the bottom sheet as content.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    private val countView: TextView = contentView.findViewById(R.id.favorites_reorder_count)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.favorites_reorder_recycler_view)
    /**
     * Backing list for the adapter. It stays empty, so no rows show, until the fetch delivers.
     * After that, index 0 is cover stories, followed by the favorites in the order they were
     * fetched.
     */
    private val sections: MutableList<Section> = mutableListOf()
    private val adapter: ReorderAdapter = ReorderAdapter()
    /**
     * Assigned in init after the adapter exists. ReorderTouchListener uses it to start drags from
     * a handle.
     */
    private val itemTouchHelper: ItemTouchHelper

    init {
        recyclerView.adapter = adapter

        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        // Fetched on the IO thread and delivered on the main thread, because updateSections
        // changes views. On error the trace is only printed, and the list and count stay as they
        // were.
        val observable = ViewUtils.observeOnMainThread(ViewUtils.subscribeOnIoThread(FavoriteSections.fetchFavorites()))
        observable.subscribe(object : DefaultSubscriber<List<Section>>() {
            override fun onNext(sections: List<Section>) {
                updateSections(sections)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
            }
        })

        // The adapter is passed in as the DragAndDropAdapter, and the helper is attached so the
        // touch gestures on this list reach the callback.
        val dragAndDropCallback = DragAndDropCallback(adapter, layoutManager, false)
        itemTouchHelper = ItemTouchHelper(dragAndDropCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    fun show() {
        // Each show() builds a new BottomSheetDialog around the same contentView. Each dismissal
        // submits one edit_home event.
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(contentView)
        dialog.setOnDismissListener {
            val event = UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section)
            event[UsageEvent.CommonEventData.success] = if (reordered) 1 else 0
            // Records how the dialog was reached, for example favorites_full from
            // FavoritesFullAlert.
            event[UsageEvent.CommonEventData.target_id] = navMethod
            event.submit()
        }
        dialog.show()
    }

    /**
     * Runs after the initial fetch and after each removal, with the list that removeFavorites
     * returns. Cover stories are prepended every time.
     */
    private fun updateSections(favoriteSections: List<Section>) {
        sections.clear()
        sections.add(FlipboardManager.instance.user.coverStories)
        sections.addAll(favoriteSections)
        adapter.notifyDataSetChanged()

        val format = activity.getString(R.string.x_of_y)
        // Dynamic feeds are left out of the count, and cover stories are not part of
        // favoriteSections. Example: favorites [A, dyn, B] give 2 against MaxFavoritesCount.
        val nonDynamicCount = favoriteSections.count { !it.meta.dynamicFeed }
        countView.text = Format.format(format, nonDynamicCount, ConfigStore.getConfig().MaxFavoritesCount)
    }

    private inner class ReorderAdapter : RecyclerView.Adapter<ReorderAdapter.ReorderViewHolder>(), DragAndDropCallback.DragAndDropAdapter {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReorderViewHolder {
            return ReorderViewHolder(parent)
        }

        override fun onBindViewHolder(holder: ReorderViewHolder, position: Int) {
            val section = sections[position]
            // Cover stories and dynamic feeds stay fixed. They get no remove button and no handle,
            // and canDrag returns false for them.
            holder.draggable = !section.isCoverStories && !section.meta.dynamicFeed

            val itemView = holder.reorderItemView
            val visibility = if (holder.draggable) View.VISIBLE else View.GONE
            itemView.removeButton.visibility = visibility
            itemView.reorderHandleView.visibility = visibility
            // The icon shows only for board feeds that have a root. The same test chooses the
            // overflow menu in RemoveClickListener.
            itemView.titleIconView.visibility = if (section.isBoardFeed && !section.isBoardWithoutRoot) View.VISIBLE else View.GONE
            itemView.titleTextView.text = section.displayTitle

            val tocItem = section.tocItem
            val availableImage = tocItem?.availableImage
            if (availableImage != null) {
                ImageManager.with(activity).withImage(availableImage).centerCrop().into(itemView.itemImageView)
            } else {
                // Rows whose toc item has no available image fall back to the default image URL
                // from config.
                ImageManager.with(activity).withUrl(ConfigStore.getConfig().DefaultMagazineImageURLString).centerCrop().into(itemView.itemImageView)
            }

            // Listeners are reassigned on every bind, so a recycled holder acts on its current
            // section.
            itemView.removeButton.setOnClickListener(holder.RemoveClickListener(section))
            itemView.reorderHandleView.setOnTouchListener(ReorderTouchListener(holder))
        }

        override fun getItemCount(): Int {
            return sections.size
        }

        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            // Runs on each drag step. It moves one entry, so dragging index 3 over index 2 removes
            // at 3 and inserts at 2. Nothing is saved here.
            val draggedIndex = draggedViewHolder.adapterPosition
            val targetIndex = targetViewHolder.adapterPosition
            val section = sections.removeAt(draggedIndex)
            sections.add(targetIndex, section)
            notifyItemMoved(draggedIndex, targetIndex)
        }

        /**
         * Swiping is not handled here.
         */
        override fun onSwiped(position: Int) {
        }

        /**
         * Persists a finished move. moveFavorite takes indices within the favorites-only list,
         * not adapter positions. Example: [cover,A,dyn,B] filters to [A,B], so B is index 1.
         */
        override fun onItemDropped(fromPos: Int, from: RecyclerView.ViewHolder, toPos: Int, to: RecyclerView.ViewHolder) {
            val dialog = LoadingIndicator()
            dialog.setMessage(R.string.reordering_process)
            dialog.show(activity, "reordering")
            reordered = true

            // At this point sections is already in its post-drop order, so this is the new
            // favorites-only order.
            val favorites = sections.filter { !it.meta.dynamicFeed && !it.isCoverStories }
            val movedSection = sections[toPos]
            // Undoes the move to rebuild the pre-drag order. Example: dragging C from 3 to 1 gives
            // [cover,C,A,B]. Undoing it gives [cover,A,B,C], so fromIndex is 2 and toIndex is 0.
            val originalOrder = sections.toMutableList().apply { removeAt(toPos); add(fromPos, movedSection) }
            val fromIndex = originalOrder.filter { !it.meta.dynamicFeed && !it.isCoverStories }.indexOf(movedSection)
            val toIndex = favorites.indexOf(movedSection)
            val observable = ViewUtils.observeOnMainThread(ViewUtils.subscribeOnIoThread(FavoriteSections.moveFavorite(fromIndex, toIndex)))
            // The subscription is bound to the activity, and the loading indicator is dismissed
            // when it is unsubscribed.
            ContextUtil.bindTo(observable.doOnUnsubscribe { dialog.dismiss() }, activity).subscribe(object : ErrorSubscriber<List<Section>>() {
                // On failure only the alert is shown, and the rows keep the dragged order.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    val failureDialog = AlertDialogFragment()
                    failureDialog.setTitle(R.string.compose_upload_failed_title)
                    failureDialog.setMessage(R.string.please_try_again_later)
                    failureDialog.show(activity, "error")
                }
            })
        }

        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            // The cast holds because onCreateViewHolder only creates ReorderViewHolder.
            return (viewHolder as ReorderViewHolder).draggable
        }

        /**
         * Starts dragging a row as soon as its handle is touched.
         */
        inner class ReorderTouchListener(private val holder: ReorderViewHolder) : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // Only ACTION_DOWN starts the drag, and the helper then tracks the later moves.
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    itemTouchHelper.startDrag(holder)
                }
                // Returning false leaves the event unconsumed.
                return false
            }
        }

        /**
         * Asks whether to delete the section of a row; a confirmed delete removes it from home too.
         */
        inner class DeleteSectionCallback(private val holder: ReorderViewHolder, private val section: Section) : () -> Unit {
            override fun invoke() {
                // The activity is taken from the row's view, and the "edit_home" string is passed
                // along with navMethod.
                MagazineActions.confirmDeleteSection(ContextUtil.getActivity(holder.itemView), section, navMethod, "edit_home")
            }
        }

        inner class ReorderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
                FavoritesReorderItemView(parent.context)) {
            /**
             * The cast holds because the superclass is given a FavoritesReorderItemView.
             */
            val reorderItemView: FavoritesReorderItemView = itemView as FavoritesReorderItemView
            /**
             * Reset on every bind from the bound section. It is read by canDrag and decides the
             * visibility of the remove button and handle.
             */
            var draggable = true

            init {
                // The row view is created without a parent, so fixed layout params with the
                // dimension-resource height are set here.
                val height = itemView.context.resources.getDimensionPixelOffset(R.dimen.favorites_reorder_item_height)
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            }

            private fun showRemoveDialog(section: Section) {
                val alertDialogFragment = AlertDialogFragment()
                alertDialogFragment.setTitle(ContextUtil.getActivity(itemView).resources.getString(R.string.action_sheet_remove_from_home))
                alertDialogFragment.setPrimaryButton(R.string.remove_button)
                alertDialogFragment.setSecondaryButton(R.string.cancel_button)
                alertDialogFragment.setConfirmListener(object : ConfirmDialogListener() {
                    override fun onConfirm(dialog: DialogFragment) {
                        // Removes just this section. The "carousel" string is passed as given.
                        val observable = ViewUtils.observeOnMainThread(ViewUtils.subscribeOnIoThread(FavoriteSections.removeFavorites(listOf(section), "carousel")))
                        ContextUtil.bindTo(observable, ContextUtil.getActivity(itemView))
                                .doOnNext { result ->
                                    MagazineActions.trackSectionEdit(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 1)
                                    updateSections(result)
                                }
                                .doOnError {
                                    MagazineActions.trackSectionEdit(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 0)
                                }
                                .subscribe(ErrorSubscriber<List<Section>>())
                    }
                })
                alertDialogFragment.show(ContextUtil.getActivity(itemView), "remove_from_home")
            }

            inner class RemoveClickListener(private val section: Section) : View.OnClickListener {
                override fun onClick(view: View) {
                    // Set before any choice is made, so a cancelled removal still counts as an
                    // edit on dismiss.
                    reordered = true
                    // Rooted board feeds get a menu with remove-from-home and delete-section.
                    // Every other section goes straight to the remove confirmation.
                    if ((section.isBoardFeed && !section.isBoardWithoutRoot)) {
                        val overflowMenu = OverflowMenu(activity, view)
                        overflowMenu.addItem(activity.getString(R.string.action_sheet_remove_from_home)) { showRemoveDialog(section) }
                        overflowMenu.addItem(activity.getString(R.string.action_sheet_delete_section), DeleteSectionCallback(this@ReorderViewHolder, section))
                        overflowMenu.menu.show()
                        return
                    }

                    showRemoveDialog(section)
                }
            }
        }
    }
}
