/*
 * Reads a response body as a FeedItem, unwraps it, and returns the unwrapped value wrapped again
 * in an Observable by Observable.from.
 */
package flipboard.service

import flipboard.json.JsonSerializationWrapper
import flipboard.json.JsonWrapper
import flipboard.model.FeedItem
import okhttp3.ResponseBody
import rx.Observable
import rx.functions.Func1

object FeedItemParser : Func1<Any, Any> {

    override fun call(o: Any): Any {
        val body = o as ResponseBody
        val input = body.byteStream()
        val item = JsonSerializationWrapper.fromStream<FeedItem>(input, FeedItem::class.java)
        // Because the result is an Observable, a caller using this in map gets a nested stream to
        // flatten.
        return Observable.from((JsonWrapper.unwrap(item)))
    }
}
