package flipboard.toolbox

import android.net.Uri
import android.text.Html
import android.text.TextUtils
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * Compression and the encodings of text in URLs and HTML.
 */
object CompressionUtil {
    /**
     * [data] compressed in the zlib format.
     */
    @JvmStatic
    fun deflate(data: ByteArray): ByteArray {
        val deflater = Deflater()
        deflater.setInput(data)
        deflater.finish()
        val output = ByteArrayOutputStream(data.size / 2 + 16)
        val buffer = ByteArray(4096)
        while (!deflater.finished()) {
            output.write(buffer, 0, deflater.deflate(buffer))
        }
        deflater.end()
        return output.toByteArray()
    }

    private fun inflate(data: ByteArray): ByteArray {
        val inflater = Inflater()
        inflater.setInput(data)
        val output = ByteArrayOutputStream(data.size * 2)
        val buffer = ByteArray(4096)
        while (!inflater.finished()) {
            val count = inflater.inflate(buffer)
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                break
            }
            output.write(buffer, 0, count)
        }
        inflater.end()
        return output.toByteArray()
    }

    /**
     * The UTF-8 bytes of [text], deflated and then written as URL-safe Base64 on one line.
     */
    @JvmStatic
    fun compress(text: String): String =
            Base64.encodeToString(deflate(text.toByteArray(Charsets.UTF_8)), Base64.URL_SAFE or Base64.NO_WRAP)

    /**
     * The text that [compress] turned into [encoded].
     */
    @JvmStatic
    fun decompress(encoded: String): String =
            String(inflate(Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_WRAP)), Charsets.UTF_8)

    @JvmStatic
    fun urlEncode(text: String): String = URLEncoder.encode(text, "UTF-8")

    // The same, under the name some callers use.
    @JvmStatic
    fun encode(text: String): String = urlEncode(text)

    /**
     * [text] with the characters that HTML gives a meaning to written as entities.
     */
    @JvmStatic
    fun escape(text: String): String = TextUtils.htmlEncode(text)

    /**
     * [text] with its HTML entities decoded.
     */
    @JvmStatic
    fun unescape(text: String): String = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()

    @JvmStatic
    fun getHostName(url: String?): String? = url?.let { Uri.parse(it).host }

    // The same, under the name some callers use.
    @JvmStatic
    fun getDomain(url: String?): String? = getHostName(url)

    @JvmStatic
    fun getMimeType(file: File): String? = HttpUtil.getMimeType(null, file.name)
}
