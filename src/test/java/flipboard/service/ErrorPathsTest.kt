package flipboard.service

import android.content.Context
import android.net.ConnectivityManager
import android.support.v4.widget.SwipeRefreshLayout
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.PullToRefreshLayout
import flipboard.gui.actionbar.FLToolbar
import flipboard.testing.openSection
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.idle
import flipboard.testing.itemView
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.texts
import flipboard.testing.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// What the jobs do when things go wrong: the server gone, the saved state moved on elsewhere, no
// network. The app core starts once per JVM (one per test class), so each class below has one test.

private val app get() = RuntimeEnvironment.getApplication()

/** The job: a topic opened after the server went away ends its fetch as failed, and its screen says there is nothing to show. */
@RunWith(RobolectricTestRunner::class)
class ServerGoneTest : AppTest() {
    @Test
    fun aSectionOpenedWhenTheServerIsGoneEndsFailedAndShowsTheNoContentView() {
        val home = signedInHome()
        server.stop()

        val food = FlipboardManager.instance.user.getSection("flipboard/topic/food")
        val events = CopyOnWriteArrayList<Section.ProgressEvent>()
        food.messages.events().subscribe { events += it }
        val screen = openSection(home, food)
        assertEquals(SectionActivity::class.java, screen.javaClass)
        // The screen builds once the fetch has ended, and says there is nothing to show instead of loading on.
        waitFor("the no-content view") { "Nothing to show here yet." in texts(screen) }
        assertTrue(events.last() is Section.ProgressEvent.Failed)
        assertFalse(food.isFetching)
    }
}

/**
 * The job: nora's saved sections change on another device; the app's next section refresh learns the
 * server's state revision moved on, and its sync takes the server's sections instead of keeping its own.
 */
@RunWith(RobolectricTestRunner::class)
class StateChangedElsewhereTest : AppTest() {
    @Test
    fun theServersNewerStateReplacesTheAppsSectionsAtTheNextRefresh() {
        val home = signedInHome()
        val user = FlipboardManager.instance.user
        fun followed() = user.sections.filter { it !== user.coverStoriesSection }.map { it.remoteId }
        assertEquals(listOf("flipboard/topic/technology", "flipboard/topic/science"), followed())
        waitFor("the app's own saves") { user.pendingState == null }

        // Another device signs in as nora and saves technology and food.
        val base = "http://127.0.0.1:${server.port()}/v1"
        val http = OkHttpClient()
        fun post(url: String, body: FormBody) = http.newCall(Request.Builder().url(url).post(body).build()).execute().body()!!.string()
        post("$base/flipboard/login/0?udid=tablet", FormBody.Builder().add("username", "nora").add("password", "nora-pass").build())
        val saved = post("$base/social/putState/${user.uid}?udid=tablet", FormBody.Builder().add("data", """{"tocSections":[
                {"remoteid":"flipboard/topic/technology","service":"flipboard","title":"Technology","feedType":"topic"},
                {"remoteid":"flipboard/topic/food","service":"flipboard","title":"Food","feedType":"topic"}]}""").build())
        val revision = Regex("\"revision\":\"(\\d+)\"").find(saved)!!.groupValues[1].toInt()
        assertEquals("the app's last save is the one before", user.getRevision() + 1, revision)

        // Nora pulls home's page down to refresh it (the listener the carousel binds to the pull).
        val pull = find(home.window.decorView, PullToRefreshLayout::class.java)!!
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("the server's sections") { followed() == listOf("flipboard/topic/technology", "flipboard/topic/food") }
        assertTrue(user.getRevision() >= revision)

        // Whatever the app saved since, the server still holds the sections the other device chose.
        waitFor("the app's saves") { user.pendingState == null }
        val held = post("$base/social/getState/${user.uid}?udid=tablet", FormBody.Builder().build())
        // The sections' own ids, not their root topics'.
        assertEquals(listOf("flipboard/topic/technology", "flipboard/topic/food"),
                Regex("(?<!\"rootTopic\":\\{)\"remoteid\":\"([^\"]+)\"").findAll(held).map { it.groupValues[1] }.toList())
    }
}

/** The job: sharing a story from the article while the device has no network says so and sends nothing. */
@RunWith(RobolectricTestRunner::class)
class OfflineShareTest : AppTest() {
    @Test
    fun aShareWithoutNetworkShowsTheOfflineMessageAndIsNotSent() {
        val home = signedInHome()
        val section = FlipboardManager.instance.user.getSection("flipboard/topic/technology")
        val sectionScreen = openSection(home, section)
        waitFor("the story") { itemView(sectionScreen.window.decorView, "tech-2") != null }
        val item = section.items.first { it.id == "tech-2" }
        itemView(sectionScreen.window.decorView, "tech-2")!!.performClick()
        val article = startNext()
        val toolbar = find(article.window.decorView, FLToolbar::class.java)!!

        // The device loses its network, and nora taps share.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertTrue(toolbar.menu.performIdentifierAction(R.id.menu_share_social, 0))
        idle()

        assertEquals(listOf("No network connection"), texts(ShadowToast.getLatestToast().view))
        val client = FlipboardManager.instance.flapClient.client
        assertEquals(0, client.commentary(listOf(item.itemActivityId), true).toBlocking().single().items[0].shareCount)
    }
}
