package flipboard.activities

import flipboard.service.FlipboardManager
import flipboard.testing.AppTest
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.waitFor
import flipboard.util.IntentLauncher
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The job: a signed-in user signs out from the settings screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    @Test
    fun signingOutFromSettingsLeavesTheAppWithoutAnAccount() {
        val home = signedInHome()
        IntentLauncher.openSettings(home, 0, null)
        val settings = startNext()
        waitFor("the settings") { "Sign out" in texts(settings) }

        tap(settings.window.decorView, "Sign out")
        val confirm = ShadowDialog.getLatestDialog()
        println("dialog: $confirm ${texts(confirm.window!!.decorView)}")
        tap(confirm.window!!.decorView, "Sign out")

        val user = FlipboardManager.instance.user
        assertTrue(user.hasNoFlipboardAccount())
        assertFalse(user.isLoggedIn())
        assertTrue(settings.isFinishing)
    }
}
