package flipboard.fcm

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import flipboard.core.R
import flipboard.model.NotificationMessage
import flipboard.notifications.BaseNotification
import flipboard.service.FlipboardUrlHandler
import rx.Observable

/**
 * Receives the push messages: each one's data is read as a [NotificationMessage] and, when
 * notifications may show, posted as a notification whose tap opens its link in [FlipboardUrlHandler].
 */
class FcmMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val notificationMessage = FcmRegistrar.parseNotificationMessage(message.data)
        if (FcmRegistrar.canShowFcmNotifications()) {
            PushNotification(notificationMessage, System.currentTimeMillis()).show(applicationContext, "breaking_news")
        }
    }
}

/** The tap carries what [FlipboardUrlHandler] reports of it (its usage, with timeReceived) and the id it dismisses. */
private class PushNotification(private val message: NotificationMessage, private val timeReceived: Long) : BaseNotification(BaseNotification.defaultId++) {
    override fun buildNotification(context: Context, channelId: String): Observable<Notification> {
        val usage = Bundle()
        usage.putLong("timeReceived", timeReceived)
        usage.putString("type", message.usage_event_type)
        usage.putString("flab_cell_id", message.flab_cell_id)
        usage.putString("flab_experiment_id", message.flab_experiment_id)
        val intent = Intent(context, FlipboardUrlHandler::class.java)
                .setData(message.actionURL?.let { Uri.parse(it) })
                .putExtra("extra_notification_usage", usage)
                .putExtra("extra_notification_id", notificationId)
        val contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        return Observable.just(plainNotification(context, channelId, message.title ?: context.getString(R.string.flipboard_app_title), message.alert, contentIntent))
    }
}
