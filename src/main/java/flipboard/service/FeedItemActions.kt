package flipboard.service

import flipboard.model.FeedItem
import flipboard.util.HappyUserTracker

/**
 * Bookkeeping when an item is opened or handed to another screen.
 */
object FeedItemActions {
    /** Counts the opened item as a detail view. */
    @JvmStatic
    fun onItemOpened(item: FeedItem) {
        HappyUserTracker.incrementDetailViews()
    }

    /** An item handed on by id must have one. */
    @JvmStatic
    fun ensureValid(item: FeedItem) {
        requireNotNull(item.id) { "item has no id: " + item.type }
    }
}
