package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.Section

/**
 * One row of [CommentsAdapter] and the kind of view that shows it.
 */
sealed class AdapterItem(val viewType: ViewType)

/** The article the comments are about, at the top of the list. */
class ArticleHeaderItem(val section: Section, val feedItem: FeedItem) : AdapterItem(ViewType.GLOBAL_COMMENTARY_HEADER)

/** The header of one thread (one cross-post of the article). */
class NoCommentsItem(val item: CommentaryResult.Item) : AdapterItem(ViewType.LOCAL_COMMENTARY_HEADER)

/** The text of the quoted original post, shown like a comment. */
class AttributionCommentItem(val commentary: Commentary, val feedItem: FeedItem) : AdapterItem(ViewType.QUOTE) {
    val indent: Int = 0
}

/** A comment; indent is its reply depth and parent the comment replies go to. */
class CommentItem(val commentary: Commentary, val feedItem: FeedItem?, val indent: Int, val parent: Commentary) : AdapterItem(ViewType.COMMENT)

/** Stands for count comments of a thread that are not loaded yet. */
class CommentOverflowItem(val item: CommentaryResult.Item, val count: Int) : AdapterItem(ViewType.COMMENT_OVERFLOW)

/** Stands for a thread's hidden comments until they are shown. */
class HiddenCommentOverflowItem(val item: CommentaryResult.Item, val comments: List<Commentary>) : AdapterItem(ViewType.HIDDEN_COMMENT_OVERFLOW)

/** The reply button under a thread; size is the number of its visible comments. */
class ReplyToThreadItem(val feedItem: FeedItem, val size: Int, val isFirst: Boolean) : AdapterItem(ViewType.REPLY_TO_THREAD_BUTTON)

/** Stands for count threads that are folded away. */
class ThreadOverflowItem(val count: Int) : AdapterItem(ViewType.THREAD_OVERFLOW)

/** The magazines the article was flipped into. */
class RelatedMagazinesItem(val magazines: List<Magazine>) : AdapterItem(ViewType.RELATED_MAGAZINES)
