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
        val ad = section.items.first { it.title == "Sponsored: the best of Travel" }
        val adView = itemView(pager.currentView, ad.id)!!
        assertTrue(adView.width > 0 && adView.height > 0)
        adView.performClick()
        waitFor("the impression and the click at the ad server") {
            server.adEvents().containsAll(listOf("impression seen-${ad.id}", "click tapped-${ad.id}"))
        }
    }
}
