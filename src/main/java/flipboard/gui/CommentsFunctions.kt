package flipboard.gui

import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import rx.Observable
import rx.functions.Func1

/*
 * Steps of the commentary streams of CommentsView.
 */

/** Lets only a non-empty list of threads through. */
object HasCommentaryFilter : Func1<List<CommentaryResult.Item>, Boolean> {
    override fun call(items: List<CommentaryResult.Item>): Boolean = items.isNotEmpty()
}

/** An item's thread; an item without commentary gives an empty thread. */
object CommentItemMapper : Func1<FeedItem, CommentaryResult.Item> {
    override fun call(item: FeedItem): CommentaryResult.Item = item.commentary ?: CommentaryResult.Item()
}

/** The thread's commentary created at or after timeCutOff (ms). */
class CommentDateFilter(private val timeCutOff: Long) : Func1<CommentaryResult.Item, Observable<Commentary>> {
    override fun call(item: CommentaryResult.Item): Observable<Commentary> =
            Observable.from(item.commentary.orEmpty().filter { it.dateCreated >= timeCutOff })
}
