package flipboard.gui.section

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import flipboard.activities.DetailActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.SocialBarTablet
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.AutoplayVideoView
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.service.FlipboardManager
import flipboard.service.audio.FLAudioManager
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.itemView
import flipboard.testing.openSection
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.topInWindow
import flipboard.testing.touch
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tablet reader: stories, a section's pages and its scrubber at 1280x800.

/** The job: on a tablet a story opens under its social bar, which names its source, and whose like reaches the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class TabletStoryTest : AppTest() {
    @Test
    fun aStoryOpensUnderItsBarWhoseLikeIsHeld() {
        val home = signedInHome()
        val section = FlipboardManager.instance.user.getSection("flipboard/topic/technology")
        val screen = openSection(home, section)
        waitFor("the story") { itemView(screen.window.decorView, "tech-1")?.isShown == true }
        touch(itemView(screen.window.decorView, "tech-1")!!)
        val story = startNext()
        assertEquals(DetailActivity::class.java, story.javaClass)
        val bar = find(story.window.decorView, SocialBarTablet::class.java)!!
        assertEquals("circuitnotes.example", bar.findViewById<TextView>(R.id.status_author).text.toString())
        touch(bar.findViewById(R.id.menu_like))
        val client = FlipboardManager.instance.flapClient.client
        val item = section.items.first { it.id == "tech-1" }
        waitFor("the like on the server") { client.commentary(listOf(item.itemActivityId), true).toBlocking().single().items[0].likeCount == 1 }
    }
}

/**
 * The job: on a tablet a section's pages end above its scrubber, so a finger reaches a card's buttons there; a finger on an
 * image card opens it; the scrubber's seek bar takes nora through the pages and leaves the bar as it was.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class TabletSectionTest : AppTest() {
    @Test
    fun theCardsAboveTheScrubberTakeAFinger() {
        val (screen, _) = openMediaTopic()
        val scrubber = find(screen.window.decorView, SectionScrubber::class.java)!!
        val (top, height) = topInWindow(scrubber) to scrubber.height
        assertTrue(height in 1 until screen.window.decorView.height / 4)

        val like = flipTo(screen, AutoplayVideoView::class.java).findViewById<View>(R.id.item_action_bar_like_button)
        assertTrue(topInWindow(like) + like.height <= top)
        touch(like)
        val client = FlipboardManager.instance.flapClient.client
        waitFor("the like on the server") { client.commentary(listOf("media-1"), true).toBlocking().single().items[0].likeCount == 1 }

        touch(flipTo(screen, ImageItemViewTablet::class.java))
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(DetailActivity::class.java.name to "media-2", opened.component!!.className to opened.getStringExtra("extra_current_item"))

        // A finger on the seek bar's middle turns to the middle page; on release the bar is as it was.
        val seekBar = find(scrubber, SeekBar::class.java)!!
        touch(seekBar)
        val pages = find(screen.window.decorView, FlipView::class.java)!!
        assertTrue(seekBar.progress in 1 until seekBar.max && pages.currentItem == seekBar.progress)
        assertEquals(top to height, topInWindow(scrubber) to scrubber.height)
    }
}

/** The job: on a tablet an audio card shows its play button, source and title above the scrubber; a finger on play plays it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class TabletAudioCardTest : AppTest() {
    @Test
    fun theAudioCardsPlayButtonPlays() {
        val (screen, section) = openMediaTopic()
        bindPlayer(section)
        val card = flipTo(screen, AudioView::class.java)
        val views = listOf(R.id.item_play_overlay, R.id.item_subtitle, R.id.item_title).map { card.findViewById<View>(it) }
        val scrubberTop = topInWindow(find(screen.window.decorView, SectionScrubber::class.java)!!)
        assertTrue(views.all { it.isShown && it.width > 0 && it.height > 0 && topInWindow(it) + it.height <= scrubberTop })
        touch(views[0])
        waitFor("the recording playing") { FLAudioManager.instance.isPlaying && FLAudioManager.instance.currentItem?.id == card.item.id }
    }
}
