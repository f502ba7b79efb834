package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Picks items out of a section's items.
 */
object SectionItemUtil {
    /**
     * The item a page of related stories leads with: the first titled post that has an image.
     */
    fun findLeadItem(items: List<FeedItem>?): FeedItem? =
            items?.firstOrNull { it.isPost() && !it.title.isNullOrEmpty() && it.availableImage != null }
}
