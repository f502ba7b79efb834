package flipboard.gui.comments.holders

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.comments.CommentaryHandler
import flipboard.model.FeedItem
import flipboard.toolbox.DisplayUtil

/**
 * The button under a thread that starts a comment on it. Under a thread without visible comments
 * it asks for a first comment, otherwise it offers a reply.
 */
class ReplyToThreadButtonViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val buttonTextView = itemView as TextView

    /**
     * size is the number of visible comments in the thread; isFirst marks the article's own
     * thread, which has the comment box to itself when nobody commented yet.
     */
    fun bind(feedItem: FeedItem, commentaryHandler: CommentaryHandler, size: Int, isFirst: Boolean) {
        buttonTextView.setText(if (size == 0) R.string.social_action_commentary else R.string.reply_button)
        itemView.visibility = if (isFirst && size == 0) View.GONE else View.VISIBLE
        itemView.setOnClickListener {
            commentaryHandler.startComment(feedItem)
            commentaryHandler.socialCardInteractionHandler?.let {
                it.requestFocus()
                DisplayUtil.showSoftKeyboard(context, it, 1)
            }
        }
    }
}
