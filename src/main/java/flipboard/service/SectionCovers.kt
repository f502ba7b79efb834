package flipboard.service

import flipboard.model.FeedItem

/**
 * Checks for section cover items.
 */
object SectionCovers {
    /** A cover needs a title or an image with a usable URL. */
    @JvmStatic
    fun isValid(item: FeedItem?): Boolean {
        item ?: return false
        return item.coverImage?.hasValidUrl() == true || item.availableImage?.hasValidUrl() == true || !item.title.isNullOrEmpty()
    }
}
