package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import java.io.UnsupportedEncodingException

/**
 * The web view client of article views. flipboard: links go to [handleFlipboardScheme] and then to
 * the app's url handler; flipmag: links go to [handleFlipmagScheme]; links for other apps (store, mail, phone, messages) open in those apps,
 * after which [onExternalNavigation] is called. With [useOfflineCache], pages load from the cache
 * while the device is offline.
 */
open class ArticleWebViewClient(@JvmField protected val context: Context, protected val item: FeedItem?) : WebViewClient() {

    /** The log of the page's loads and links. */
    @JvmField
    protected val logger: Log = Log.getLog("webview")

    @JvmField
    var useOfflineCache = true

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme ?: return false
        if (scheme == "flipboard") {
            return handleFlipboardScheme(uri.schemeSpecificPart ?: "", uri, view)
                    || FlipboardUrlHandler.handleUrl(context, uri, "articleDetailView", null)
        }
        if (scheme == "flipmag") {
            return handleFlipmagScheme(uri.schemeSpecificPart ?: "", uri, view)
        }
        if (scheme in EXTERNAL_SCHEMES) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                onExternalNavigation()
            }
            return true
        }
        return false
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
        super.onPageStarted(view, url, favicon)
        val offline = !FlipboardManager.instance.networkManager.isConnected()
        view.settings.cacheMode = if (useOfflineCache && offline) WebSettings.LOAD_CACHE_ELSE_NETWORK else WebSettings.LOAD_DEFAULT
    }

    /**
     * A flipboard: link in the page; path is the part after "flipboard:". Returns true when it was
     * handled here. Subclasses add the links of their pages.
     */
    @Throws(UnsupportedEncodingException::class)
    protected open fun handleFlipboardScheme(path: String, uri: Uri, webView: WebView): Boolean = false

    /**
     * A flipmag: link in the page (such as //showHTML?url=... or //showImage?url=...); path is the
     * part after "flipmag:". Returns true when it was handled here. Subclasses add the links of
     * their pages.
     */
    @Throws(UnsupportedEncodingException::class)
    protected open fun handleFlipmagScheme(path: String, uri: Uri?, webView: WebView): Boolean = false

    /** A link was opened in another app. */
    open fun onExternalNavigation() {
    }

    companion object {
        private val EXTERNAL_SCHEMES = setOf("market", "mailto", "tel", "sms", "intent")
    }
}
