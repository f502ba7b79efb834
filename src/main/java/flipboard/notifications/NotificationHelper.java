package flipboard.notifications;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Removes the app's notifications once they have been seen or opened.
 */
public final class NotificationHelper {
    private static final NotificationHelper instance = new NotificationHelper();

    public static NotificationHelper getInstance() {
        return instance;
    }

    /**
     * Starts the numbering of new notifications again from {@link BaseNotification#defaultId}'s
     * first value; the caller cancels all the notifications that were shown.
     */
    public void clearNotifications() {
        BaseNotification.defaultId = 10000;
    }

    /** Cancels the notification with this id; -1, for none, is ignored. */
    public static void dismissNotification(Context context, int notificationId) {
        if (notificationId != -1) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(notificationId);
            }
        }
    }
}
