/*
 * Checks that usage events from a signed-in session reach the usage host named by the server's
 * config, by opening the notification settings and waiting for the test server to keep an upload
 * that names them.
 */
package flipboard.app

import flipboard.activities.settingsRow
import flipboard.service.ServiceConfig
import flipboard.testing.AppTest
import flipboard.testing.signedInHome
import flipboard.testing.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The job: the usage events of a session reach the usage host that the server's config names. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class UsageUploadTest : AppTest() {
    @Test
    fun theEventsOfASessionAreUploaded() {
        val home = signedInHome()
        // Wait until the usage host points at the local test server, so uploads land where
        // server.kept sees them.
        waitFor("the server's config") { ServiceConfig.get().UsageV2Host.startsWith("http://127.0.0.1") }
        settingsRow(home, "Notifications")
        waitFor("an upload") { server.kept("usage").any { "notification_settings" in it } }
        // Every kept usage body must open with "[", an array rather than a single object.
        assertTrue(server.kept("usage").all { it.startsWith("[") })
    }
}
