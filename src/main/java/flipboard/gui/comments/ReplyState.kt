package flipboard.gui.comments

/**
 * What the comment box writes: a new comment on the article, or a reply to a comment.
 */
enum class ReplyState {
    NEW_COMMENT,
    REPLY_TO_COMMENT
}
