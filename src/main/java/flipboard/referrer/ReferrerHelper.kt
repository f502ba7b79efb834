package flipboard.referrer

import flipboard.model.ValidClickableItem
import flipboard.service.ConfigManager
import flipboard.toolbox.Format
import flipboard.toolbox.HttpUtil

object ReferrerHelper {
    /**
     * The referrer of the item whose page is about to open in a browser tab, until the tab takes
     * it.
     */
    private var pendingReferrer: String? = null

    @JvmStatic
    fun buildReferrer(url: String): String {
        val escapedUrl = HttpUtil.escapeURL(url)
        return Format.format(ConfigManager.getInstance().webViewRefererString, escapedUrl)
    }

    @JvmStatic
    fun getReferrer2(item: ValidClickableItem): String {
        // A stored referrer wins; otherwise the source URL is escaped and put into the configured
        // referer format.
        return item.legacyItem.referrer ?: buildReferrer(item.sourceUrl)
    }

    /**
     * Called when a tapped item is about to open outside the app's web view, so the browser tab
     * sends the same referrer as the web view would.
     */
    fun onItemClicked(item: ValidClickableItem) {
        pendingReferrer = getReferrer2(item)
    }

    /**
     * Returns the referrer left by [onItemClicked] and clears it, so it is used for one page only.
     */
    fun takePendingReferrer(): String? {
        val referrer = pendingReferrer
        pendingReferrer = null
        return referrer
    }
}
