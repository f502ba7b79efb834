package flipboard.service

import flipboard.gui.section.Group

/**
 * Keeps track of the pages the user flipped to: the items on a page that was shown count as read.
 */
object PageTracker {
    @JvmStatic
    fun trackPage(position: Int, groups: List<Group>) {
        val group = groups.getOrNull(position) ?: return
        FlipboardManager.instance.user.markItemsRead(group.items)
    }
}
