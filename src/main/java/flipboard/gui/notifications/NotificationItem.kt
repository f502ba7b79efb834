package flipboard.gui.notifications

import flipboard.model.FeedItem

/**
 * One row of the notifications list. type 0 is a notification (feedItem), 1 a header (title), 2 the
 * loading row at the end and 3 the row that opens the shared-with-you list.
 */
class NotificationItem(@JvmField val type: Int, @JvmField val feedItem: FeedItem?) {
    @JvmField
    var title: String? = null

    companion object {
        @JvmStatic
        fun fromFeedItem(item: FeedItem) = NotificationItem(0, item)
    }
}
