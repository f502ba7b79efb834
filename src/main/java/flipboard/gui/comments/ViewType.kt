package flipboard.gui.comments

/**
 * The row kinds of [CommentsAdapter]; the ordinal is the RecyclerView view type.
 */
enum class ViewType {
    GLOBAL_COMMENTARY_HEADER,
    LOCAL_COMMENTARY_HEADER,
    COMMENT,
    QUOTE,
    COMMENT_OVERFLOW,
    REPLY_TO_THREAD_BUTTON,
    THREAD_OVERFLOW,
    HIDDEN_COMMENT_OVERFLOW,
    RELATED_MAGAZINES
}
