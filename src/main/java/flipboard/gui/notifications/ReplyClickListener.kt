package flipboard.gui.notifications

import android.app.Activity
import android.view.View
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.IntentLauncher

/**
 * The reply button of a comment notification: opens the comments of the commented item with the
 * keyboard up, in reply to the notification's author.
 */
internal class ReplyClickListener(private val referredByItems: List<FeedItem>, private val adapter: NotificationsAdapter, private val notification: FeedItem) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = v.context as? Activity ?: return
        val item = referredByItems[0]
        adapter.updateNewestReadNotificationTimestamp(notification.dateCreated)
        val section = FlipboardManager.instance.user.notificationSection()
        IntentLauncher.openComments(activity, section, item, "notification_list", true, notification.authorDisplayName)
    }
}
