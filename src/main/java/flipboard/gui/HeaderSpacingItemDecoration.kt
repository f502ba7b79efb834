/*
 * Adds topOffset above items at adapter positions 0 until headerCount and no offset elsewhere; the
 * left, right and bottom offsets stay zero.
 */
package flipboard.gui

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class HeaderSpacingItemDecoration(private val headerCount: Int, private val topOffset: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, if (parent.getChildAdapterPosition(view) in 0 until headerCount) topOffset else 0, 0, 0)
    }
}
