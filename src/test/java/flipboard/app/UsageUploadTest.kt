package flipboard.app

import flipboard.testing.AppTest
import flipboard.testing.signedInHome
import flipboard.testing.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The job: the usage events of a session reach the usage host that the server's config names. */
@RunWith(RobolectricTestRunner::class)
class UsageUploadTest : AppTest() {
    @Test
    fun theEventsOfASessionAreUploaded() {
        signedInHome()
        waitFor("an upload") { server.kept("usage").any { "\"event_action\":\"enter\"" in it } }
        assertTrue(server.kept("usage").all { it.startsWith("[") })
    }
}
