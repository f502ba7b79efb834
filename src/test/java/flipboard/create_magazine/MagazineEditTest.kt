package flipboard.create_magazine

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.SectionContentGuideController
import flipboard.app.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.MagazineTileView
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.testing.openSection
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.findText
import flipboard.testing.idle
import flipboard.testing.launch
import flipboard.testing.signIn
import flipboard.testing.signedInHome
import flipboard.testing.start
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

/** From the profile tab: the options of the magazine's tile, "Edit <title>", then the sheet's pick. */
private fun editFromTile(home: Activity, title: String, pick: String) {
    val profileTab = ArrayList<View>().also { home.window.decorView.findViewsWithText(it, "Profile", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
    (profileTab.single().parent as View).performClick()
    val tiles = mutableListOf<MagazineTileView>()
    waitFor("the tile") {
        fun collect(v: View) { if (v is MagazineTileView) tiles += v else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        tiles.clear(); collect(home.window.decorView); tiles.any { title in texts(it) }
    }
    tiles.first { title in texts(it) }.findViewById<View>(R.id.magazine_tile_options).performClick()
    idle()
    tap(Shadow.extract<ShadowWindowManagerImpl>(home.windowManager).views.last(), "Edit $title")
    val sheet = ShadowDialog.getLatestDialog().window!!.decorView
    assertTrue(texts(sheet).toString(), texts(sheet).containsAll(listOf("Title", "Edit contributors", "Reset cover", "Privacy")))
    tap(sheet, pick)
}

/** The job: nora renames her magazine from its tile on the profile tab. */
@RunWith(RobolectricTestRunner::class)
class MagazineTileEditTest : AppTest() {
    @Test
    fun theTitleChangesOnTheServerWithoutACrash() {
        val crashes = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val home = signedInHome()
        val user = FlipboardManager.instance.user
        waitFor("nora's magazines") { user.magazines!!.isNotEmpty() }
        editFromTile(home, "Small Machines", "Title")

        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        find(dialog, EditText::class.java)!!.setText("Tiny Machines")
        tap(dialog, "OK")
        waitFor("the new title") { user.magazines!!.single().title == "Tiny Machines" }
        Thread.sleep(500)
        val onServer = FlipboardManager.instance.flapClient.api.getUserMagazines(user.uid).toBlocking().single().magazines
        assertEquals(listOf("Tiny Machines"), onServer.map { it.title })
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
 * mails a link that carries the magazine's invite token; tomas opens it and, at the first open,
 * sees the invite and accepts it; nora's contributors screen then lists him, and a long press removes him.
 */
@RunWith(RobolectricTestRunner::class)
class ContributorsTest : AppTest() {
    @Test
    fun anInviteFromTheToolbarIsAcceptedAndTheContributorIsListedAndRemoved() {
        val home = signedInHome()
        val user = FlipboardManager.instance.user
        waitFor("nora's magazines") { user.magazines!!.isNotEmpty() }
        val remoteid = user.magazines!!.single().remoteid
        val people = contributorsScreen(home, user.getSection(remoteid), "Add contributors")
        val toolbar = people.findViewById<FLToolbar>(R.id.toolbar)
        val invite = ArrayList<View>().also { toolbar.findViewsWithText(it, "Invite others", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
        invite.performClick()
        waitFor("the invite mail") { shadowOf(people).peekNextStartedActivity() != null }
        val mail = shadowOf(people).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val shortLink = Regex("http\\S*/s/\\w+").find(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())!!.value
        val link = FlipboardManager.instance.flapClient2.lengthenUrl(shortLink).toBlocking().single().result
        assertTrue(link, link.startsWith("flipboard://showSection/") && "inviteToken" in Uri.decode(link))

        assertEquals("signed in", signIn("tomas", "tomas-pass"))
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), RuntimeEnvironment.getApplication(), FlipboardUrlHandler::class.java))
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
