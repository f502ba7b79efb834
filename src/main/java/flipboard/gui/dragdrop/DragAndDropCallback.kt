package flipboard.gui.dragdrop

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

/**
 * Lets the rows of a list (or the tiles of a grid) be dragged to new places. The adapter moves its
 * items as a row is dragged over others and is told where the row was dropped; rows it won't let
 * be dragged also can't be displaced. With longPressDragEnabled a long press picks a row up;
 * otherwise the owner starts drags itself (e.g. from a handle).
 */
class DragAndDropCallback(private val adapter: DragAndDropAdapter, private val layoutManager: RecyclerView.LayoutManager,
                          private val longPressDragEnabled: Boolean) : ItemTouchHelper.Callback() {

    interface DragAndDropAdapter {
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean

        /** A row was picked up. */
        fun onStartDrag(positionStartDrag: Int) {}

        /** The dragged row passed over another; the adapter moves it there. */
        fun onItemMoved(draggedItemViewHolder: RecyclerView.ViewHolder, draggedOverItemViewHolder: RecyclerView.ViewHolder)

        /** The dragged row was let go at position to, after having been moved from position from. */
        fun onItemDropped(from: Int, draggedItemViewHolder: RecyclerView.ViewHolder, to: Int, dropPositionViewHolder: RecyclerView.ViewHolder)

        fun onSwiped(position: Int) {}

        /** The drag state changed (one of ItemTouchHelper's ACTION_STATE values). */
        fun onActionStateChanged(actionState: Int) {}
    }

    private var dragFrom = RecyclerView.NO_POSITION
    private var dropTarget: RecyclerView.ViewHolder? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!adapter.canDrag(viewHolder)) {
            return 0
        }
        val dragFlags = when {
            layoutManager is GridLayoutManager -> ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            layoutManager is LinearLayoutManager && layoutManager.orientation == LinearLayoutManager.HORIZONTAL -> ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            else -> ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, 0)
    }

    override fun isLongPressDragEnabled(): Boolean = longPressDragEnabled

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
            adapter.canDrag(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter.onItemMoved(viewHolder, target)
        dropTarget = target
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onSwiped(viewHolder.adapterPosition)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragFrom = viewHolder.adapterPosition
            dropTarget = null
            adapter.onStartDrag(dragFrom)
        }
        adapter.onActionStateChanged(actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val target = dropTarget
        // a row let go where it was picked up, without passing any other, was not moved
        if (dragFrom != RecyclerView.NO_POSITION && target != null) {
            adapter.onItemDropped(dragFrom, viewHolder, viewHolder.adapterPosition, target)
        }
        dragFrom = RecyclerView.NO_POSITION
        dropTarget = null
    }
}
