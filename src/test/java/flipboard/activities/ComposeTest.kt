package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import flipboard.app.R
import flipboard.gui.FLEditText
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager
import flipboard.service.SectionUpdater
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.signedInHome
import flipboard.testing.start
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.waitFor
import flipboard.util.IntentLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The job: from her magazine's menu nora writes a post and shares it; the magazine on the server holds it. */
@RunWith(RobolectricTestRunner::class)
class ComposeTest : AppTest() {
    @Test
    fun aPostIsHeldInTheMagazine() {
        val home = signedInHome()
        val user = FlipboardManager.instance.user
        IntentLauncher.openMagazine(home, user.magazines!!.single { it.title == "Small Machines" }, "test")
        val magazineScreen = startNext()
        val magazine = user.getSection(magazineScreen.intent.getStringExtra("extra_section_id"))
        waitFor("the magazine's flips") { magazine.items.orEmpty().size == 3 }

        // Her magazine's menu offers "Write a caption…", which opens the compose screen.
        val toolbar = find(magazineScreen.window.decorView, FLToolbar::class.java)!!
        assertTrue(toolbar.menu.findItem(R.id.menu_flip_compose).isVisible)
        assertTrue(toolbar.menu.performIdentifierAction(R.id.menu_flip_compose, 0))
        val compose = startNext()
        assertEquals(FlipComposeActivity::class.java, compose.javaClass)
        find(compose.window.decorView, FLEditText::class.java)!!.setText("Wound the old clock today; it still gains a minute a week.")
        tap(compose.window.decorView, "Share")
        waitFor("the screen to close") { compose.isFinishing }

        // The magazine as the server now serves it: the post comes first, flipped by nora.
        assertTrue(SectionUpdater.refreshSection(magazine, false))
        waitFor("the post in the magazine") { magazine.items.size == 4 }
        assertEquals("Wound the old clock today; it still gains a minute a week.", magazine.items[0].title)
        assertEquals(user.uid, magazine.items[0].userid)
    }
}

/** The job: on the web view screen "Add" waits for a typed address; then the page goes into nora's magazine. */
@RunWith(RobolectricTestRunner::class)
class WebViewPostTest : AppTest() {
    @Test
    fun theTypedPageIsAddedToTheMagazine() {
        val home = signedInHome()
        val screen = start(Intent(home, WebViewActivity::class.java).putExtra("remoteId", FlipboardManager.instance.user.magazines!!.first().remoteid))
        val add = screen.findViewById<View>(R.id.link_post_button)
        // The host's web view keeps no frame of its own; its measured height is the page's share.
        assertTrue(screen.findViewById<View>(R.id.choose_link_web_view).measuredHeight > screen.window.decorView.height / 2 && add.height > 0)
        assertFalse(add.isEnabled)
        val search = screen.findViewById<FLEditText>(R.id.search_edit_text)
        search.setText("http://127.0.0.1:${server.port()}/help")
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertTrue(add.isEnabled && screen.findViewById<View>(R.id.caption_text).isShown)
        tap(screen.window.decorView, "Add")
        waitFor("the flip") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }
}
