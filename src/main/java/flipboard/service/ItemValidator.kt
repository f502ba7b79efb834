package flipboard.service

import flipboard.model.FeedItem

/**
 * Tells which feed items can be shown on a page.
 */
object ItemValidator {
    /** An item needs a type and an id; a group also needs at least one valid child. */
    @JvmStatic
    fun isValidItem(item: FeedItem?): Boolean {
        if (item?.type == null || item.id == null) {
            return false
        }
        if (item.isGroup()) {
            return item.items?.any { isValidItem(it) } == true
        }
        return true
    }
}
