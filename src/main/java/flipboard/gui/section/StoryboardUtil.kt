package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Readies storyboard (carousel) items for display.
 */
object StoryboardUtil {
    /**
     * Each item of the storyboard learns that the storyboard is its group, so its pages and usage
     * are attributed to it.
     */
    fun prepare(storyboard: FeedItem) {
        storyboard.items?.forEach { it.parentGroup = storyboard }
    }
}
