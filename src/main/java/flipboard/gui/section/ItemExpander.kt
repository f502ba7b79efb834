package flipboard.gui.section

import flipboard.model.FeedItem

// Expands franchise items into their children and remembers the last franchise it expanded
internal class ItemExpander : (FeedItem) -> Sequence<FeedItem> {
    /**
     * Holds only the last franchise expanded, so a cover spanning two franchises keeps only the
     * second.
     */
    var franchiseItem: FeedItem? = null

    override fun invoke(item: FeedItem): Sequence<FeedItem> {
        return if (item.isGroup && !item.isStoryBoard) {
            franchiseItem = item
            item.items?.asSequence() ?: emptySequence()
        } else {
            sequenceOf(item)
        }
    }
}
