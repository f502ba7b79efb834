/*
 * Parses a response body as a SearchResultItem and returns the unwrapped value as Any, leaving the
 * cast to the caller.
 */
package flipboard.service

import flipboard.json.JsonSerializationWrapper
import flipboard.json.JsonWrapper
import flipboard.model.SearchResultItem
import okhttp3.ResponseBody
import rx.functions.Func1

object SearchResultParser : Func1<Any, Any> {

    override fun call(o: Any): Any {
        var item = o as ResponseBody
        val input = item.byteStream()
        val flapResponse = JsonSerializationWrapper.fromStream(input, SearchResultItem::class.java)
        return JsonWrapper.unwrap(flapResponse)
    }

}
