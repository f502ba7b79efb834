/*
 * Row holder for hidden comments: at construction it sets the fixed show-hidden-comments message,
 * the count text stays public for the caller to fill, and the listener interface reports clicks
 * with the row's HiddenCommentOverflowItem.
 */
package flipboard.gui.comments.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.bind
import flipboard.gui.comments.HiddenCommentOverflowItem

class OverflowViewHolder(private val listener: OverflowListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val displayMessageTextView: TextView by bind(this, R.id.global_commentary_remainder_display_message)
    val overflowCountTextView: TextView by bind(this, R.id.global_commentary_comment_overflow_count)

    init {
        val resources = itemView.context.resources
        displayMessageTextView.setText(resources.getString(R.string.show_hidden_comments))
    }

    interface OverflowListener {
        fun onOverflowClicked(item: HiddenCommentOverflowItem)
    }

    companion object {
        /**
         * Holds a layout resource id for this row, not a string.
         */
        val overflowTextRes = R.layout.commentary_viewholder_comment_overflow
    }
}
