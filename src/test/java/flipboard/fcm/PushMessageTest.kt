/*
 * Delivers a push intent to FcmMessagingService through Robolectric, then checks the notification
 * it posts: its title and text, and where its tap leads. The tap intent is read from the
 * notification's PendingIntent and launched, which must open a SectionActivity showing the story
 * and clear the notification.
 */
package flipboard.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardUrlHandler
import flipboard.testing.AppTest
import flipboard.testing.signInNora
import flipboard.testing.launch
import flipboard.testing.texts
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The job: a push message the host delivers shows as a notification, whose tap opens the section it links to. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest : AppTest() {
    @Test
    fun aPushMessageShowsAndItsTapOpensItsSection() {
        signInNora()
        // The title, alert and actionURL extras are checked below as the notification's title, its
        // text and its tap target.
        val message = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Food")
                .putExtra("alert", "A pan that lasts a lifetime").putExtra("actionURL", "flipboard://showsection/flipboard/topic/food")
        // The service is created and then handed the intent as a start command.
        Robolectric.buildService(FcmMessagingService::class.java, message).create().startCommand(0, 1)

        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // The notification may be posted after startCommand returns, so the test waits for it.
        waitFor("the notification") { notifications.allNotifications.isNotEmpty() }
        val shown = notifications.allNotifications.single()
        assertEquals(listOf("Food", "A pan that lasts a lifetime"), listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { shown.extras.getCharSequence(it).toString() })
        // Robolectric's shadow exposes the Intent that the notification's PendingIntent wraps.
        val tap = shadowOf(shown.contentIntent).savedIntent
        // A tap goes through FlipboardUrlHandler rather than straight to the section.
        assertEquals(FlipboardUrlHandler::class.java.name, tap.component!!.className)
        assertTrue(tap.getBundleExtra("extra_notification_usage")!!.getLong("timeReceived") > 0)

        val screen = launch(tap)
        assertEquals(SectionActivity::class.java, screen.javaClass)
        waitFor("the stories") { "A pan that lasts a lifetime" in texts(screen) }
        // Once the tap's screen is open, the notification is gone.
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
