package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.CommentsActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.openSection
import flipboard.testing.AppTest
import flipboard.testing.signInNora
import flipboard.testing.find
import flipboard.testing.idle
import flipboard.testing.itemView
import flipboard.testing.launch
import flipboard.testing.startNext
import flipboard.testing.texts
import flipboard.testing.waitFor
import flipboard.util.IntentLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Reading as nora: a topic opened from home, an item's comments, a like. The app starts once per
// JVM (one per test class), so each class has one test.

private val technologyTitles = listOf(
        "A pocket computer that runs for a month on one charge",
        "Why old keyboards are back on new desks",
        "Teaching a robot arm to fold laundry",
        "The quiet return of the paper manual",
        "Solar chargers tested on a rainy week")

/**
 * The job that the others start with: nora signs in, opens home, and from it the technology topic the way
 * home opens a section; the section screen shows the topic's stories.
 */
private fun openTechnologyFromHome(): Pair<Activity, Section> {
    signInNora()
    val home = launch(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java))
    val section = FlipboardManager.instance.user.getSection("flipboard/topic/technology")
    val screen = openSection(home, section)
    assertEquals(SectionActivity::class.java, screen.javaClass)
    waitFor("the feed's stories") { texts(screen).containsAll(technologyTitles) }
    return screen to section
}

/** The job: from a section, open an item's comments, write one and send it. */
@RunWith(RobolectricTestRunner::class)
class ReadingCommentTest : AppTest() {
    @Test
    fun aCommentSentFromTheCommentsScreenIsListedAndHeldByTheServer() {
        val (sectionScreen, section) = openTechnologyFromHome()
        val item = section.items.first { it.id == "tech-1" }
        IntentLauncher.openComments(sectionScreen, section, item, "layout_item", false, null)
        val comments = startNext()
        assertEquals(CommentsActivity::class.java, comments.javaClass)

        val box = comments.findViewById<EditText>(R.id.comments_input)
        val send = comments.findViewById<View>(R.id.comments_input_fab)
        assertTrue(box.width > 0 && box.height > 0 && send.width > 0 && send.height > 0)
        box.setText("Thirty-one days is a lot.")
        send.performClick()
        waitFor("the comment in the list") { "Thirty-one days is a lot." in texts(comments) }
        assertTrue(texts(comments).contains("Nora Vale"))
        // Both vote buttons show on the comment's row.
        idle()
        assertTrue(comments.findViewById<View>(R.id.comment_downvote).width > 0)

        val client = FlipboardManager.instance.flapClient.client
        fun held() = client.commentary(listOf(item.itemActivityId), true).toBlocking().single().items[0].commentary.filter { it.type == "comment" }
        assertEquals(listOf("Thirty-one days is a lot."), held().map { it.text })
        // An up vote on it stays checked and counts on the server.
        val up = comments.findViewById<FLChameleonToggleButton>(R.id.comment_upvote)
        up.performClick()
        assertTrue(up.isChecked)
        waitFor("the vote on the server") { held().single().userVote == 1 }

        // A reply from the comment's "Reply" goes under it; the next comment is a comment of its own again.
        val stats = comments.findViewById<TextView>(R.id.comment_stats)
        (stats.text as Spanned).run { getSpans(indexOf("Reply"), indexOf("Reply") + 1, ClickableSpan::class.java).single() }.onClick(stats)
        box.setText("Mine too.")
        send.performClick()
        waitFor("the reply on the server") { held().single().referredByItems.orEmpty().map { it.text } == listOf("Mine too.") }
        box.setText("Charged it once since.")
        send.performClick()
        waitFor("the second comment on the server") { held().size == 2 }
        waitFor("the second comment on the screen") { "Charged it once since." in texts(comments) }
        assertEquals(listOf("Mine too."), held().flatMap { it.referredByItems.orEmpty() }.map { it.text })
    }
}

/** The job: tap a story in the section, like it from the article's toolbar, then unlike it. */
@RunWith(RobolectricTestRunner::class)
class ReadingLikeTest : AppTest() {
    @Test
    fun aLikeFromTheArticleIsHeldByTheServerAndAnUnlikeRevertsIt() {
        val (sectionScreen, section) = openTechnologyFromHome()
        val item = section.items.first { it.id == "tech-2" }
        itemView(sectionScreen.window.decorView, "tech-2")!!.performClick()
        val article = startNext()
        val toolbar = find(article.window.decorView, FLToolbar::class.java)!!
        val like = toolbar.menu.findItem(R.id.menu_like)
        val client = FlipboardManager.instance.flapClient.client
        fun serverLikes() = client.commentary(listOf(item.itemActivityId), true).toBlocking().single().items[0].likeCount
        assertFalse(like.isChecked)

        assertTrue(toolbar.menu.performIdentifierAction(R.id.menu_like, 0))
        waitFor("the like on the server") { serverLikes() == 1 }
        idle()
        assertTrue(item.itemForFlipboardLike.isLiked)
        assertTrue(like.isChecked)

        assertTrue(toolbar.menu.performIdentifierAction(R.id.menu_like, 0))
        waitFor("the unlike on the server") { serverLikes() == 0 }
        idle()
        assertFalse(item.itemForFlipboardLike.isLiked)
        assertFalse(like.isChecked)
    }
}
