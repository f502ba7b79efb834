/*
 * Binds the comment list's header row in one of two modes, article or thread, and remembers which
 * one so refresh can redraw it. Each bind clears the fields of the other mode, so at most one mode
 * is recorded at a time.
 */
package flipboard.gui.comments

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.bind
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ContextUtil

/**
 * The header above the comments: the article itself (title and source), or one thread (the item
 * the thread belongs to, with its comment count). Tapping the article header opens the article.
 */
class HeaderViewHolder(private val listener: HeaderListener, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val titleTextView: TextView by bind(this, R.id.commentary_header_title)
    private val subtitleTextView: TextView by bind(this, R.id.commentary_header_subtitle)
    private var section: Section? = null
    private var feedItem: FeedItem? = null
    private var threadItem: CommentaryResult.Item? = null

    interface HeaderListener {
        fun openItemInActivity(activity: FlipboardActivity)
    }

    fun bind(section: Section, feedItem: FeedItem) {
        this.section = section
        this.feedItem = feedItem
        threadItem = null
        titleTextView.text = feedItem.title
        subtitleTextView.text = feedItem.sourceDomain
        // The activity is looked up from the row's view when the row is tapped, not at bind time.
        itemView.setOnClickListener { listener.openItemInActivity(ContextUtil.getActivity(itemView)) }
    }

    fun bind(item: CommentaryResult.Item) {
        threadItem = item
        section = null
        feedItem = null
        val threadFeedItem = item.item
        // The author's name is preferred, and the title is used only when the name is null.
        titleTextView.text = threadFeedItem?.authorDisplayName ?: threadFeedItem?.title
        val resources = itemView.resources
        // A count of exactly 1 uses the singular format, and any other count, 0 included, uses the
        // plural one.
        subtitleTextView.text = resources.getString(if (item.commentCount == 1) R.string.comment_single_inline_format else R.string.comments_multiple_inline_format, item.commentCount)
        itemView.setOnClickListener(null)
        // The row may be recycled from article mode. Clearing the listener does not reset
        // clickability, so clickability is turned off here as well.
        itemView.isClickable = false
    }

    /**
     * Shows the bound article or thread again, e.g. after its comments changed.
     */
    fun refresh() {
        // Local copies let the nullable fields be smart-cast. When nothing has been bound yet,
        // refresh does nothing.
        val section = section
        val feedItem = feedItem
        val threadItem = threadItem
        if (section != null && feedItem != null) {
            bind(section, feedItem)
        } else if (threadItem != null) {
            bind(threadItem)
        }
    }
}
