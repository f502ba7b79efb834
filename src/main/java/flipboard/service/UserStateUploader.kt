/*
 * Uploads a UserState by serialising its data to JSON, compressing it and sending it as a form
 * body. The request goes through the FlapNetwork client with the state's user id and revision.
 */
package flipboard.service

import flipboard.json.JsonSerializationWrapper
import flipboard.model.UserState
import flipboard.toolbox.CompressionUtil
import okhttp3.MediaType
import okhttp3.RequestBody
import rx.Observable
import rx.functions.Func1
import rx.schedulers.Schedulers

internal class UserStateUploader internal constructor(private val flapRequests: FlapServiceRequests) : Func1<Any, Observable<UserState>> {
    override fun call(o: Any): Observable<UserState> {
        val uploadState = o as UserState
        val mediaType = MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")
        val compressed = CompressionUtil.compress(JsonSerializationWrapper.toJson(uploadState.state.data))
        // The compressed text goes in as the "data" form field and is encoded to UTF-8 bytes to
        // match the declared charset.
        val encoded = "data=$compressed"
        val per = encoded.toByteArray(Charsets.UTF_8)
        val body = RequestBody.create(mediaType, per)
        val wrappedBody = RequestBodyWrapper(body)
        val call = flapRequests.client.putUserState(uploadState.userid, uploadState.getRevision(), wrappedBody)
        // The request runs on the IO scheduler once subscribed, so the caller's thread is not
        // blocked.
        return call.subscribeOn(Schedulers.io())
    }
}
