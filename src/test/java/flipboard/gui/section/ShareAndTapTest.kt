package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Rect
import android.view.View
import com.flipboard.bottomsheet.commons.IntentPickerSheetView
import flipboard.activities.CommentsActivity
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager
import flipboard.service.SectionUpdater
import flipboard.social.IntentShareActivity
import flipboard.testing.openSection
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.findText
import flipboard.testing.frame
import flipboard.testing.idle
import flipboard.testing.itemView
import flipboard.testing.signedInHome
import flipboard.testing.start
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.touch
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Taps on a story card, and sharing and flipping from an article or a section. The app starts once
// per JVM (one per test class), so each class has one test.

private val app get() = RuntimeEnvironment.getApplication()

/** Nora opens the technology topic the way home does; the screen once its stories show. */
private fun technologyScreen(): Activity {
    val home = signedInHome()
    val screen = openSection(home, FlipboardManager.instance.user.getSection("flipboard/topic/technology"))
    waitFor("the stories") { "Why old keyboards are back on new desks" in texts(screen) }
    return screen
}

private fun toolbarMenu(screen: Activity, id: Int) =
        find(screen.window.decorView, FLToolbar::class.java)!!.menu.also { assertTrue(it.performIdentifierAction(id, 0)) }

/** The job: a tap on a card's picture opens the story; its menu's "Write a caption…" opens the comments to write in. */
@RunWith(RobolectricTestRunner::class)
class PictureTapTest : AppTest() {
    @Test
    fun aTapOnAPictureOpensTheStoryAndWriteACaptionOpensItsComments() {
        val screen = technologyScreen()
        // A finger on the picture: the innermost view under it that takes taps.
        var touched: View = find(itemView(screen.window.decorView, "tech-2")!!, FLMediaView::class.java)!!
        while (!touched.hasOnClickListeners()) touched = touched.parent as View
        touched.performClick()
        val article = startNext()
        assertTrue(article is DetailActivity)

        toolbarMenu(article, R.id.menu_flip_compose)
        val comments = startNext()
        assertEquals(CommentsActivity::class.java, comments.javaClass)
        assertTrue(comments.intent.getBooleanExtra("show_keyboard", false))
    }
}

/**
 * The job: from an article's "Share" (and a browser tab's share button) nora picks another app on the
 * sheet; it is started once, with the short link.
 */
@RunWith(RobolectricTestRunner::class)
class ArticleShareTest : AppTest() {
    @Test
    fun sharingAnArticleStartsThePickedAppOnceWithTheShortLink() {
        val notes = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.notes"; name = "com.example.notes.Share" }
            nonLocalizedLabel = "Notes"
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), notes)
        val screen = technologyScreen()
        itemView(screen.window.decorView, "tech-2")!!.performClick()
        val article = startNext()
        // The reshare row shows its word and reshares the story.
        val item = FlipboardManager.instance.user.getSection("flipboard/topic/technology").items.first { it.id == "tech-2" }
        assertEquals("Reshare", find(article.window.decorView, FLToolbar::class.java)!!.menu.findItem(R.id.menu_share_social).title.toString())
        toolbarMenu(article, R.id.menu_share_social)
        val client = FlipboardManager.instance.flapClient.client
        waitFor("the reshare on the server") { client.commentary(listOf(item.itemActivityId), true).toBlocking().single().items[0].shareCount == 1 }
        toolbarMenu(article, R.id.menu_share_system)
        idle()
        // Back closes the sheet and leaves the article open.
        article.onBackPressed()
        waitFor("the sheet to close") { find(article.window.decorView, IntentPickerSheetView::class.java) == null }
        assertFalse(article.isFinishing)
        toolbarMenu(article, R.id.menu_share_system)
        idle()
        val sheet = find(article.window.decorView, IntentPickerSheetView::class.java)!!
        tap(sheet, "Notes")

        val started = mutableListOf<Intent>()
        waitFor("the picked app") {
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { started += it }
            started.isNotEmpty()
        }
        repeat(30) { Thread.sleep(10); idle() }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { started += it }
        assertEquals(listOf("com.example.notes"), started.map { it.component!!.packageName })
        assertTrue(started[0].getStringExtra(Intent.EXTRA_TEXT)!!.contains("/s/"))

        val fromTab = start(Intent(app, IntentShareActivity::class.java)
                .putExtra("extra_section_id", "flipboard/topic/technology").putExtra("item_id", "tech-2"))
        assertTrue("Notes" in texts(find(fromTab.window.decorView, IntentPickerSheetView::class.java)!!))
        fromTab.onBackPressed()
        waitFor("the tab's share screen to close") { fromTab.isFinishing }
    }
}

/** The job: a section's "Share" shows the share sheet, and its "Flip into" the flip sheet. */
@RunWith(RobolectricTestRunner::class)
class SectionShareFlipTest : AppTest() {
    @Test
    fun aSectionsShareAndFlipShowTheirSheets() {
        val screen = technologyScreen()
        val user = FlipboardManager.instance.user
        val magazine = user.getSection(user.magazines!!.single().remoteid)
        assertTrue(SectionUpdater.refreshSection(magazine, false))
        waitFor("the magazine's feed") { magazine.items.size == 3 }
        toolbarMenu(screen, R.id.section_share_section)
        waitFor("the share sheet") { find(screen.window.decorView, IntentPickerSheetView::class.java) != null }
        (screen as FlipboardActivity).bottomSheetLayout.dismissSheet()
        toolbarMenu(screen, R.id.section_flip_into)
        waitFor("the flip sheet") { "Small Machines" in texts(screen) && find(screen.window.decorView, IntentPickerSheetView::class.java) == null }
        // The sheet's magazine row is drawn at its full size, and a touch on it flips the section.
        val row = findText(screen.window.decorView, "Small Machines")!!.parent as View
        val sheet = screen.findViewById<View>(R.id.flip_ui_commentary).parent as View
        waitFor("the sheet to slide in") { frame(); sheet.translationY == 0f }
        val drawn = Rect().also { row.getGlobalVisibleRect(it) }
        assertTrue(row.width > 0 && row.height > 0 && drawn.width() == row.width && drawn.height() == row.height)
        touch(row)
        waitFor("the section flipped into the magazine") { magazine.items.size == 4 }
        val title = user.getSection("flipboard/topic/technology").title
        assertTrue(magazine.items.map { it.title }.toString(), magazine.items.any { it.title == title })
    }
}
