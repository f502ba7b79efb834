package flipboard.gui.actionbar

import android.view.View
import flipboard.model.FeedItem

/**
 * Watches the liked item's commentary only while the toolbar is attached.
 */
class LikeStateListener(private val item: FeedItem, private val observer: FeedItem.CommentaryChangedObserver) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        item.addObserver(observer)
    }

    override fun onViewDetachedFromWindow(v: View) {
        item.removeObserver(observer)
    }
}
