/*
 * Keeps one comment row's overflow-count text, show-more progress bar and comment item; its
 * listener interface passes the whole holder on a show-more click, which gives the receiver those
 * views and the item.
 */
package flipboard.gui.comments.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.bind
import flipboard.model.CommentaryResult

class CommentViewHolder(private var listener: CommentActionListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {

    val remainderDisplay: TextView by bind(this, R.id.global_commentary_comment_overflow_count)
    val progressBar: ProgressBar by bind(this, R.id.global_commentary_show_more_progress_bar)

    lateinit var item: CommentaryResult.Item

    interface CommentActionListener {
        fun onShowMoreClicked(holder: CommentViewHolder)
    }
}
