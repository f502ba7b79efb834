/*
 * Supplies a color on each invocation, resolving the resource against the holder's current item
 * view context.
 */
package flipboard.gui

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView

class HolderColorProvider(private val holder: RecyclerView.ViewHolder, private val colorResId: Int) : () -> Int {


    override fun invoke(): Int {
        return ContextCompat.getColor(holder.itemView.context, colorResId)
    }
}
