package flipboard.toolbox

import android.text.Html
import android.text.Spanned

object HtmlUtil {
    /**
     * The styled text that [html] describes.
     */
    @JvmStatic
    fun fromHtml(html: String): Spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
}
