package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import flipboard.core.R;
import flipboard.util.IntentLauncher;

import rx.Observable;

/**
 * The first-launch reminder: tapping it opens the first launch flow, marked as coming from the
 * reminder. It has id 4, which cancelling the reminder also clears.
 */
public final class GeneralNotification extends BaseNotification {

    public GeneralNotification() {
        super(4);
    }

    @Override
    protected final Observable<Notification> buildNotification(Context context, String channelId) {
        Intent intent = IntentLauncher.createFirstLaunchIntent(context)
                .putExtra("extra_from_reminder_notification", true)
                .putExtra("extra_notification_id", notificationId);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String text = context.getString(R.string.first_launch_reminder_text);
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.flipboard_status_bar)
                .setColor(ContextCompat.getColor(context, R.color.brand_red))
                .setContentTitle(context.getString(R.string.flipboard_app_title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        return Observable.just(notification);
    }
}
