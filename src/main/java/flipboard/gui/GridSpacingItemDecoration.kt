/*
 * Computes per-item horizontal insets for a GridLayoutManager so that every gap between columns
 * equals spacing while the outer edges get none. The insets are mirrored under right-to-left
 * layout, and topSpacing is added above items past the first row.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import flipboard.toolbox.DisplayUtil

class GridSpacingItemDecoration private constructor(context: Context, private val spanCount: Int, private val spacing: Int, private val topSpacing: Int) : RecyclerView.ItemDecoration() {
    /**
     * The column spacing and the top spacing both default to 2dp converted to pixels.
     */
    constructor(context: Context, spanCount: Int) : this(context, spanCount, DisplayUtil.dpToPx(context, 2f), DisplayUtil.dpToPx(context, 2f))

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val layoutManager: RecyclerView.LayoutManager? = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            val spanSize = layoutManager.spanSizeLookup.getSpanIndex(position, spanCount)
            val span = layoutManager.spanSizeLookup.getSpanSize(position)

            val spanStart = spanSize % spanCount
            val spanEnd = (span + spanSize - 1) % spanCount

            // Each column takes a share of spacing on each side, so the two sides of a gap add up
            // to spacing. With spanCount 3 and spacing 6, columns 0, 1 and 2 get left/right insets
            // of 0/4, 2/2 and 4/0.
            val left = spanStart * spacing / spanCount
            val right = spacing - (spanEnd + 1) * spacing / spanCount
            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                outRect.left = right
                outRect.right = left
            } else {
                outRect.left = left
                outRect.right = right
            }

            // spanSize holds the item's span index, so an item whose adapter position equals its
            // index gets no top offset. In a 3-column grid, position 2 at index 2 gets none, while
            // position 3 at index 0 gets topSpacing.
            if (position > spanSize) {
                outRect.top = topSpacing
            }
        }
    }

    companion object
}
