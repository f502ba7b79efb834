/*
 * Decides whether a feed item's image may be saved: both the item and its availableImage must
 * allow it, and the sourceURL host must not match a configured blacklist entry.
 */
package flipboard.util

import flipboard.model.FeedItem
import flipboard.service.ConfigStore
import okhttp3.HttpUrl

fun FeedItem.isImageSaveAllowed(): Boolean {
    val coverImage = availableImage
    var isAllowed = if (canSaveImage && coverImage != null && coverImage.canSaveImage) {
        true
    } else {
        false
    }

    // A missing source URL refuses saving; an unparsable URL skips the blacklist check.
    val url = sourceURL ?: return false

    var domain = HttpUrl.parse(url)?.host()
    if (domain != null && ConfigStore.getConfig().PhotoSaveDomainBlacklist != null) {
        domain = domain.toLowerCase().replace(Regex("www."), "")
        for (blacklistedDomain in ConfigStore.getConfig().PhotoSaveDomainBlacklist) {
            // TODO: use a more efficient system for comparing the Strings of domains?
            if (domain == blacklistedDomain.replace(Regex("www."), "")) {
                isAllowed = false
                break
            }
        }
    }
    return isAllowed
}
