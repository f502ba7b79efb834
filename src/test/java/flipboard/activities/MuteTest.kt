package flipboard.activities

import android.preference.Preference
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.NoContentView
import flipboard.gui.actionbar.FLToolbar
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.testing.openSection
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.findText
import flipboard.testing.idle
import flipboard.testing.itemView
import flipboard.testing.signIn
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.waitFor
import flipboard.util.IntentLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The job: nora hides a site from a story's "show less like this", a sheet names the site with an
 * undo, the technology topic then hides that site's stories, the muted-sources screen that settings opens lists the site, and unchecking
 * it there brings them back.
 */
@RunWith(RobolectricTestRunner::class)
class MuteSourceTest : AppTest() {
    @Test
    fun aSiteHiddenFromAStoryLeavesTheSectionUntilUnmutedInSettings() {
        val pocket = "A pocket computer that runs for a month on one charge"
        val laundry = "Teaching a robot arm to fold laundry"  // the same site as the pocket computer
        val keyboards = "Why old keyboards are back on new desks"
        val home = signedInHome()
        val section = FlipboardManager.instance.user.getSection("flipboard/topic/technology")
        val sectionScreen = openSection(home, section)
        waitFor("the feed's stories") { texts(sectionScreen).containsAll(listOf(pocket, laundry, keyboards)) }

        itemView(sectionScreen.window.decorView, "tech-1")!!.performClick()
        val article = startNext()
        val toolbar = find(article.window.decorView, FLToolbar::class.java)!!
        assertTrue(toolbar.menu.performIdentifierAction(R.id.menu_show_less_like_this, 0))
        idle()
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Less from this site")
        // A sheet names the site and offers an undo.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(texts(sheet).toString(), texts(sheet).any { "circuitnotes.example" in it })
        assertTrue(listOf("Got it", "Undo").all { (findText(sheet, it)!!.parent as View).run { width > 0 && height > 0 } })
        val shown = texts(sectionScreen)
        assertTrue(keyboards in shown && "Story hidden" in shown)
        assertFalse(pocket in shown || laundry in shown)

        val client = FlipboardManager.instance.flapClient.client
        waitFor("the mute on the server") {
            client.getUserState(null).toBlocking().single().state.data.mutedSourceDomains == listOf("circuitnotes.example")
        }

        IntentLauncher.openSettings(home, 0, null)
        val settings = startNext()
        waitFor("the settings") { "Sign out" in texts(settings) }
        // Scrolled down to the row, as a finger would, and tapped.
        val prefs = find(settings.window.decorView, ListView::class.java)!!
        prefs.setSelection((0 until prefs.count).first { (prefs.getItemAtPosition(it) as? Preference)?.key == "pref_muted_sources" })
        idle()
        tap(settings.window.decorView, "Manage muted sources")
        // Its own controller, since the screen saves what was unchecked when it pauses.
        val muteIntent = shadowOf(settings).nextStartedActivityForResult.intent
        val muteScreen = Robolectric.buildActivity(MuteActivity::class.java, muteIntent).setup()
        val rows = muteScreen.get().findViewById<ListView>(R.id.settings_listview)
        assertEquals(listOf("Muted authors"), texts(find(muteScreen.get().window.decorView, FLToolbar::class.java)!!))
        val listed = (0 until rows.childCount).map { rows.getChildAt(it) }
        // Its rows show their names in the app's own text view, which is no TextView.
        fun name(row: View) = (find(row, FLStaticTextView::class.java)?.text ?: "").toString()
        assertEquals(listOf("Hidden domains", "circuitnotes.example"), listed.map(::name))
        find(listed.single { name(it) == "circuitnotes.example" }, CheckBox::class.java)!!.performClick()
        muteScreen.pause().stop().destroy()

        waitFor("the unmute on the server") {
            client.getUserState(null).toBlocking().single().state.data.mutedSourceDomains.isEmpty()
        }
        val again = openSection(home, section)
        waitFor("the site's stories back") { texts(again).containsAll(listOf(pocket, laundry, keyboards)) }
    }
}

/**
 * The rules the hiding rests on, off the job's path: a muted person is matched by id on the same
 * service, whatever the site; a group hides only when all its stories do; a section's next load leaves
 * muted stories out; and a section whose stories a later mute hides offers to manage the mutes.
 */
@RunWith(RobolectricTestRunner::class)
class MuteRulesTest : AppTest() {
    private fun item(json: String): FeedItem = JsonUtil.fromJson(json, FeedItem::class.java)

    @Test
    fun aMutedPersonHidesTheirStoriesOnTheirServiceAndTheSectionOffersToManageMutes() {
        assertEquals("signed in", signIn("nora", "nora-pass"))
        val user = FlipboardManager.instance.user
        val tomasLink = """{"type":"author","service":"flipboard","userID":"7","username":"tomas","title":"Tomas Reed"}"""
        val byTomas = item("""{"type":"post","id":"a","service":"flipboard","userid":"7","sourceDomain":"saltandstove.example","sectionLinks":[$tomasLink]}""")
        val tomasElsewhere = item("""{"type":"post","id":"b","service":"twitter","userid":"7","sourceDomain":"saltandstove.example"}""")
        val sameSite = item("""{"type":"post","id":"c","service":"flipboard","userid":"8","sourceDomain":"saltandstove.example"}""")
        val otherSite = item("""{"type":"post","id":"d","service":"flipboard","userid":"8","sourceDomain":"marketdays.example"}""")

        // What "Less from this person" runs once confirmed.
        user.muteAuthor(byTomas.authorSectionLink!!)
        assertEquals(listOf(true, false, false), listOf(byTomas, tomasElsewhere, sameSite).map { user.isMuted(it) })
        fun group(vararg items: String) = item("""{"type":"group","id":"g","items":[${items.joinToString(",")}]}""")
        assertTrue(user.isMuted(group("""{"type":"post","id":"a2","service":"flipboard","userid":"7"}""")))
        assertFalse(user.isMuted(group("""{"type":"post","id":"a2","service":"flipboard","userid":"7"}""",
                """{"type":"post","id":"c2","service":"flipboard","userid":"8"}""")))

        val section = user.getSection("flipboard/topic/food")
        section.replaceItems(listOf(byTomas, sameSite, otherSite))
        assertEquals(listOf("c", "d"), section.items.map { it.id })

        // A site muted after the load hides a story still held: the empty page says so and offers the mutes.
        user.muteSourceDomain("saltandstove.example")
        val page = View.inflate(RuntimeEnvironment.getApplication(), R.layout.no_content, null) as NoContentView
        page.section = section
        page.setLoading(false)
        assertEquals(listOf("Manage muted sources", "Some items are hidden.", "Hidden items"), texts(page))
    }
}
