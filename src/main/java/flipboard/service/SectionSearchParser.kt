/*
 * Parses a response body as a SectionSearchResponse and returns the unwrapped value as Any;
 * searchSections applies FirstResult to it next.
 */
package flipboard.service

import flipboard.json.JsonSerializationWrapper
import flipboard.json.JsonWrapper
import flipboard.model.flapresponse.SectionSearchResponse
import okhttp3.ResponseBody
import rx.functions.Func1

internal object SectionSearchParser : Func1<Any, Any> {
    override fun call(o: Any): Any {
        val body = o as ResponseBody
        val input = body.byteStream()
        val flapResponse = JsonSerializationWrapper.fromStream(input, SectionSearchResponse::class.java)
        return JsonWrapper.unwrap(flapResponse)
    }
}
