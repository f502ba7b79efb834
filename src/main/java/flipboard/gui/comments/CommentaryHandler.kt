package flipboard.gui.comments

import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem

/**
 * Keeps what the comment box is writing: a new comment on an item (a thread), or a reply to a
 * comment of it. Replies are started from the comment rows and the reply buttons.
 */
class CommentaryHandler(private val commentsInput: FLMentionEditText) : CommentHolder {
    var replyState = ReplyState.NEW_COMMENT
        private set

    /** The item the comment goes to; null means the article itself. */
    var targetItem: FeedItem? = null
        private set

    /** The comment replied to while replyState is REPLY_TO_COMMENT. */
    var replyComment: Commentary? = null
        private set

    /** The input that writes the comment. */
    val socialCardInteractionHandler: FLMentionEditText?
        get() = commentsInput

    /** The thread the comment box writes into. */
    val commentaryForReply: FeedItem?
        get() = targetItem

    override val feedItem: FeedItem?
        get() = targetItem

    fun startReply(item: FeedItem?, comment: Commentary) {
        replyState = ReplyState.REPLY_TO_COMMENT
        targetItem = item
        replyComment = comment
    }

    /**
     * A new comment on item's thread.
     */
    fun startComment(item: FeedItem?) {
        replyState = ReplyState.NEW_COMMENT
        targetItem = item
        replyComment = null
    }

    /**
     * Back to writing on targetItem, as a saved draft was.
     */
    fun restoreState(targetItem: FeedItem?) {
        startComment(targetItem)
    }
}
