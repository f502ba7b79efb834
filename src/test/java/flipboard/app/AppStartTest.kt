package flipboard.app

import android.app.Activity
import android.content.Intent
import contentapi.ContentApiServer
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.SlidingTitleLayout
import flipboard.testing.TestApp
import flipboard.testing.find
import flipboard.testing.launch
import flipboard.testing.signInNora
import flipboard.testing.texts
import flipboard.testing.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        signInNora()

        val home = launch()
        assertEquals(HomeCarouselActivity::class.java, home.javaClass)
        val titleStrip = find(home.window.decorView, SlidingTitleLayout::class.java)!!
        waitFor("the favorites") { texts(titleStrip).size > 2 }
        val titles = texts(titleStrip)
        println("screen: ${home.javaClass.simpleName} (signed in as nora) — shows carousel pages: $titles")
        // Cover stories first, then the favorites the server holds for nora (content.json), then the footer.
        assertEquals(listOf("TECHNOLOGY", "SCIENCE", "Find your passion"), titles.drop(1))
    }

    private fun launch(): Activity = launch(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java))
}
