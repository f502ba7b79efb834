package flipboard.gui.search

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v4.view.ViewPager
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.SectionContentGuideController
import flipboard.home.SearchLauncher
import flipboard.io.FavoriteSections
import flipboard.service.FacebookDeepLinkHandler
import flipboard.service.FlipboardManager
import flipboard.testing.openSection
import flipboard.testing.AppTest
import flipboard.testing.signInNora
import flipboard.testing.find
import flipboard.testing.idle
import flipboard.testing.launch
import flipboard.testing.signedInHome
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

// Finding things: search, links, adding a topic to home. The app starts once per JVM (one per test
// class), so each class below has its one test.

private val app get() = RuntimeEnvironment.getApplication()

/** The texts of the views with this id, in order. */
private fun textsOf(root: View, id: Int): List<String> = when {
    root.visibility != View.VISIBLE -> emptyList()
    root.id == id && root is TextView -> listOf(root.text.toString())
    root is android.view.ViewGroup -> (0 until root.childCount).flatMap { textsOf(root.getChildAt(it), id) }
    else -> emptyList()
}

/** The job: search for a word, submit it, and read the stories that match it. */
@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTest() {
    @Test
    fun aSubmittedQueryShowsTheMatchingStories() {
        SearchLauncher().open(signedInHome() as FlipboardActivity, "home")
        val search = startNext()
        val input = search.findViewById<EditText>(R.id.search_view_input)
        input.setText("bees")
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))

        // The overview lists what matches: here only stories (content.json has one about bees).
        waitFor("the results") { "Stories about bees" in texts(search) }
        tap(search.window.decorView, "Stories about bees")

        val pager = search.findViewById<ViewPager>(R.id.search_result_tab_view_pager)
        assertEquals("ARTICLES", pager.adapter!!.getPageTitle(pager.currentItem))
        waitFor("the stories") { textsOf(pager, R.id.search_result_story_title_text).isNotEmpty() }
        assertEquals(listOf("Bees that count to four"), textsOf(pager, R.id.search_result_story_title_text))
    }
}

/** The job: a link to a section, opened from outside the app, shows that section's stories. */
@RunWith(RobolectricTestRunner::class)
class LinkTest : AppTest() {
    @Test
    fun aSectionLinkOpensTheSectionWithItsStories() {
        signInNora()

        // Android picks the activity from the manifest's intent filters.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showsection/flipboard/topic/food"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
        val handler = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        val screen = launch(link.setClassName(handler.packageName, handler.name))

        assertEquals(SectionActivity::class.java, screen.javaClass)
        waitFor("the stories") { "A pan that lasts a lifetime" in texts(screen) }
        val shown = texts(screen)
        for (title in listOf("Bread with three ingredients and one long night", "What the early market sells before seven",
                "Soup for a week from one pot", "The plum season is short; here is how to stretch it")) {
            assertTrue("$title is not shown in $shown", title in shown)
        }
    }
}

/** The job: a web link to an article or a magazine (or one the Facebook app hands on) shows its story or the magazine, a short link to an article opens the article view. */
@RunWith(RobolectricTestRunner::class)
class ArticleLinkTest : AppTest() {
    @Test
    fun webAndShortArticleLinksShowTheArticle() {
        signInNora()
        fun deliver(uri: String): Activity {
            val link = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
            val handler = app.packageManager.resolveActivity(link, 0)!!.activityInfo
            return launch(link.setClassName(handler.packageName, handler.name))
        }

        val web = deliver("https://magazine.example/article/food-3")
        assertEquals(SectionActivity::class.java, web.javaClass)
        waitFor("the story") { "Soup for a week from one pot" in texts(web) }
        assertFalse("This section is not available" in texts(web))
        val fromFacebook = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://magazine.example/article/food-3"), app, FacebookDeepLinkHandler::class.java))
        waitFor("the story from Facebook") { "Soup for a week from one pot" in texts(fromFacebook) }
        // A magazine's web address shows the owner's magazine, from the web and from Facebook.
        val magazine = deliver("https://magazine.example/@tomas/kitchen-table")
        waitFor("tomas's magazine") { "Bread with three ingredients and one long night" in texts(magazine) }
        val magazineFromFacebook = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://magazine.example/@nora/small-machines"), app, FacebookDeepLinkHandler::class.java))
        waitFor("nora's magazine from Facebook") { "A pocket computer that runs for a month on one charge" in texts(magazineFromFacebook) }

        val short = FlipboardManager.instance.flapClient.network().shortenURL("https://saltandstove.example/soup").toBlocking().single().result
        // The article opens once the link resolves, which may be before the handler's screen is up.
        var detail = deliver(short.replaceFirst(Regex("//[^/]+"), "//short.example"))
        waitFor("the article") { detail is DetailActivity || shadowOf(app).peekNextStartedActivity() != null }
        if (detail !is DetailActivity) detail = startNext()
        assertTrue(detail is DetailActivity)
        idle()
        assertFalse(detail.isFinishing)

        // A story link that names no section to read it in opens the app's start, home, and adds no section.
        val sections = FlipboardManager.instance.user.sections.map { it.remoteId }
        assertEquals(HomeCarouselActivity::class.java, deliver("sstream://storyitem/food-3").javaClass)
        assertEquals(sections, FlipboardManager.instance.user.sections.map { it.remoteId })
    }
}

/** The job: a topic that is not on home yet is added from its section, and home shows it at the next start. */
@RunWith(RobolectricTestRunner::class)
class AddToHomeTest : AppTest() {
    @Test
    fun aTopicAddedToHomeIsKeptByTheServerAndShownInTheCarousel() {
        val home = signedInHome()
        val food = FlipboardManager.instance.user.getSection("flipboard/topic/food")
        val screen = openSection(home, food) as FlipboardActivity
        waitFor("the section") { "Soup for a week from one pot" in texts(screen) }

        // What the section header's tap opens (SectionViewController): the content guide, whose options offer "Add to Home".
        SectionContentGuideController(screen, food).show()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(flipboard.core.R.id.section_content_guide_header_options).performClick()
        idle()
        val menu = Shadow.extract<ShadowWindowManagerImpl>(screen.windowManager).views.last()
        tap(menu, "Add to Home")

        waitFor("the favorite") { FavoriteSections.containsSection(food) }
        val onServer = FlipboardManager.instance.flapClient.network().getFavorites(0, 0).toBlocking().single()
        assertEquals(listOf("flipboard/topic/technology", "flipboard/topic/science", "flipboard/topic/food"),
                onServer.favorites.map { it.remoteid })

        val nextStart = launch(Intent(app, LaunchActivity::class.java))
        val titleStrip = find(nextStart.window.decorView, SlidingTitleLayout::class.java)!!
        waitFor("the carousel") { "FOOD" in texts(titleStrip) }
        assertEquals(listOf("TECHNOLOGY", "SCIENCE", "FOOD", "Find your passion"), texts(titleStrip).drop(1))
    }
}

/** The job: while nora types in the search box, the typeahead rows show what matches. */
@RunWith(RobolectricTestRunner::class)
class TypeaheadTest : AppTest() {
    @Test
    fun typingShowsTheTypeaheadRows() {
        SearchLauncher().open(signedInHome() as FlipboardActivity, "home")
        val search = startNext()
        search.findViewById<EditText>(R.id.search_view_input).setText("bee")
        waitFor("the typeahead rows") { "Stories about bee" in texts(search) }
    }
}
