package flipboard.toolbox

import android.net.Uri
import android.webkit.MimeTypeMap
import java.net.URLEncoder

/**
 * Helpers for URLs and the HTML text that the content API sends.
 */
object HttpUtil {
    /**
     * The plain text of [html], without tags and with entities decoded.
     */
    @JvmStatic
    fun stripHTML(html: String): String = HtmlUtil.fromHtml(html).toString().trim()

    /**
     * The last path segment of [url], or null.
     */
    @JvmStatic
    fun getFileName(url: String?): String? = url?.let { Uri.parse(it).lastPathSegment }

    /**
     * [contentType] when known, else the type that the extension of [fileName] stands for.
     */
    @JvmStatic
    fun getMimeType(contentType: String?, fileName: String?): String? {
        if (contentType != null) {
            return contentType
        }
        val extension = fileName?.substringAfterLast('.', "")
        return if (extension.isNullOrEmpty()) null else MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase())
    }

    /**
     * [url] encoded to be a parameter of another URL.
     */
    @JvmStatic
    fun escapeURL(url: String): String = URLEncoder.encode(url, "UTF-8")
}
