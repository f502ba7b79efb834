/*
 * Checks that a search section served ten stories at a time fetches more as it is flipped: once
 * the first ten arrive, the test flips page by page until a later story's title shows.
 */
package flipboard.gui.section

import flipboard.flip.FlipView
import flipboard.service.FlipboardManager
import flipboard.testing.openSection
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.idle
import flipboard.testing.signedInHome
import flipboard.testing.texts
import flipboard.testing.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The job: nora opens a feed of 20 stories (every story's site ends in ".example"), served 10 at a time, and flips on. */
@RunWith(RobolectricTestRunner::class)
class LoadMoreTest : AppTest() {
    @Test
    fun flippingToTheEndLoadsTheNextPageOfStories() {
        val home = signedInHome()
        val section = FlipboardManager.instance.user.getSection("flipboard/search/example")
        val screen = openSection(home, section)
        // Requiring ten items and no fetch in flight means the first batch is complete, so the
        // later title can only come from a further load.
        waitFor("the first stories") { section.items.size == 10 && !section.isFetching }
        val shown = mutableSetOf<String>()
        val pager = find(screen.window.decorView, FlipView::class.java)!!
        // Each attempt flips one page and idles the main thread before checking.
        waitFor("the later stories as nora flips") {
            pager.nextPage()
            idle()
            shown += texts(screen)
            shown.contains("A coastal path with no cars for sixty miles")
        }
    }
}
