package flipboard.create_magazine

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.SectionContentGuideController
import flipboard.app.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.MagazineTileView
import flipboard.gui.board.ProfileHeaderView
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.testing.openSection
import flipboard.testing.AppTest
import flipboard.testing.all
import flipboard.testing.find
import flipboard.testing.findText
import flipboard.testing.idle
import flipboard.testing.openProfileTab
import flipboard.testing.launch
import flipboard.testing.signIn
import flipboard.testing.signedInHome
import flipboard.testing.start
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The profile grid's tile that shows the title. */
private fun tile(home: Activity, title: String): MagazineTileView? =
        all(home.window.decorView, MagazineTileView::class.java).firstOrNull { title in texts(it) }

/** From the profile tab: the options of the magazine's tile, "Edit <title>", then the sheet's pick. */
private fun editFromTile(home: Activity, title: String, pick: String) {
    openProfileTab(home)
    waitFor("the tile") { tile(home, title) != null }
    val header = find(home.window.decorView, ProfileHeaderView::class.java)!!
    val placeholder = header.findViewById<View>(R.id.profile_header_avatar_placeholder)
    assertTrue(header.avatarImageView.width in 1 until header.width / 2 && placeholder.width in 1 until header.avatarImageView.width)
    // The separator after "@nora" shows only before a followers count.
    val count = header.findViewById<android.widget.TextView>(R.id.profile_header_followers_count)
    assertFalse(header.findViewById<View>(R.id.profile_header_followers_count_separator).isShown && !(count.isShown && count.text.isNotBlank()))
    tile(home, title)!!.findViewById<View>(R.id.magazine_tile_options).performClick()
    idle()
    tap(Shadow.extract<ShadowWindowManagerImpl>(home.windowManager).views.last(), "Edit $title")
    val sheet = ShadowDialog.getLatestDialog().window!!.decorView
    assertTrue(texts(sheet).toString(), texts(sheet).containsAll(listOf("Title", "Edit contributors", "Reset cover", "Privacy")))
    tap(sheet, pick)
}

/** The jobs: nora renames her magazine from its tile on the profile tab, then deletes it there. */
@RunWith(RobolectricTestRunner::class)
class MagazineTileEditTest : AppTest() {
    @Test
    fun theTitleChangesOnTheServerWithoutACrashAndTheDeletedTileLeaves() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val home = signedInHome()
        val user = FlipboardManager.instance.user
        editFromTile(home, "Small Machines", "Title")

        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        find(dialog, EditText::class.java)!!.setText("Tiny Machines")
        tap(dialog, "OK")
        waitFor("the new title") { user.magazines!!.single().title == "Tiny Machines" }
        val onServer = FlipboardManager.instance.flapClient.api.getUserMagazines(user.uid).toBlocking().single().magazines
        assertEquals(listOf("Tiny Machines"), onServer.map { it.title })
        // The other fields the edit sends back keep their values.
        assertEquals(listOf("technology" to true), onServer.map { it.magazineCategory to it.magazineContributorsCanInviteOthers })
        waitFor("the renamed tile") { tile(home, "Tiny Machines")?.let { it.width > 0 && it.height > 0 } == true }

        // Deleted from its tile: home stays, and the tile leaves the grid.
        editFromTile(home, "Tiny Machines", "Delete")
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Delete")
        waitFor("the tile gone") { tile(home, "Tiny Machines") == null }
        assertEquals(emptyList<String>(), FlipboardManager.instance.flapClient.api.getUserMagazines(user.uid).toBlocking().single().magazines.map { it.title })
        assertFalse(home.isFinishing)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), crashes)
    }
}

/** The options of the magazine's content guide (what a tap on its screen's header opens), then "Edit contributors". */
private fun contributorsScreen(home: Activity, magazine: flipboard.service.Section, expect: String): Activity {
    val screen = openSection(home, magazine) as FlipboardActivity
    waitFor("the magazine") { magazine.isFetched }
    SectionContentGuideController(screen, magazine).show()
    val guide = ShadowDialog.getLatestDialog().window!!.decorView
    waitFor("the contributors in the guide") { findText(guide, expect) != null }
    guide.findViewById<View>(flipboard.core.R.id.section_content_guide_header_options).performClick()
    idle()
    tap(Shadow.extract<ShadowWindowManagerImpl>(screen.windowManager).views.last(), "Edit Small Machines")
    tap(ShadowDialog.getLatestDialog().window!!.decorView, "Edit contributors")
    return startNext()
}

/**
 * The jobs: nora invites from her magazine's contributors screen ("Invite others" on its toolbar)
 * mails a link that carries the magazine's invite token; tomas, on his home, opens it and, at the
 * first open, sees the invite and accepts it; nora's contributors screen then lists him, and a long
 * press removes him.
 */
@RunWith(RobolectricTestRunner::class)
class ContributorsTest : AppTest() {
    @Test
    fun anInviteFromTheToolbarIsAcceptedAndTheContributorIsListedAndRemoved() {
        val home = signedInHome()
        val user = FlipboardManager.instance.user
        val remoteid = user.magazines!!.single().remoteid
        val people = contributorsScreen(home, user.getSection(remoteid), "Add contributors")
        val toolbar = people.findViewById<FLToolbar>(R.id.toolbar)
        val invite = ArrayList<View>().also { toolbar.findViewsWithText(it, "Invite others", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
        invite.performClick()
        waitFor("the invite mail") { shadowOf(people).peekNextStartedActivity() != null }
        val mail = shadowOf(people).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val shortLink = Regex("http\\S*/s/\\w+").find(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())!!.value
        assertTrue(Regex("See the magazine: http\\S*/s/\\w+").containsMatchIn(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)!!))
        val link = FlipboardManager.instance.flapClient.lengthenUrl(shortLink).toBlocking().single().result
        assertTrue(link, link.startsWith("flipboard://showSection/") && "inviteToken" in Uri.decode(link))

        assertEquals("signed in", signIn("tomas", "tomas-pass"))
        launch(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java))
        // The link's magazine is fetched, with the invite, before its screen is up (as on a slow start).
        start(Intent(Intent.ACTION_VIEW, Uri.parse(link), RuntimeEnvironment.getApplication(), FlipboardUrlHandler::class.java))
        waitFor("the magazine's first fetch") { FlipboardManager.instance.user.getSectionById(remoteid)?.isFetched == true }
        startNext()
        waitFor("the invite") { ShadowDialog.getLatestDialog()?.let { "Magazine invite" in texts(it.window!!.decorView) } == true }
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Accept")
        waitFor("tomas on the server") {
            FlipboardManager.instance.flapClient.api.magazineContributors(remoteid).toBlocking().single().contributors.any { it.authorDisplayName == "Tomas Reed" }
        }

        // Back on nora's device, the contributors screen lists tomas; a long press removes him.
        val list = contributorsScreen(signedInHome(), FlipboardManager.instance.user.getSection(remoteid), "Tomas Reed")
        val rows = list.findViewById<android.widget.ListView>(R.id.magazine_contributors_list)
        waitFor("tomas in the list") { rows.childCount == 4 }
        val tomasRow = rows.getChildAt(3)
        assertEquals("Tomas Reed", tomasRow.findViewById<FLStaticTextView>(R.id.toptext).text.toString())
        tomasRow.performLongClick()
        idle()
        tap(list.window.decorView, "Remove")
        waitFor("tomas off the list") { rows.childCount == 3 }
        waitFor("tomas off the server") {
            FlipboardManager.instance.flapClient.api.magazineContributors(remoteid).toBlocking().single().contributors.isEmpty()
        }
    }
}
