package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import flipboard.cn.R
import flipboard.gui.FLEditText
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.testing.AppTest
import flipboard.testing.launch
import flipboard.testing.signIn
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// The app core starts once per JVM (one per test class), so each class below holds one test.

/** The job: on a fresh install the user goes from the cover through the topic picker to home. */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest : AppTest() {
    @Test
    fun theTopicsPickedOnFirstLaunchMakeHomesCoverStories() {
        val app = RuntimeEnvironment.getApplication()
        val cover = launch(Intent(app, LaunchActivity::class.java))
        assertEquals(FirstLaunchCoverActivity::class.java, cover.javaClass)
        tap(cover.window.decorView, "Continue")
        val picker = startNext()
        assertEquals(TopicPickerActivity::class.java, picker.javaClass)
        val root = picker.window.decorView
        waitFor("the topics") { "Travel" in texts(root) }
        tap(root, "Food")
        tap(root, "Science")
        assertTrue("Follow 1 more topics" in texts(root))
        tap(root, "Travel")
        tap(root, "Continue")

        // A reader without an account has no carousel favorites (FavoriteSections.fetchFavorites):
        // home opens on the cover stories, made of the picked topics.
        val home = launch(shadowOf(app).nextStartedActivity)
        assertEquals(HomeCarouselActivity::class.java, home.javaClass)
        assertFalse(FlipboardManager.isFirstLaunch())
        val coverStories = FlipboardManager.instance.user.coverStories
        waitFor("the cover stories") { !coverStories.inProgress.get() && coverStories.items.isNotEmpty() }
        assertEquals(setOf("food", "sci", "travel"), coverStories.items.map { it.id!!.substringBefore('-') }.toSet())
        // The picks are all the reader's topics, so later fetches of the cover stories (made of them) stay the same.
        assertEquals(setOf("food", "science", "travel"), FlipboardManager.instance.user.sections.filterNot { it.isCoverStories() }
                .map { it.remoteId.substringAfterLast('/') }.toSet())
    }
}

/** A new reader goes from the cover through the topic picker, with three topics, to home. */
fun throughFirstLaunch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    tap(launch(Intent(app, LaunchActivity::class.java)).window.decorView, "Continue")
    val root = startNext().window.decorView
    waitFor("the topics") { "Travel" in texts(root) }
    listOf("Food", "Science", "Travel", "Continue").forEach { tap(root, it) }
    return launch(shadowOf(app).nextStartedActivity)
}

/**
 * The job: a reader who went through the first launch without an account creates one from
 * settings with email, password and name.
 */
@RunWith(RobolectricTestRunner::class)
class SignUpTest : AppTest() {
    @Test
    fun aNewAccountIsOnTheServerAndTheAppIsSignedIntoIt() {
        IntentLauncher.openSettings(throughFirstLaunch(), 0, null)
        val settings = startNext()
        waitFor("the settings") { "Create an account" in texts(settings) }
        tap(settings.window.decorView, "Create an account")

        val login = startNext() as AccountLoginActivity
        val root = login.window.decorView
        tap(root, "Email")
        login.findViewById<FLEditText>(R.id.account_login_username_or_email).setText("ines@example.test")
        tap(root, "Next")
        waitFor("the password field") { login.findViewById<View>(R.id.account_login_password).isShown }
        login.findViewById<FLEditText>(R.id.account_login_password).setText("ines-pass")
        tap(root, "Create account")
        waitFor("the details page") { login.findViewById<View>(R.id.account_login_full_name).isShown }
        login.findViewById<FLEditText>(R.id.account_login_full_name).setText("Ines Lund")
        login.findViewById<FLEditText>(R.id.account_login_username).setText("ineslund")
        tap(root, "Next")
        waitFor("the sign-up") { shadowOf(login).resultCode == Activity.RESULT_OK }

        // As Android would, settings gets the screen's result; it restarts the app, signed in.
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent,
                shadowOf(login).resultCode, shadowOf(login).resultIntent)
        val next = launch(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals(HomeCarouselActivity::class.java, next.javaClass)
        val user = FlipboardManager.instance.user
        assertFalse(user.hasNoFlipboardAccount())
        assertEquals("ineslund", user.getScreenName("flipboard"))
        assertEquals("Ines Lund", user.accountByService("flipboard")?.name)

        val onServer = FlipboardManager.instance.flapClient.api.userInfo(0).toBlocking().single().myServices.single()
        assertEquals(listOf("ineslund", "Ines Lund", "ines@example.test"), listOf(onServer.screenname, onServer.name, onServer.email))
        assertEquals("signed in", signIn("ines@example.test", "ines-pass"))
    }
}

/**
 * The job: a reader who went through the first launch signs up with Google from settings (Google's
 * own screen hands back an id token): a new identity asks for the account's details; the same
 * identity then signs in to that account, also after leaving the details and signing out.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest : AppTest() {
    @Test
    fun aNewIdentityAsksForTheDetailsAndAKnownOneSignsIn() {
        val home = throughFirstLaunch() as FlipboardActivity
        // The reader's picks are on the server, so their account has sections.
        waitFor("the reader's sections") { FlipboardManager.instance.flapClient.api.userInfo(0).toBlocking().single().hasToc }
        IntentLauncher.openSettings(home, 0, null)
        val settings = startNext()
        waitFor("the settings") { "Create an account" in texts(settings) }
        tap(settings.window.decorView, "Create an account")
        val signUp = startNext() as AccountLoginActivity
        // What GoogleApiHelper hands on when Google's screen returns the account.
        signUp.onSuccess("ines@gmail.example", null, null, "google-id-ines")
        waitFor("the details page") { signUp.findViewById<View>(R.id.account_login_full_name).isShown }
        val uid = FlipboardManager.instance.user.uid

        // Back leaves the details for later; after a sign-out, settings' "Sign in" opens on the ways to sign in.
        signUp.onBackPressed()
        IntentLauncher.openSettings(home, 0, null)
        val signedIn = startNext()
        waitFor("the settings") { "Sign out" in texts(signedIn) }
        tap(signedIn.window.decorView, "Sign out")
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Sign out")
        IntentLauncher.openSettings(throughFirstLaunch(), 0, null)
        val signedOut = startNext()
        waitFor("the settings") { "Sign in" in texts(signedOut) }
        tap(signedOut.window.decorView, "Sign in")
        val signIn = startNext() as AccountLoginActivity
        assertTrue("Email" in texts(signIn) && !signIn.findViewById<View>(R.id.account_login_full_name).isShown)
        signIn.onSuccess("ines@gmail.example", null, null, "google-id-ines")
        waitFor("the sign-in") { shadowOf(signIn).resultCode == Activity.RESULT_OK }
        assertEquals(uid, FlipboardManager.instance.user.uid)
    }
}
