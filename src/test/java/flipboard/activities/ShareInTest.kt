package flipboard.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.personal.TocGridTile
import flipboard.io.FavoriteSections
import flipboard.service.FlipboardManager
import flipboard.service.SectionUpdater
import flipboard.testing.AppTest
import flipboard.testing.signInNora
import flipboard.testing.find
import flipboard.testing.findText
import flipboard.testing.idle
import flipboard.testing.launch
import flipboard.testing.start
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.touch
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

// The app core starts once per JVM (one per test class), so each class below holds one test.

private val app get() = RuntimeEnvironment.getApplication()

/** The job: another app shares a story's link; nora picks her magazine on the sheet, and the magazine holds it. */
@RunWith(RobolectricTestRunner::class)
class ShareInFromAnotherAppTest : AppTest() {
    @Test
    fun aSharedLinkPickedIntoAMagazineIsInTheMagazinesFeed() {
        signInNora()
        val user = FlipboardManager.instance.user
        waitFor("nora's magazines") { user.magazines!!.isNotEmpty() }

        // A content-set story's link, as a browser shares it; Android picks the target from the manifest.
        val link = "http://127.0.0.1:${server.port()}/article/tech-2"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Worth a read: $link")
        val target = app.packageManager.resolveActivity(send, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
        val sheet = launch(send.setClassName(target.packageName, target.name))
        assertEquals(ShareActivity::class.java, sheet.javaClass)

        val root = sheet.window.decorView
        val rows = find(root, RecyclerView::class.java)!!
        waitFor("the magazine rows") { "Small Machines" in texts(rows) }
        tap(rows, "Small Machines")

        // The magazine's feed as the server now serves it (three items before the share).
        val magazine = user.getSection(user.magazines!!.single { it.title == "Small Machines" }.remoteid)
        waitFor("the shared link in the magazine") {
            if (!magazine.inProgress.get()) SectionUpdater.refreshSection(magazine, false)
            magazine.items.size == 4
        }
        assertEquals(link, magazine.items[0].sourceURL)
        assertEquals("Why old keyboards are back on new desks", magazine.items[0].title)
    }
}

/** The job: nora removes a favorite from home's contents page; the server and the carousel drop it. */
@RunWith(RobolectricTestRunner::class)
class RemoveFavoriteFromHomeTest : AppTest() {
    @Test
    fun aFavoriteRemovedFromTheContentsPageLeavesTheServerAndTheCarousel() {
        signInNora()
        val home = start(HomeCarouselActivity.createIntent(app, "test", HomeCarouselActivity.Target.TocTarget()))
        val root = home.window.decorView
        val titleStrip = find(root, SlidingTitleLayout::class.java)!!
        waitFor("the carousel") { "SCIENCE" in texts(titleStrip) }

        // The options button on the tile that shows the topic, as a finger finds it on the contents page.
        val tiles = home.findViewById<RecyclerView>(R.id.toc_recyclerview)
        waitFor("the tiles") { findText(tiles, "#Science") != null }
        // "Move to top" on the second tile puts the topic first in nora's own order, right after her cover stories.
        val second = generateSequence<View>(findText(tiles, "#Science")) { it.parent as? View }.first { it is TocGridTile }
        touch(second.findViewById(R.id.toc_grid_tile_options))
        tap(Shadow.extract<ShadowWindowManagerImpl>(home.windowManager).views.last(), "Move to top")
        waitFor("the new order in nora's sections") {
            FlipboardManager.instance.user.sections.drop(1).map { it.remoteId } == listOf("flipboard/topic/science", "flipboard/topic/technology")
        }
        // The filter field says what it does; it finds the topic whatever the case of what is typed.
        val filter = home.findViewById<android.widget.EditText>(R.id.toc_search_bar)
        assertEquals("Filter", filter.hint.toString())
        // Beside it only the filter button: no refresh or overflow button that the tab does not wire.
        assertEquals(2, (filter.parent as ViewGroup).childCount)
        filter.setText("Sci")
        waitFor("the filtered tiles") { findText(tiles, "#Technology") == null && findText(tiles, "#Science") != null }
        val science = generateSequence<View>(findText(tiles, "#Science")) { it.parent as? View }.first { it is TocGridTile } as TocGridTile
        science.findViewById<View>(R.id.toc_grid_tile_options).performClick()
        idle()
        val menu = Shadow.extract<ShadowWindowManagerImpl>(home.windowManager).views.last()
        tap(menu, "Remove from Home")

        waitFor("the removal") { !FavoriteSections.containsSection(science.section!!) }
        val onServer = FlipboardManager.instance.flapClient.network().getFavorites(0, 0).toBlocking().single()
        assertEquals(listOf("flipboard/topic/technology"), onServer.favorites.map { it.remoteid })
        waitFor("the carousel without it") { "SCIENCE" !in texts(titleStrip) }
        assertEquals(listOf("TECHNOLOGY", "Find your passion"), texts(titleStrip).drop(1))
    }
}
