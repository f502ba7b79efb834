package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import flipboard.app.R
import flipboard.gui.section.item.AutoplayVideoView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.idle
import flipboard.testing.itemView
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.texts
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Nora opens the films-and-recordings topic from home the way home opens a section. */
internal fun openMediaTopic(): Pair<Activity, Section> {
    val home = signedInHome()
    val section = FlipboardManager.instance.user.getSection("flipboard/topic/media")
    SectionNavigator.fromSection(section).start(home, "home_carousel")
    val screen = startNext()
    waitFor("the topic's items") { "Rain on a tin roof" in texts(screen) }
    return screen to section
}

/** The host's decoder knows each media file the replacement serves as a clip of the given length. */
internal fun decodes(url: String, millis: Int) {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(millis, 0))
}

/** The job: the video on the feed's first page plays by itself once its page is shown. */
@RunWith(RobolectricTestRunner::class)
class VideoAutoplayTest : AppTest() {
    @Test
    fun theFeedsVideoPlaysWhenItsPageIsShown() {
        val (screen, section) = openMediaTopic()
        decodes(section.items.first { it.id == "media-1" }.h264URL!!, 60_000)
        val video = find(screen.window.decorView, AutoplayVideoView::class.java)!!
        val progress = video.findViewById<View>(R.id.autoplay_progress_bar)
        assertEquals(View.VISIBLE, progress.visibility)
        // The display gives the video its surface, as it does once the page is drawn.
        val texture = find(video, TextureView::class.java)!!
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), texture.width, texture.height)
        idle()
        assertTrue(texture.width > 0 && texture.height > 0)
        assertEquals(View.GONE, progress.visibility)
    }
}

/** The job: a tap on the YouTube video, with no YouTube player on the device, opens the video's link. */
@RunWith(RobolectricTestRunner::class)
class YouTubeFallbackTest : AppTest() {
    @Test
    fun theYouTubeVideoOpensItsLink() {
        val (screen, _) = openMediaTopic()
        val item = itemView(screen.window.decorView, "media-2")!!
        assertTrue(item.width > 0 && item.height > 0)
        item.performClick()
        idle()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.youtube.com/watch?v=ridgewalk", opened.dataString)
    }
}
