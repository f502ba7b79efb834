package flipboard.gui.actionbar

import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Keeps the toolbar's like menu item (checked state and icon) in step with the liked item's
 * commentary.
 */
class CommentaryObserver(private val toolbar: FLToolbar, private val likeService: ConfigService) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(t: FeedItem) {
        FlipboardManager.requireInstance().runOnMain {
            val likeItem = toolbar.menu.findItem(FLToolbar.MENU_ITEM_LIKE)
            if (likeItem != null) {
                val isLiked = t.isLiked
                likeItem.isChecked = isLiked
                likeItem.icon = toolbar.getServiceIcon(likeService, isLiked)
            }
        }
    }
}
