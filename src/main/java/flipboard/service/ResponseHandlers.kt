package flipboard.service

import android.app.Activity
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.CommunityListResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.terms.TermsOfUse
import flipboard.util.Log
import retrofit2.Response
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1
import java.io.IOException

/*
 * Steps that FlapServiceRequests and its callers chain onto content API responses.
 */

private val log: Log = Log.getLog("flap")

/** Keeps only section searches that came back with a topic list. */
/**
 * Takes the one value out of an unwrapped response (a list of zero or one values); an empty list
 * gives null, which a following filter drops.
 */
class FirstResult<T> : Func1<Any?, T> {
    @Suppress("UNCHECKED_CAST")
    override fun call(o: Any?): T = (if (o is List<*>) o.firstOrNull() else o) as T
}

object SearchEmptyFilter : Func1<Any?, Boolean> {
    override fun call(o: Any?): Boolean = (o as? SectionSearchResponse)?.topics != null
}

/**
 * Shorten requests. An instance is an error action that logs a failed request (the caller then
 * falls back to the long URL); the companion is the map step that turns an unsuccessful response
 * into an error and a successful one into the short URL paired with the server's display message
 * (empty when it sends none).
 */
class ShortenErrorHandler : Action1<Throwable> {
    override fun call(e: Throwable) {
        log.warning("shortening failed: %s", e)
    }

    companion object : Func1<Any?, Pair<String, String>> {
        override fun call(o: Any?): Pair<String, String> {
            if (o is FlipboardBaseResponse && !o.success) {
                throw IOException(o.errormessage ?: "shortening failed")
            }
            val response = o as? FlapObjectResult<*> ?: throw IOException("shortening failed: no response")
            if (!response.success || response.result == null) {
                throw IOException(response.errormessage ?: response.displaymessage ?: "shortening failed")
            }
            return Pair(response.result.toString(), response.displaymessage ?: "")
        }
    }
}

/** Logs the result of a shorten request. */
class ShortenResponseLogger(private val activity: Activity?) : Action1<Any?> {
    override fun call(o: Any?) {
        log.info("shortened for %s: %s", activity?.javaClass?.simpleName, o)
    }

    companion object : Action1<Any?> by ShortenResponseLogger(null)
}

/** Hands each lengthened URL to the first-launch screens that wait for it. */
object LengthenUrlHandler : Action1<LengthenURLResponse> {
    override fun call(response: LengthenURLResponse) {
        TermsOfUse.lengthenUrlResponses.onNext(response)
    }
}

/** Logs how a static file request was answered. */
object StaticFileLogger : Action1<Any?> {
    override fun call(o: Any?) {
        val response = o as? Response<*> ?: return
        log.info("static file %s: %d", response.raw().request().url().encodedPath(), response.code())
    }
}

/** Applies a board's fresh info to its section and saves it. */
class BoardInfoHandler(private val section: Section) : Action1<BoardsResponse> {
    override fun call(response: BoardsResponse) {
        val board = response.results.firstOrNull { it.boardId == section.boardId } ?: return
        section.tocSection = board
        Section.saveSection(section)
    }
}

/** Logs the boards of the user. */
object AllBoardsHandler : Action1<BoardsResponse> {
    override fun call(response: BoardsResponse) {
        log.info("user has %d boards", response.results.size)
    }
}

/** The community groups (magazines) of a community list response. */
object CommunityGroupsParser : Func1<CommunityListResult, List<Magazine>> {
    override fun call(result: CommunityListResult): List<Magazine> = result.communities ?: emptyList()
}

/** Emits the items of a commentary result one by one. */
object CommentaryFlattener : Func1<CommentaryResult, Observable<CommentaryResult.Item>> {
    override fun call(result: CommentaryResult): Observable<CommentaryResult.Item> = Observable.from(result.items ?: emptyList())
}

/** Gives a commentary item an empty commentary list instead of none. */
object NonNullCommentary : Func1<CommentaryResult.Item, CommentaryResult.Item> {
    override fun call(item: CommentaryResult.Item): CommentaryResult.Item {
        if (item.commentary == null) {
            item.commentary = ArrayList()
        }
        return item
    }
}

/** Stores each commentary item on the feed item it belongs to, keyed by activity id. */
class CommentaryCollector(private val itemsByActivityId: Map<String, FeedItem>) : Action1<CommentaryResult.Item> {
    override fun call(item: CommentaryResult.Item) {
        itemsByActivityId[item.id]?.commentary = item
    }
}

/** Reloads the services config when services.json changed. */
object ServiceConfigUpdate : Action1<WatchedFile> {
    override fun call(file: WatchedFile) {
        ServiceConfigStore.reload(file)
    }
}
