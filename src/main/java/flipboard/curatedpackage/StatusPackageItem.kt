/*
 * Copies a StatusItem's display fields for StatusItemViewHolder and passes 10 to FeedItemWrapper.
 * An optional position becomes a label, so 3 gives "3." and null gives no label.
 */
package flipboard.curatedpackage

import flipboard.model.StatusItem
import flipboard.service.FlipboardManager

internal class StatusPackageItem(item: StatusItem, private val number: Int?) : FeedItemWrapper<StatusItem>(10, item) {
    val text = item.text
    val numberLabel = number?.let { "$it." }
    val sectionLinks = item.sectionLinks
    val dateCreated = item.dateCreated
    /**
     * Looks up the item's service in the app configuration and takes its gray attribution icon
     * URL. The result is null when that service has no config.
     */
    val attributionUrl = run {
        FlipboardManager.requireInstance()
        FlipboardManager.getConfigServiceStatic(item.service)?.iconAttributionGrayURL
    }
    val authorImage = item.authorImage
    val authorName = item.authorDisplayName
    val authorUsername = item.authorUsername
    val sourceUrl = item.sourceUrl
}
