/*
 * Accepts only valid, unread posts. buildFavoriteCover uses it to pick the cover's items.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.ItemValidator

internal object UnreadPostFilter : (FeedItem) -> Boolean {
    override fun invoke(item: FeedItem): Boolean {
        return item.isPost && ItemValidator.isValidItem(item) && !FlipboardManager.instance.user.isReadItem(item)
    }
}
