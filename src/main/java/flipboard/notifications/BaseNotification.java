/*
 * Base for notifications that are built asynchronously and then posted. A subclass supplies
 * buildNotification as an Observable. createNotification attaches the shared delete intent and
 * moves delivery onto the "Notification images" scheduler. show subscribes, creates the Android 8+
 * channel on first use and posts the result under notificationId. Null notifications pass through
 * createNotification and are skipped by show.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import flipboard.core.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ErrorSubscriber;
import flipboard.util.ErrorReporter;
import flipboard.util.Log;

import rx.functions.Func1;
import rx.Observable;

public abstract class BaseNotification {
    public static int defaultId = 10000;
    public static final Log log = Log.getLog("notification");

    /**
     * Error handler for onErrorReturn on bitmap streams: any failure becomes a null bitmap, so a
     * failed image fetch continues with no image instead of ending the stream with an error.
     */
    protected final static Func1<Throwable, ? extends Bitmap> nullBitmapFunc = new Func1<Throwable, Bitmap>() {
        @Override
        public Bitmap call(Throwable throwable) {
            return null;
        }
    };

    /**
     * This id is passed to NotificationManager.notify, so posting again with the same id replaces
     * the earlier notification, and cancel2 with this id removes it.
     */
    public int notificationId;
    /**
     * Copied onto every notification that createNotification emits; while it is null, no delete
     * intent is attached.
     */
    PendingIntent deleteIntent;

    public BaseNotification(int notificationId) {
        this.notificationId = notificationId;
    }

    public final Observable<Notification> createNotification(final Context context, final String channelId) {
        return buildNotification(context, channelId)
                .map(new Func1<Notification, Notification>() {
                    @Override
                    public Notification call(Notification notification) {
                        if (notification != null) {
                            notification.deleteIntent = deleteIntent;
                        }
                        return notification;
                    }
                })
                .observeOn(FlipboardManager.getInstance().getSchedulers().getScheduler("Notification images"));
    }

    public void show(final Context context, final String channelId) {
        createNotification(context, channelId).subscribe(new ErrorSubscriber<Notification>() {
            @Override
            public void onNext(Notification notification) {
                if (notification != null) {
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= 26) {

                        if (nm != null) {
                            // A channel is created only when none exists with this id, so its name
                            // and importance are set once, on first use.
                            if (nm.getNotificationChannel(channelId) == null) {
                                NotificationChannel channel;
                                // The "breaking_news" channel gets high importance and its own
                                // name; every other id gets low importance and the app title as
                                // its name.
                                if (channelId.equals("breaking_news")) {
                                    channel = new NotificationChannel(channelId, context.getString(R.string.notification_channel_breaking_news), NotificationManager.IMPORTANCE_HIGH);
                                } else {
                                    channel = new NotificationChannel(channelId, context.getString(R.string.flipboard_app_title), NotificationManager.IMPORTANCE_LOW);
                                }
                                channel.enableLights(true);
                                channel.setLightColor(ContextCompat.getColor(context, R.color.brand_red));
                                nm.createNotificationChannel(channel);
                            }
                        } else {
                            ErrorReporter.report(new RuntimeException("NotificationManager was null trying to show a notification with channel"), null);
                        }
                    }
                    // On Android 8 and later a null manager is reported above and the notification
                    // is then dropped here; before Android 8 it is dropped without a report.
                    if (nm != null) {
                        try {
                            nm.notify(notificationId, notification);
                        } catch (SecurityException e) {
                            ErrorReporter.report(new RuntimeException(e), notification.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * Subclasses return an Observable of the notification to post; emitting null is allowed, and
     * then nothing is shown.
     */
    protected abstract Observable<Notification> buildNotification(Context context, String channelId);

    /** A notification of the app's own: its icon and colour, the title, the whole text, and what a tap opens. */
    protected static Notification plainNotification(Context context, String channelId, CharSequence title, CharSequence text, PendingIntent contentIntent) {
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.flipboard_status_bar)
                .setColor(ContextCompat.getColor(context, R.color.brand_red))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Removes the posted notification with this id, if there is one; cancelReminder in
     * FirstLaunchReminderReceiver calls it with id 4.
     */
    public static void cancel2(Context context, int notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
    }
}
