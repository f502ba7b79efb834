package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.preference.Preference
import android.view.View
import android.widget.ListView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.flip.FlipView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.FavoritesReorderItemView
import flipboard.gui.section.item.RateMeItemView
import flipboard.service.FlipboardManager
import flipboard.testing.openSection
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.findText
import flipboard.testing.idle
import flipboard.testing.launch
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.waitFor
import flipboard.util.IntentLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

// What home and settings change in the sections: the favorites limit, the rate-me
// page, display density and font size. The app starts once per JVM (one per test class).

private fun open(home: Activity, id: String): Activity {
    val screen = openSection(home, FlipboardManager.instance.user.getSection(id))
    waitFor("the stories") { find(screen.window.decorView, FlipView::class.java)?.adapter?.count ?: 0 > 1 }
    return screen
}

private fun menu(screen: Activity, id: Int) =
        assertTrue(find(screen.window.decorView, FLToolbar::class.java)!!.menu.performIdentifierAction(id, 0))

/** The job: with ten favorites on home, "Add to Home" on another topic shows the favorites-full alert, whose Edit Home opens Edit Home. */
@RunWith(RobolectricTestRunner::class)
class FavoritesFullTest : AppTest() {
    @Test
    fun addingPastTheLimitShowsTheFavoritesFullAlert() {
        val home = signedInHome()
        // Eight more favorites from elsewhere (nora has two): the server's limit of ten.
        FlipboardManager.instance.flapClient.network().addFavorites(0, (1..8).map { "flipboard/search/topic$it" }).toBlocking().single()
        val screen = open(home, "flipboard/topic/food")
        SectionContentGuideController(screen as FlipboardActivity, FlipboardManager.instance.user.getSection("flipboard/topic/food")).show()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.section_content_guide_header_options).performClick()
        idle()
        tap(Shadow.extract<ShadowWindowManagerImpl>(screen.windowManager).views.last(), "Add to Home")
        val alert = ShadowDialog.getLatestDialog().window!!.decorView
        waitFor("the alert") { "Favorites full" in texts(alert) }
        assertTrue(listOf("Edit Home", "Not now").all { (findText(alert, it)!!.parent as View).run { width > 0 && height > 0 } })
        tap(alert, "Edit Home")
        waitFor("Edit Home") { find(ShadowDialog.getLatestDialog().window!!.decorView, FavoritesReorderItemView::class.java) != null }
    }
}

/**
 * The job: a reader who opened the app on seven days' launches, reads and has not crashed gets the
 * rate-me page once while flipping; its "Yes" opens the store's rating page.
 */
@RunWith(RobolectricTestRunner::class)
class RateMeTest : AppTest() {
    @Test
    fun aHappyUserFlippingASectionGetsTheRateMePageOnce() {
        FlipboardManager.instance.sharedPreferences.edit()
                .putLong("happy_user_key_last_crash", System.currentTimeMillis() - 8 * 86400000L)
                .putInt("happy_user_key_detail_views_since_last_crash", 4).commit()
        var home: Activity = signedInHome()
        repeat(6) { Thread.sleep(2); home = launch(Intent(home, LaunchActivity::class.java)) }
        val screen = open(home, "flipboard/topic/technology")
        val pager = find(screen.window.decorView, FlipView::class.java)!!
        waitFor("the rate-me page") {
            pager.nextPage()
            idle()
            find(screen.window.decorView, RateMeItemView::class.java) != null
        }
        val card = find(screen.window.decorView, RateMeItemView::class.java)!!
        val (message, yes, no) = listOf(R.id.rate_me_message, R.id.rate_me_yes_button, R.id.rate_me_no_button).map { card.findViewById<View>(it) }
        assertTrue(listOf(message, yes, no).all { it.width > 0 && it.height > 0 } && message.bottom <= yes.top && yes.bottom <= no.top)
        tap(card, "No")
        assertTrue(texts(card).toString(), texts(card).containsAll(listOf("Swipe up for more", "Contact support")))
        yes.performClick()
        assertEquals("market://details?id=flipboard.app", shadowOf(screen).nextStartedActivity.dataString)
        repeat(4) { pager.nextPage(); idle() }
        assertEquals(1, (pager.adapter as SectionViewAdapter).groups.count { group -> group.items.any { it.isRateMe() } })
    }
}

/** The job: nora sets display density "Everywhere" to more stories; a section then lays out more stories a page. */
@RunWith(RobolectricTestRunner::class)
class DensityEverywhereTest : AppTest() {
    @Test
    fun moreStoriesEverywhereGivesASectionFewerPages() {
        val home = signedInHome()
        fun pages(): Pair<Activity, Int> {
            val screen = open(home, "flipboard/topic/technology")
            waitFor("all the stories") { FlipboardManager.instance.user.getSection("flipboard/topic/technology").isFetched }
            idle()
            return screen to find(screen.window.decorView, FlipView::class.java)!!.adapter.count
        }
        /** From the section's menu, the density screen's "Everywhere" row, then the choice. */
        fun choose(screen: Activity, density: String) {
            menu(screen, R.id.section_item_prominence_override)
            val page = startNext()
            assertEquals(listOf("Settings"), texts(find(page.window.decorView, FLToolbar::class.java)!!))
            val rows = find(page.window.decorView, ListView::class.java)!!
            // Its rows show their names in the app's own text view, which is no TextView.
            val row = (0 until rows.childCount).first { "${find(rows.getChildAt(it), FLStaticTextView::class.java)?.text}" == "Everywhere" }
            rows.performItemClick(rows.getChildAt(row), row, 0)
            idle()
            tap(ShadowDialog.getLatestDialog().window!!.decorView, density)
        }
        choose(pages().first, "Fewer stories")
        val (screen, fewer) = pages()
        choose(screen, "More stories")
        val more = pages().second
        assertTrue("$fewer -> $more", more < fewer)
    }
}

/** The job: nora sets the font size to "Largest" in settings; a section's story titles then show larger. */
@RunWith(RobolectricTestRunner::class)
class FontSizeTest : AppTest() {
    private fun titleSize(screen: Activity) = findText(screen.window.decorView, "Why old keyboards are back on new desks")!!.textSize

    @Test
    fun theLargestFontSizeEnlargesASectionsTitles() {
        val home = signedInHome()
        val before = titleSize(open(home, "flipboard/topic/technology"))
        IntentLauncher.openSettings(home, 0, null)
        val settings = startNext()
        waitFor("the settings") { "Sign out" in texts(settings) }
        val prefs = find(settings.window.decorView, ListView::class.java)!!
        prefs.setSelection((0 until prefs.count).first { (prefs.getItemAtPosition(it) as? Preference)?.key == "pref_font_size" })
        idle()
        tap(settings.window.decorView, "Font size")
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Largest")
        val after = titleSize(open(home, "flipboard/topic/technology"))
        assertTrue("$before -> $after", after > before)
    }
}
