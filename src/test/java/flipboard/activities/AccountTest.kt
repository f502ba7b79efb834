package flipboard.activities

import android.content.Intent
import android.view.View
import com.facebook.FacebookSdk
import com.facebook.internal.FacebookInitProvider
import contentapi.ContentApiServer
import flipboard.cn.R
import flipboard.gui.FLEditText
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.testing.AppTest
import flipboard.testing.idle
import flipboard.testing.launch
import flipboard.testing.signIn
import flipboard.testing.signInNora
import flipboard.testing.signedInHome
import flipboard.testing.start
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.waitFor
import flipboard.toolbox.Observer
import flipboard.util.IntentLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.util.concurrent.Executor

/**
 * The jobs of the sign-in screen opened from settings: Facebook hands over to the SDK's own screen,
 * and the forgot-password link on the password page opens the server's help page.
 */
@RunWith(RobolectricTestRunner::class)
class SignInScreenTest : AppTest() {
    @Test
    fun facebookStartsTheSdksScreenAndForgotPasswordOpensTheHelpPage() {
        // As at process start on a device; the SDK's own requests are never run here (no network).
        FacebookSdk.setExecutor(Executor { })
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "flipboard.app.FacebookInitProvider")
        FlipboardManager.instance.onFirstLaunchFinished()
        val home = launch(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java))
        IntentLauncher.openSettings(home, 0, null)
        val settings = startNext()
        waitFor("the settings") { "Sign in" in texts(settings) }
        tap(settings.window.decorView, "Sign in")
        val login = startNext()
        val root = login.window.decorView

        tap(root, "Facebook")
        assertEquals("com.facebook.FacebookActivity", shadowOf(login).nextStartedActivity.component!!.className)

        tap(root, "Email")
        login.findViewById<FLEditText>(R.id.account_login_username_or_email).setText("nora@example.test")
        tap(root, "Next")
        waitFor("the password page") { "Forgot your password?" in texts(root) }
        tap(root, "Forgot your password?")
        val url = shadowOf(login).nextStartedActivity.getStringExtra("extra_url")!!
        assertTrue(URL(url).readText().contains("Forgot your password?"))
    }
}

/** The job: changing the password from settings with a wrong current password fails, the password stays. */
@RunWith(RobolectricTestRunner::class)
class ChangePasswordTest : AppTest() {
    @Test
    fun aWrongCurrentPasswordIsRefused() {
        IntentLauncher.openSettings(signedInHome(), 0, null)
        val settings = startNext()
        waitFor("the settings") { "Edit profile" in texts(settings) }
        tap(settings.window.decorView, "Edit profile")
        tap(startNext().window.decorView, "Change password")
        val panel = startNext()
        val views = listOf(R.id.update_password_existing, R.id.update_password_new, R.id.update_password_button).map { panel.findViewById<View>(it) }
        assertTrue("Change password" in texts(panel) && views.all { it.width > 0 && it.height > 0 } && views[2].background != null)
        assertEquals(listOf("Current password", "New password"), views.take(2).map { "${(it as FLEditText).hint}" })
        panel.findViewById<FLEditText>(R.id.update_password_existing).setText("not-noras")
        panel.findViewById<FLEditText>(R.id.update_password_new).setText("nora-new-pass")
        tap(panel.window.decorView, "Update")

        waitFor("the answer") { ShadowToast.getLatestToast() != null }
        assertEquals(listOf("Please try again later."), ShadowToast.getLatestToast().view?.let { texts(it) })
        assertEquals("signed in", signIn("nora", "nora-pass"))
    }
}

/** The job: the sign-out screen's Cancel keeps the account and closes the screen. */
@RunWith(RobolectricTestRunner::class)
class LogOutTest : AppTest() {
    @Test
    fun cancelClosesTheScreen() {
        signedInHome()
        val logOut = start(Intent(RuntimeEnvironment.getApplication(), LogOutActivity::class.java))
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Cancel")
        assertTrue(logOut.isFinishing)
        assertFalse(FlipboardManager.instance.user.hasNoFlipboardAccount())
    }
}

/** The job: nora's session ends on the server while no screen of the app is open; once she opens it, the app asks her to sign in again. */
@RunWith(RobolectricTestRunner::class)
class SessionExpiredTest : AppTest() {
    @Test
    fun anExpiryWithNoScreenOpenStillLetsTheNextOneAsk() {
        signInNora()
        // A fresh server no longer holds nora's sign-in on this phone.
        val port = server.port()
        server.stop()
        server = ContentApiServer.start(port)
        val section = FlipboardManager.instance.user.sections.first()
        var expired = false
        section.addObserver(Observer<Section, Section.Message, Any> { _, message, _ -> if (message == Section.Message.RELOGIN) expired = true })
        waitFor("a refresh of the section") { SectionUpdater.refreshSection(section, false) }
        waitFor("the expired session") { expired }
        idle()

        launch(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java))
        SectionUpdater.refreshSection(section, false)
        waitFor("the prompt to sign in again") { ShadowDialog.getLatestDialog()?.let { "Reader session expired" in texts(it.window!!.decorView) } == true }
    }
}
