package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Passes a request body through unchanged but reports its length, so the upload is sent with a
 * Content-Length instead of chunked.
 */
class RequestBodyWrapper(private val body: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        body.writeTo(sink)
    }
}
