package flipboard.service

import flipboard.model.FeedItem

/**
 * Lookup maps over feed items.
 */
object ItemMaps {
    /** The items keyed by the id their activity (likes, comments) is fetched under. */
    @JvmStatic
    fun toMap(items: List<FeedItem>): Map<String, FeedItem> {
        val map = LinkedHashMap<String, FeedItem>(items.size)
        for (item in items) {
            val key = item.itemActivityId ?: item.id ?: continue
            map[key] = item
        }
        return map
    }
}
