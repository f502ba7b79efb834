/*
 * Drives the first-launch reminder alarm by hand. Leaving FirstLaunchCoverActivity schedules the
 * alarm, and each of the first three alarms posts one notification with the set-up text. The
 * fourth alarm posts nothing and leaves no alarm scheduled.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.testing.AppTest
import flipboard.testing.idle
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The job: a reader who left the first launch is reminded by the alarm, up to the configured 3 times. */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchReminderTest : AppTest() {
    @Test
    fun theAlarmRemindsThreeTimesThenStops() {
        val app = RuntimeEnvironment.getApplication()
        // Calling setup and then destroy stands for a reader opening the first launch and leaving
        // it; idle lets the scheduling run before the alarms are read.
        Robolectric.buildActivity(FirstLaunchCoverActivity::class.java).setup().destroy()
        idle()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val notifications = app.getSystemService(NotificationManager::class.java)
        repeat(3) {
            // Sending the pending intent by hand stands for the alarm going off; the notification
            // is only waited for, not assumed to appear at once.
            alarms.peekNextScheduledAlarm()!!.operation!!.send()
            waitFor("reminder ${it + 1}") { shadowOf(notifications).allNotifications.isNotEmpty() }
            val reminder = shadowOf(notifications).allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT)
            assertEquals("Finish setting up Reader to get the stories you care about.", reminder.toString())
            // Cancelling the notifications means the next round's isNotEmpty and single() see only
            // that round's notification.
            notifications.cancelAll()
        }
        // The fourth alarm shows nothing and cancels itself.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        idle()
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
