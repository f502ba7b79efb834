package flipboard.create_magazine

import android.support.v7.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.activities.ShareActivity
import flipboard.cn.R
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.service.FlipboardManager
import flipboard.service.SectionUpdater
import flipboard.testing.openSection
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.texts
import flipboard.testing.waitFor
import flipboard.util.SocialActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The app core starts once per JVM (one per test class), so each class below holds one test.

/** The job: nora fills in a title on the create-magazine screen and taps Done. */
@RunWith(RobolectricTestRunner::class)
class CreateMagazineTest : AppTest() {
    @Test
    fun aNewMagazineIsOnTheServerAndInTheUsersList() {
        val home = signedInHome()
        val user = FlipboardManager.instance.user

        CreateCustomMagazineActivity.start(home, CreateCustomMagazineActivity.Type.Magazine, false, "test", 1338, null)
        val screen = startNext() as CreateCustomMagazineActivity
        val done = screen.findViewById<IconButton>(R.id.create_magazine_button)
        screen.findViewById<FLEditText>(R.id.create_magazine_title).setText("Long Walks")
        assertTrue(done.isEnabled)
        done.performClick()
        waitFor("the screen to close") { screen.isFinishing }

        assertEquals(listOf("Long Walks", "Small Machines"), user.magazines!!.map { it.title })
        val onServer = FlipboardManager.instance.flapClient.api.getUserMagazines(user.uid).toBlocking().single().magazines
        assertEquals(setOf("Long Walks", "Small Machines"), onServer.map { it.title }.toSet())
    }
}

/** The job: nora flips a story from a topic into her magazine from the flip screen. */
@RunWith(RobolectricTestRunner::class)
class FlipIntoMagazineTest : AppTest() {
    @Test
    fun aFlippedStoryIsInTheMagazinesFeed() {
        val home = signedInHome()
        val user = FlipboardManager.instance.user
        // Her magazine as she last read it, before the flip.
        val magazine = user.getSection(user.magazines!!.single { it.title == "Small Machines" }.remoteid)
        assertTrue(SectionUpdater.refreshSection(magazine, false))
        waitFor("the magazine's feed") { !magazine.inProgress.get() }
        assertEquals(3, magazine.items.size)

        val topic = user.getSection("flipboard/topic/technology")
        val topicScreen = openSection(home, topic) as FlipboardActivity
        waitFor("the topic's stories") { topic.items.count { it.flintAd == null } == 5 }
        val story = topic.items.single { it.id == "tech-2" }

        // The toolbar's flip: without an item view the app hands the story's link to the flip screen.
        SocialActions.flip(topicScreen, null, topic, story, "test", null)
        val flipScreen = startNext()
        assertEquals(ShareActivity::class.java, flipScreen.javaClass)
        val rows = find(flipScreen.window.decorView, RecyclerView::class.java)!!
        waitFor("the magazine rows") { rows.childCount > 1 }
        (0 until rows.childCount).map { rows.getChildAt(it) }.single { "Small Machines" in texts(it) }.performClick()

        // Once the server takes the flip, the app refreshes the magazine: the story comes first.
        waitFor("the flip in the magazine") { magazine.items.size == 4 }
        assertEquals(story.title, magazine.items[0].title)
        assertEquals(story.sourceURL, magazine.items[0].sourceURL)
    }
}
