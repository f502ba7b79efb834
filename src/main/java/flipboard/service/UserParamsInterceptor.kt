/*
 * Adds the current user's identifiers to each request and fills the "{uid}" path placeholder. All
 * values are read from FlipboardManager at request time.
 */
package flipboard.service

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * An [okhttp3.Interceptor] that adds user specific query params to a request.
 */
internal object UserParamsInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalUrl = chain.request().url()

        val userId = originalUrl.queryParameter("userid")

        val urlBuilder = originalUrl.newBuilder()
        val uid = FlipboardManager.instance.user.uid
        // An existing userid param is left as it is and takes priority for the path placeholder
        // below.
        if (userId == null) {
            urlBuilder.addQueryParameter("userid", uid)
        }

        // These three params are appended on every request, even if already present.
        urlBuilder.addQueryParameter("jobid", FlipboardManager.instance.networkManager.jobId)
        urlBuilder.addQueryParameter("udid", FlipboardManager.instance.udid)
        urlBuilder.addQueryParameter("tuuid", FlipboardManager.instance.tuuid)

        // replace the "{uid}" path placeholder with the user id
        if (originalUrl.pathSegments().indexOf("{uid}") >= 0) {
            // Only the first "{uid}" segment is replaced: a path /boards/{uid} with userid=42
            // becomes /boards/42, or uses the current uid when there is no userid param.
            urlBuilder.setPathSegment(originalUrl.pathSegments().indexOf("{uid}"), userId ?: uid)
        }

        val url = urlBuilder.build()
        val request = chain.request().newBuilder().url(url)
        return chain.proceed(request.build())
    }
}
