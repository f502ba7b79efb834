package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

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
        return Observable.just(plainNotification(context, channelId, context.getString(R.string.flipboard_app_title),
                context.getString(R.string.first_launch_reminder_text), contentIntent));
    }
}
