package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardUrlHandler

/**
 * Follows a shortened link once the content API has lengthened it: links the app knows open
 * their section or item; any other page opens in the article view.
 */
object DeepLinkHandler {

    @JvmStatic
    fun isValidResponse(response: LengthenURLResponse?): Boolean =
            response != null && response.success && !response.result.isNullOrEmpty()

    @JvmStatic
    fun openResult(context: Context, url: String?, navFrom: String?, intent: Intent?) {
        if (url.isNullOrEmpty()) {
            return
        }
        if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(url), navFrom, intent)) {
            context.startActivity(IntentLauncher.createDetailIntent(context, null, null, true, navFrom).putExtra("detail_open_url", url))
        }
    }
}
