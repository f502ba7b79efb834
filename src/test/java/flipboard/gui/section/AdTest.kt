package flipboard.gui.section

import android.os.Looper
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardManager
import flipboard.testing.openSection
import flipboard.testing.AppTest
import flipboard.testing.itemView
import flipboard.testing.signedInHome
import flipboard.testing.texts
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The job: the ad server fills the travel topic's query with a native ad, which the reader meets on a
 * page of its own as she flips on; its impression and a tap on it reach the ad server.
 */
@RunWith(RobolectricTestRunner::class)
class AdPageTest : AppTest() {
    @Test
    fun anAdPageShowsInATopicAndItsImpressionAndClickReachTheAdServer() {
        val home = signedInHome()
        val section = FlipboardManager.instance.user.getSection("flipboard/topic/travel")
        val screen = openSection(home, section) as SectionActivity
        waitFor("the feed") { "Crossing a country by night train" in texts(screen) }
        val pager = screen.presenter!!.flipView
        waitFor("the ad's page") {
            pager.nextPage()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            "Sponsored: the best of Travel" in texts(pager.currentView)
        }
        waitFor("the impression at the ad server") { server.adEvents().any { it.startsWith("impression seen-") } }
        val adId = server.adEvents().first { it.startsWith("impression seen-") }.removePrefix("impression seen-")
        val adView = itemView(pager.currentView, adId)!!
        assertTrue(adView.width > 0 && adView.height > 0)
        adView.performClick()
        waitFor("the click at the ad server") { "click tapped-$adId" in server.adEvents() }

        // Opened again, the topic shows its own stories only: the ad's item is not one of them, nor counted again.
        screen.finish()
        val again = (openSection(home, section) as SectionActivity).presenter!!.flipView
        waitFor("the feed again") { "Crossing a country by night train" in texts(again) }
        val seen = mutableListOf<String>()
        do {
            val page = again.currentItem
            seen += texts(again.currentView)
            again.nextPage()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        } while (again.currentItem != page)
        assertFalse(seen.toString(), "Sponsored: the best of Travel" in seen)
        assertEquals(listOf("impression seen-$adId"), server.adEvents().filter { it.startsWith("impression") })
    }
}
