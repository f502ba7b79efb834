/*
 * Shows a feed item as an article page in a WebView by downloading an HTML template, filling its
 * placeholders with the item's data and loading the result. The constructor inflates the phone or
 * tablet layout and installs two clients: a web client that turns link and bridge-scheme
 * navigation into new activities, and a chrome client that moves full-screen video into a dialog
 * fragment. Only then does it request the template with this view as listener. onData builds the
 * HTML off the main thread and loads it on the main thread. A failed download instead opens the
 * item's source URL and finishes the activity.
 */
package flipboard.gui.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import flipboard.activities.DetailActivity
import flipboard.app.AppResources
import flipboard.template.TemplateParser
import flipboard.template.TemplateTokens
import flipboard.gui.FLBusyView
import flipboard.gui.FLWebView
import flipboard.gui.FlipboardWebChromeClient
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.bindView
import flipboard.gui.dialog.VideoDialogFragment
import flipboard.model.FeedItem
import flipboard.model.ValidClickableItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.WatchedFile
import flipboard.service.ConfigStore
import flipboard.toolbox.CompressionUtil
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.DefaultSubscriber
import flipboard.toolbox.toBackground
import flipboard.toolbox.toMain
import flipboard.util.ArticleWebViewClient
import flipboard.util.Log
import flipboard.util.DateFormatter
import flipboard.util.IntentLauncher
import flipboard.util.ShareHelper
import rx.Observable
import java.net.URLDecoder
import java.util.Locale

class DetailItemView(val detailActivity: DetailActivity, private val item: FeedItem) : FrameLayout(detailActivity), WatchedFile.Listener {
    var mgr: FlipboardManager
    var tablet: Boolean = false
    /**
     * Set once the template's first <head> tag has been replaced by the font-face head; later
     * <head> matches are copied unchanged. It is never reset, so a second onData on the same view
     * would not inject the fonts again.
     */
    private var headInserted: Boolean = false
    private var loadingSpinner: FLBusyView? = null
    private var loadingIndicator: View? = null
    /**
     * Handle for the template download, kept so this listener can be removed on completion, on
     * failure or on detach.
     */
    private var pendingRequest: WatchedFile? = null

    val web: FLWebView by bindView(AppResources.id.web_preview)

    init {
        mgr = FlipboardManager.requireInstance()
        tablet = FlipboardManager.requireInstance().isTablet
        val layout = if (tablet) AppResources.layout.detail_item_web_tablet else AppResources.layout.detail_item_web
        View.inflate(context, layout, this)
        if (!tablet) {
            val toolbar = findViewById<FLToolbar>(AppResources.id.toolbar)
            toolbar.dividerEnabled = true
        }

        DetailActivity.configureBar(this, item, detailActivity)

        val preferences = detailActivity.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        // A value stored under override_rss_html in the settings preferences replaces the
        // configured template URL; without one the config URL is used.
        val overriddenURL = preferences.getString("override_rss_html", ConfigStore.getConfig().FeedTemplateHTMLURLString)
        web.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        val settings = web.settings
        settings.pluginState = WebSettings.PluginState.ON

        loadingSpinner = findViewById(AppResources.id.loading_indicator_spinner)
        loadingIndicator = findViewById(AppResources.id.loading_indicator_with_text)
        showLoadingIndicator(detailActivity)

        web.webViewClient = object : ArticleWebViewClient(detailActivity, item) {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (super.shouldOverrideUrlLoading(view, url)) return true

                // Reverses the /# to /%23 rewrite that buildHtml applies to {sourceURL}, so a
                // fragment link opens with its real fragment.
                val url2 = url.replace("/%23".toRegex(), "/#")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url2))
                // An external app that can handle the URL is preferred; otherwise the link opens
                // in the in-app detail view for the item's section. Returning true means the
                // WebView never navigates itself.
                if (DisplayUtil.canHandle(context, intent)) {
                    detailActivity.startActivity(intent)
                } else {
                    ShareHelper.openDetailView(detailActivity, url2, this@DetailItemView.item.sectionID)
                }
                return true
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                updateLoadingIndicator()
                LOG.debug("error received %s - %s - %s", errorCode, description, failingUrl)
            }

            override fun onPageFinished(view: WebView, url: String) {
                updateLoadingIndicator()
            }

            // showHTML params arrive URL-encoded, so an img tag shows up as %3Cimg and its src
            // attribute as src%3D%22 (nine characters). The image URL is the text from there to
            // the next %22: params holding %3Cimg%20src%3D%22a.jpg%22 yield a.jpg, which is
            // unescaped and opened as a detail image. Without an img tag or a closing quote,
            // everything after //showHTML?url= is passed on as HTML.
            override fun handleFlipmagScheme(params: String, uri: Uri?, view: WebView): Boolean {
                if (super.handleFlipmagScheme(params, uri, view)) return true

                if (params.startsWith("//showHTML")) {
                    val section = detailActivity.section
                    val intent = IntentLauncher.createDetailIntent(detailActivity, null,
                            section?.tocSection?.remoteid, true, "detail")
                    val srcStart = params.indexOf("src%3D%22", 0, false)
                    val srcEnd = if (srcStart < 0) -1 else params.indexOf("%22", srcStart + 9, false)
                    if (params.contains("%3Cimg") && srcEnd >= 0) {
                        val startIndex = srcStart + 9
                        val url = params.substring(startIndex, srcEnd)
                        intent.putExtra("detail_image_url", CompressionUtil.unescape(url))
                        detailActivity.startActivity(intent)
                        detailActivity.overridePendingTransition(AppResources.anim.fade_in, AppResources.anim.fade_out)
                    } else {
                        intent.putExtra("flipmag_show_html", params.substringAfter("//showHTML?url=", ""))
                        detailActivity.startActivity(intent)
                    }
                } else if (params.startsWith("//showImage")) {
                    // Uses the parsed query parameter when a Uri is given; otherwise the url=
                    // remainder is decoded by hand as UTF-8.
                    val imageUrl = if (uri != null) uri.getQueryParameter("url") else URLDecoder.decode(params.substringAfter("//showImage?url=", ""), "UTF-8")
                    LOG.info("FLBridge showImage %s, imageUrl %s", params, imageUrl)
                    val section = detailActivity.section
                    val intent = IntentLauncher.createDetailIntent(detailActivity, null,
                            section?.tocSection?.remoteid, true, "detail")
                    intent.putExtra("detail_image_url", imageUrl)
                    detailActivity.startActivity(intent)
                    detailActivity.overridePendingTransition(AppResources.anim.fade_in, AppResources.anim.fade_out)
                }
                // Tells the page bridge it is ready again. This runs for every params string the
                // superclass does not handle, including unrecognized ones.
                view.loadUrl("javascript:FLBridge.setReady(true);")
                return true
            }

            override fun handleFlipboardScheme(params: String, uri: Uri, view: WebView): Boolean {
                if (super.handleFlipboardScheme(params, uri, view)) return true
                view.loadUrl("javascript:FLBridge.setReady(true);")
                return true
            }
        }

        val chromeClient = object : FlipboardWebChromeClient() {
            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                // show() commits a fragment transaction, so full-screen requests are ignored while
                // the activity is not resumed.
                if (!detailActivity.isResumed) return

                videoFragment.setCustomView(view, callback)
                videoFragment.show(detailActivity.supportFragmentManager, "video_fragment")
            }

            override fun onHideCustomView() = exitFullscreen(this@DetailItemView)
        }
        web.webChromeClient = chromeClient

        val validItem = item.toValidItem()
        if (validItem is ValidClickableItem) {
            web.clickedItem = validItem
        }
        // Started last, after both clients are installed, so the template that arrives in onData
        // is loaded into a fully configured WebView.
        pendingRequest = mgr.getRemoteFile(overriddenURL, this)
    }

    /**
     * Asserts the UI thread. Fades in the tablet text indicator or the phone spinner only if it is
     * not already visible, so repeated calls do not restart the animation.
     */
    private fun showLoadingIndicator(context: Context) {
        ShareHelper.assertOnUiThread("RSSDetailView:showLoadingIndicator")
        val loadingView = if (FlipboardManager.requireInstance().isTablet) loadingIndicator else loadingSpinner
        if (loadingView != null && loadingView.visibility != View.VISIBLE) {
            loadingView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in))
            loadingView.visibility = View.VISIBLE
        }
    }

    /**
     * Called from WebView callbacks: the visibility check runs on the calling thread, and the
     * fade-out and hide are posted to the main thread via runOnMain.
     */
    fun updateLoadingIndicator() {
        val loadingView = if (FlipboardManager.requireInstance().isTablet) loadingIndicator else loadingSpinner
        if (loadingView != null && loadingView.visibility == View.VISIBLE) {
            mgr.runOnMain {
                loadingView.startAnimation(AnimationUtils.loadAnimation(detailActivity, android.R.anim.fade_out))
                loadingView.visibility = View.GONE
            }
        }
    }

    /**
     * The bytes are decoded as UTF-8 and the tokens substituted on a background thread. On main,
     * two JavaScript globals are set before the page loads. rssBaseURL becomes the base URL only
     * when it differs from sourceURL; otherwise the base is null. The listener is removed once the
     * stream completes.
     */
    override fun onData(remote: String, data: ByteArray, fromCache: Boolean) {
        Observable.just<ByteArray>(data)
                .toBackground()
                .map { buildHtml(this, String(it)) }
                .toMain()
                .doOnNext { html ->
                    val deviceType = if (tablet) "'tablet'" else "'phone'"
                    web.loadUrl("javascript:window.flipboardShowImageEnabled = true;window.flipboardFormFactor = $deviceType;")
                    val rssBaseURL = item.rssBaseURL
                    val baseURL = if (rssBaseURL != null && rssBaseURL != item.sourceURL) rssBaseURL else null
                    web.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null)
                }
                .doOnCompleted { pendingRequest?.removeListener(this@DetailItemView) }
                .subscribe(DefaultSubscriber())
    }

    /**
     * Falls back to opening the source URL in another activity and closing this screen; the
     * listener is removed at once, not inside the posted block.
     */
    override fun onError2(message: String) {
        mgr.runOnMain { // load up the original source url instead
            detailActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL)))
            detailActivity.finish()
        }
        pendingRequest?.removeListener(this)
    }

    /**
     * Handled exactly like onError2.
     */
    override fun onServiceDown(message: String) {
        mgr.runOnMain { // load up the original source url instead
            detailActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL)))
            detailActivity.finish()
        }
        pendingRequest?.removeListener(this)
    }

    /**
     * Stops listening so a late download cannot load into a detached view, and halts any page load
     * in progress.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pendingRequest?.removeListener(this)
        web.stopLoading()
    }

    /**
     * Joins the item's custom classes and fullscreen with one space: null or empty gives
     * "fullscreen", and "wide" gives "wide fullscreen".
     */
    private fun getCustomClasses(): String {
        val builder = StringBuilder()
        item.rssCustomClasses?.let { builder.append(it) }
        if (builder.length > 0) builder.append(" ")
        builder.append("fullscreen")
        return builder.toString()
    }

    /**
     * Created on the first full-screen request and reused for later ones.
     */
    val videoFragment: VideoDialogFragment by lazy { VideoDialogFragment() }

    companion object {

        private val LOG = Log.getLog("detail")

        /**
         * Shared by all instances; filled and compiled once in the companion init below.
         */
        private val templateTokens = TemplateTokens()

        private fun exitFullscreen(view: DetailItemView) {
            view.videoFragment.apply {
                clearCustomView()
                dismissVideo()
            }
        }

        /**
         * Walks the template token by token, copying plain text (type 0) and appending the item's
         * value for each placeholder. Capacity is 1.5 times the template length to limit regrowth
         * as substitutions lengthen the text: a 10,000-character template reserves 15,000. Most
         * values pass through CompressionUtil.escape, but {text}, {language} and {custom} go in as
         * they are.
         */
        private fun buildHtml(view: DetailItemView, html: String): String {
            val parser = TemplateParser(html)
            parser.setTokens(templateTokens)
            val result = StringBuilder((html.length * 1.5f).toInt())
            while (parser.next() != -1) {
                when (parser.type()) {
                    0 -> result.append(parser.text())
                    1 -> result.append(Locale.getDefault().language)
                    2 -> result.append(view.getCustomClasses())
                    3 -> result.append(if (view.item.title !== null) CompressionUtil.escape(view.item.title!!) else "")
                    4 -> result.append(if (view.item.feedTitle !== null) CompressionUtil.escape(view.item.feedTitle!!) else "")
                    // dateCreated is multiplied by 1000 because the formatter is given a
                    // millisecond timestamp.
                    5 -> result.append(CompressionUtil.escape(DateFormatter.format(view.detailActivity, view.item.dateCreated * 1000L).toString()))
                    // /# is written as /%23 here, and shouldOverrideUrlLoading turns it back when
                    // the link is followed.
                    6 -> result.append(view.item.sourceURL?.let { CompressionUtil.escape(it.replace("/#".toRegex(), "/%23")) } ?: "")
                    7 -> result.append(if (view.item.authorDisplayName !== null) CompressionUtil.escape(view.item.authorDisplayName!!) else "")
                    8 -> result.append(view.item.rssText)
                    // The injected head leaves <head> open, so the template's own head content
                    // follows the font styles.
                    9 -> if (!view.headInserted) {
                        result.append("<head><style type=\"text/css\">@font-face{font-family: HelveticaNeueLTW1G-MdCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-MdCn.otf)}@font-face{font-family: HelveticaNeueLTW1G-LtCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-LtCn.otf)}@font-face{font-family: HelveticaNeueLTW1G-Cn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-Cn.otf)}@font-face{font-family: HelveticaNeueLTW1G-BdCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-BdCn.otf)}</style>")
                        view.headInserted = true
                    } else {
                        result.append(parser.text())
                    }
                }
            }
            return result.toString()
        }

        /**
         * Registers each placeholder with the type code buildHtml switches on. The final type-0
         * pattern matches a lone { or <, or any run of other characters, so all remaining template
         * text is copied through in pieces.
         */
        init {
            templateTokens.add("{language}", 1)
            templateTokens.add("{custom}", 2)
            templateTokens.add("{title}", 3)
            templateTokens.add("{feedTitle}", 4)
            templateTokens.add("{date}", 5)
            templateTokens.add("{sourceURL}", 6)
            templateTokens.add("{author}", 7)
            templateTokens.add("{text}", 8)
            templateTokens.add("<head>", 9)
            templateTokens.add("({|<)|[^{<]+", 0)
            templateTokens.compile()
        }
    }
}
