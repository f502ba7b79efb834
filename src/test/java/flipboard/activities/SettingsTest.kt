package flipboard.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import contentapi.ContentApiServer
import flipboard.service.FlipboardManager
import flipboard.testing.TestApp
import flipboard.testing.launch
import flipboard.testing.signIn
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.waitFor
import flipboard.util.IntentLauncher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The job: a signed-in user signs out from the settings screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var server: ContentApiServer

    @Before
    fun setUp() {
        server = TestApp.start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun signingOutFromSettingsLeavesTheAppWithoutAnAccount() {
        assertEquals("signed in", signIn("nora", "nora-pass"))
        FlipboardManager.instance.onFirstLaunchFinished()
        val home = launch(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java))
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
