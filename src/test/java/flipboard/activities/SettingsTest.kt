package flipboard.activities

import flipboard.fcm.FcmRegistrar
import flipboard.service.FlipboardManager
import flipboard.gui.actionbar.FLToolbar
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.waitFor
import flipboard.util.IntentLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The job: a signed-in user signs out from the settings screen. Signing in registered the app for
 * push with the server, signing out unregisters it, tells companion apps (a sync broadcast) and
 * closes the app's screens; the next first launch starts afresh.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    @Test
    fun signingOutFromSettingsLeavesTheAppWithoutAnAccount() {
        val home = signedInHome()
        val uid = FlipboardManager.instance.user.uid
        waitFor("the push registration") { server.pushTokens(uid) == listOf(FcmRegistrar.getFcmToken()) }
        IntentLauncher.openSettings(home, 0, null)
        val settings = startNext()
        waitFor("the settings") { "Sign out" in texts(settings) }
        assertTrue("Settings" in texts(find(settings.window.decorView, FLToolbar::class.java)!!))

        tap(settings.window.decorView, "Sign out")
        val confirm = ShadowDialog.getLatestDialog()
        tap(confirm.window!!.decorView, "Sign out")

        val user = FlipboardManager.instance.user
        assertTrue(user.hasNoFlipboardAccount())
        assertFalse(user.isLoggedIn())
        assertTrue(settings.isFinishing)
        // The quit broadcast closes the signed-out user's other screens.
        waitFor("home to close") { home.isFinishing }
        waitFor("the push unregistration") { server.pushTokens(uid).isEmpty() }
        val sync = shadowOf(settings.application).broadcastIntents.first { it.action == "flipboard.app.broadcast.SYNC_USER_CHANGE" }
        assertEquals(listOf(uid, 0), listOf(sync.getStringExtra("uid"), sync.getIntExtra("sstream.api.action.id", -1)))
        // The next first launch is made of the new reader's picks alone.
        throughFirstLaunch()
        assertEquals(setOf("food", "science", "travel"), FlipboardManager.instance.user.sections.filterNot { it.isCoverStories() }
                .map { it.remoteId.substringAfterLast('/') }.toSet())
    }
}
