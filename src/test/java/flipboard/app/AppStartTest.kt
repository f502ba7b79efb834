package flipboard.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import contentapi.ContentApiServer
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.SlidingTitleLayout
import flipboard.service.FlipboardManager
import flipboard.testing.TestApp
import flipboard.util.AccountHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The app's start as a user sees it: the launcher and the activities it hands over to. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private lateinit var server: ContentApiServer

    @Before
    fun setUp() {
        ShadowLog.stream = System.out
        server = TestApp.start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** One app process: a fresh install's first launch, then sign-in and the next launch. */
    @Test
    fun freshInstallShowsTheCoverThenASignedInUserGetsHomeWithTheirFavorites() {
        val cover = launch()
        assertEquals(FirstLaunchCoverActivity::class.java, cover.javaClass)
        val shown = texts(cover.window.decorView)
        println("screen: ${cover.javaClass.simpleName} — shows: $shown")
        assertEquals(listOf("Stories worth your time",
                "Follow the topics you care about and flip through the best of them in one place.", "Continue"), shown)

        // What the sign-in screen runs for a password sign-in, then the first launch's end after it.
        var outcome: String? = null
        AccountHelper.signIn(AccountHelper.UserCredential("nora", null, "nora-pass", null, false, false), object : AccountHelper.ResultListener {
            override fun onSuccess(method: AccountHelper.SignInMethod, loggedIn: Boolean, credential: AccountHelper.UserCredential?) {
                outcome = "signed in"
            }

            override fun onError(message: String?) {
                outcome = "error: $message"
            }
        })
        waitFor("the sign-in") { outcome != null }
        assertEquals("signed in", outcome)
        FlipboardManager.instance.onFirstLaunchFinished()

        val home = launch()
        assertEquals(HomeCarouselActivity::class.java, home.javaClass)
        val titleStrip = find(home.window.decorView, SlidingTitleLayout::class.java)!!
        waitFor("the favorites") { texts(titleStrip).size > 2 }
        val titles = texts(titleStrip)
        println("screen: ${home.javaClass.simpleName} (signed in as nora) — shows carousel pages: $titles")
        // Cover stories first, then the favorites the server holds for nora (content.json), then the footer.
        assertEquals(listOf("TECHNOLOGY", "SCIENCE", "Find your passion"), titles.drop(1))
    }

    /** Starts the launcher and follows the activities each one starts, as Android would, to the last. */
    private fun launch(): Activity {
        var activity = start(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java))
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: return activity
            activity = start(next)
        }
    }

    /** Creates the intent's activity; as on Android, one that finishes in onCreate is not started or resumed. */
    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).create()
        if (!controller.get().isFinishing) {
            controller.start().postCreate(null).resume().visible()
        }
        idle()
        return controller.get()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            idle()
            Thread.sleep(10)
        }
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }
}
