package flipboard.referrer

import flipboard.model.ValidClickableItem
import flipboard.service.ConfigManager
import flipboard.toolbox.Format
import flipboard.toolbox.HttpUtil

object ReferrerHelper {

    fun buildReferrer(url: String): String {
        val escapedUrl = HttpUtil.escapeURL(url)
        return Format.format(ConfigManager.getInstance().webViewRefererString, escapedUrl)
    }

    fun getReferrer2(item: ValidClickableItem): String {
        // A stored referrer wins; otherwise the source URL is escaped and put into the configured
        // referer format.
        return item.legacyItem.referrer ?: buildReferrer(item.sourceUrl)
    }
}
