/*
 * Drives a first-launch reminder notification from a repeating or one-shot alarm. scheduleReminder
 * sets the alarm from the config delays, and each delivery reaches onReceive. onReceive shows a
 * GeneralNotification and counts it in shared preferences. Once the configured maximum is reached,
 * or the user is a guest, or the build is debug, it cancels the alarm instead. Every alarm
 * PendingIntent uses request code 270101 with this receiver as target, so scheduling, cancelling
 * and the self-cancel all address the same alarm. onReceive and scheduleReminder run their work
 * through runWithWakeLock.
 */
package flipboard.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import flipboard.model.ConfigSetting;
import flipboard.notifications.BaseNotification;
import flipboard.notifications.GeneralNotification;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.BuildInfo;
import flipboard.toolbox.usage.UsageEvent;

public class FirstLaunchReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                String action = intent.getStringExtra("extra_alarm_action");
                // Intents without the action extra do nothing.
                if (action != null) {
                    ConfigSetting config = FlipboardManager.getInstance().loadConfig();
                    final boolean isDebug = BuildInfo.INSTANCE.isDebug();
                    final boolean isGuest = FlipboardManager.getInstance().getUser().isGuest();
                    if (action.equals("action_alarm_reminder")) {
                        int timesFirstLaunchReminderShown = FlipboardManager.getInstance().getSharedPrefs()
                                .getInt("pref_times_first_launch_reminder_shown", 0);
                        // With FirstRunNotificationMaxTimes of 3 and a stored count of 2, the
                        // reminder shows and the count becomes 3. On the next alarm 3 < 3 fails,
                        // so the alarm is cancelled instead.
                        if (timesFirstLaunchReminderShown < config.FirstRunNotificationMaxTimes && !isGuest && !isDebug) {
                            UsageEvent eventFactory = UsageEvent.create(UsageEvent.EventAction.trigger_notification, UsageEvent.EventCategory.firstlaunch)
                                    .set(UsageEvent.CommonEventData.type, "reminder");
                            eventFactory.submit();
                            new GeneralNotification().show(context, "general_flipboard");
                            // The count is written after the notification is shown, using apply(),
                            // so the write is asynchronous.
                            FlipboardManager.getInstance().getSharedPrefs().edit().putInt("pref_times_first_launch_reminder_shown", timesFirstLaunchReminderShown + 1).apply();
                        } else {
                            AlarmManager am = (AlarmManager) FlipboardManager.getInstance().appContext.getSystemService(Context.ALARM_SERVICE);
                            // The PendingIntent is rebuilt from the received intent with request
                            // code 270101, so it matches the scheduled alarm and cancel stops
                            // further deliveries.
                            PendingIntent pi = PendingIntent.getBroadcast(FlipboardManager.getInstance().appContext, 270101, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            am.cancel(pi);
                        }
                    }
                }
            }
        });
    }

    /**
     * Schedules the reminder alarm using the delays from the config.
     *
     * @param context used to acquire the wake lock
     */
    public static void scheduleReminder(final Context context) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                ConfigSetting config = FlipboardManager.getInstance().loadConfig();
                // Config delays are in seconds; for example, 3600 becomes 3,600,000 ms.
                long initialReminderDelayInMillis = config.FirstRunNotificationInitialDelay * 1000L;
                long periodicReminderDelayInMillis = config.FirstRunNotificationRepeatDelay * 1000L;

                Intent alarmIntent = new Intent(FlipboardManager.getInstance().appContext, FirstLaunchReminderReceiver.class);
                alarmIntent.putExtra("extra_alarm_action", "action_alarm_reminder");
                PendingIntent pi = PendingIntent.getBroadcast(FlipboardManager.getInstance().appContext, 270101, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager am = (AlarmManager) FlipboardManager.getInstance().appContext.getSystemService(Context.ALARM_SERVICE);

                // A positive repeat delay gives an inexact repeating alarm; zero or less gives a
                // single alarm. ELAPSED_REALTIME does not wake the device, so a delivery can wait
                // until the device is next awake. Because the same request code and
                // FLAG_CANCEL_CURRENT are used, scheduling again replaces any earlier alarm.
                if (periodicReminderDelayInMillis > 0L) {
                    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + initialReminderDelayInMillis, periodicReminderDelayInMillis, pi);
                } else {
                    am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + initialReminderDelayInMillis, pi);
                }
                UsageEvent eventFactory = UsageEvent.create(UsageEvent.EventAction.schedule_notification, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, "reminder");
                eventFactory.submit();
            }
        });
    }

    public static void cancelReminder(final Context context) {

        // This intent lacks the action extra, but extras do not take part in PendingIntent
        // matching, so it still matches and cancels the scheduled alarm.
        Intent alarmIntent = new Intent(FlipboardManager.getInstance().appContext, FirstLaunchReminderReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(FlipboardManager.getInstance().appContext, 270101, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) FlipboardManager.getInstance().appContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        // Also removes any notification already posted under id 4.
        BaseNotification.cancel2(context, 4);


    }

    public static void onReminderClicked() {
        // The navigation source is set at once; the click event is posted and submitted later.
        FlipboardManager.getInstance().setNavSource("reminder_notification");
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                UsageEvent eventFactory = UsageEvent.create(UsageEvent.EventAction.click_notification, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, "reminder");
                eventFactory.submit();
            }
        });
    }

    // Holds a partial wake lock until the posted task has run.
    private static void runWithWakeLock(final Context context, final Runnable task) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "READERAPP");
        // The lock is taken before posting, so the device stays awake until the queued task has
        // run. The lock has no timeout, and the finally block releases it even when the task
        // throws.
        wakeLock.acquire();
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    wakeLock.release();
                }
            }
        });
    }
}
