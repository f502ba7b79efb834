package flipboard.service

import flipboard.model.FeedItem

/**
 * Helpers for the item shown in the detail view.
 */
object ItemUtil {
    /** The item to show for a section item: an activity item shows the item it is about. */
    @JvmStatic
    fun resolveItem(item: FeedItem?): FeedItem? {
        if (item != null && item.isActivityItem()) {
            return item.refersTo ?: item
        }
        return item
    }

    /** The URLs an ad request is targeted at for this item: its source URL, if any. */
    @JvmStatic
    fun getAdTargeting(item: FeedItem?): List<String>? = item?.sourceURL?.let { listOf(it) }
}
