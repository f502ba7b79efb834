package flipboard.gui.section

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.activities.DetailActivity
import flipboard.activities.VideoActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.FLBusyView
import flipboard.gui.FLStaticTextView
import flipboard.gui.item.VideoDetailView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.AutoplayVideoView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.audio.FLAudioManager
import flipboard.service.audio.MediaPlayerService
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
import flipboard.testing.texts
import flipboard.testing.touch
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Nora opens the films-and-recordings topic from home the way home opens a section. */
internal fun openMediaTopic(): Pair<Activity, Section> {
    val home = signedInHome()
    val section = FlipboardManager.instance.user.getSection("flipboard/topic/media")
    val screen = openSection(home, section)
    waitFor("the topic's items") { "Rain on a tin roof" in texts(screen) }
    return screen to section
}

/** The host's decoder knows each media file the replacement serves as a clip of the given length. */
internal fun decodes(url: String, millis: Int) {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(millis, 0))
}

/** Flips the section's pages on until the current one holds a view of the type; that view. */
internal fun <T : View> flipTo(screen: Activity, type: Class<T>): T {
    val pages = find(screen.window.decorView, FlipView::class.java)!!
    waitFor("a page with a ${type.simpleName}") {
        val found = find(pages.currentView!!, type) != null
        if (!found) {
            pages.nextPage()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        }
        found
    }
    return find(pages.currentView!!, type)!!
}

/** The section's recordings decode as clips of a second, and the host runs the player service when it is started and bound, as Android does. */
internal fun bindPlayer(section: Section): MediaPlayerService {
    val app = RuntimeEnvironment.getApplication()
    section.items.filter { it.isAudio() }.forEach { decodes(it.audioURL!!, 1_000) }
    val service = Robolectric.setupService(MediaPlayerService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaPlayerService::class.java), service.onBind(null))
    return service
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

        // Its action bar shows the flip, like and more buttons, and a tap on the like likes it on the server.
        val bar = find(video, ItemActionBar::class.java)!!
        for (id in listOf(R.id.item_action_bar_flip_button, R.id.item_action_bar_like_button, R.id.item_action_bar_more_button)) {
            bar.findViewById<ImageView>(id).run { assertTrue(width > 0 && height > 0 && drawable != null) }
        }
        bar.findViewById<View>(R.id.item_action_bar_like_button).performClick()
        val client = FlipboardManager.instance.flapClient.client
        waitFor("the like on the server") { client.commentary(listOf("media-1"), true).toBlocking().single().items[0].likeCount == 1 }

        // Its flip button opens the flip sheet at the bottom, on its own background; a touch on her magazine flips the video into it.
        val user = FlipboardManager.instance.user
        val magazine = user.getSection(user.magazines!!.single().remoteid)
        assertTrue(SectionUpdater.refreshSection(magazine, false))
        waitFor("the magazine's feed") { magazine.items.size == 3 }
        touch(bar.findViewById(R.id.item_action_bar_flip_button))
        waitFor("the flip sheet") { "Small Machines" in texts(screen) }
        val sheet = screen.findViewById<View>(R.id.flip_ui_commentary).parent as View
        val row = findText(sheet, "Small Machines")!!.parent as View
        waitFor("the sheet to slide in") { frame(); sheet.translationY == 0f }
        // The card, not its flip button, is lifted over the sheet.
        assertTrue(itemView(screen.window.decorView, "media-1")!!.scaleX < 1f && bar.findViewById<View>(R.id.item_action_bar_flip_button).scaleX == 1f)
        assertTrue(sheet.background != null && sheet.top > 0 && sheet.bottom == (sheet.parent as View).height && row.width > 0 && row.height > 0)
        touch(row)
        waitFor("the video in the magazine") { magazine.items.size == 4 }
        assertEquals(section.items.first { it.id == "media-1" }.title, magazine.items[0].title)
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

/** The job: on a tablet a video opens its detail page, whose bar, image, source, title and Play show in turn; the bar likes it, Play plays it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class TabletVideoDetailTest : AppTest() {
    @Test
    fun theDetailPagesPlayStartsTheVideo() {
        val (screen, _) = openMediaTopic()
        itemView(screen.window.decorView, "media-1")!!.performClick()
        val detail = startNext()
        assertEquals(DetailActivity::class.java, detail.javaClass)
        val page = find(detail.window.decorView, VideoDetailView::class.java)!!
        val views = listOf(R.id.image, R.id.source, R.id.title, R.id.video_play_button).map { page.findViewById<View>(it) }
        // The source and title draw their text themselves; the host's fonts give them no line height.
        assertTrue(views.all { it.width > 0 } && views.first().height > 0 && views.last().height > 0)
        assertTrue(views.zipWithNext().all { (above, below) -> above.bottom <= below.top } && views.first().bottom > 0)
        assertEquals(listOf("slowfilms.example", "A night train over the pass, filmed from the cab"), views.subList(1, 3).map { "${(it as FLStaticTextView).text}" })
        assertTrue("Play" in texts(page))
        // Its social bar, above the picture, likes the video on the server.
        val bar = page.findViewById<View>(R.id.social_bar)
        assertTrue(bar.isShown && bar.bottom <= views.first().top)
        touch(bar.findViewById(R.id.menu_like))
        val client = FlipboardManager.instance.flapClient.client
        waitFor("the like on the server") { client.commentary(listOf("media-1"), true).toBlocking().single().items[0].likeCount == 1 }
        views.last().performClick()
        idle()
        assertEquals(VideoActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}

/**
 * The job: nora plays a recording from the feed; when it ends the next one plays, the notification shows
 * each, its next control moves on, and she likes the playing one from the player the notification opens.
 */
@RunWith(RobolectricTestRunner::class)
class AudioTest : AppTest() {
    @Test
    fun twoRecordingsPlayInTurnWithTheNotificationsControlsAndALikeFromThePlayer() {
        val (screen, section) = openMediaTopic()
        val app = RuntimeEnvironment.getApplication()
        val service = bindPlayer(section)
        val audio = FLAudioManager.instance
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun playing(title: String) = waitFor("\"$title\" playing and notified") {
            audio.isPlaying && audio.currentItem?.title == title &&
                    notifications.getNotification(3)?.extras?.getString(Notification.EXTRA_TITLE)?.endsWith(title) == true
        }

        // Nora flips to the recording's page.
        val view = flipTo(screen, AudioView::class.java)
        assertEquals("media-3", view.item.id)
        assertTrue(view.width > 0 && view.height > 0)
        val button = view.findViewById<ImageView>(R.id.item_play_overlay)
        val title = view.findViewById<View>(R.id.item_title)
        val titleTop = title.top
        // A touch on the play button plays it; the spinner shows over the button and the card's content stays put.
        touch(button)
        playing("Rain on a tin roof")
        waitFor("the card laid out") { frame(); !view.isLayoutRequested }
        assertEquals(titleTop, title.top)
        assertEquals(button.parent, find(view, FLBusyView::class.java)!!.parent)
        // The same button, now showing pause, pauses it; a tap again plays on.
        assertEquals(R.drawable.audio_pause_button_inverted, shadowOf(button.drawable).createdFromResId)
        button.performClick()
        waitFor("the recording paused") { !audio.isPlaying && shadowOf(button.drawable).createdFromResId == R.drawable.audio_play_button_inverted }
        button.performClick()
        playing("Rain on a tin roof")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        playing("The last lighthouse keeper")

        // The notification's next control, as the shade shows it.
        shadowOf(app).clearStartedServices()
        val controls = notifications.getNotification(3).contentView.apply(app, FrameLayout(app))
        controls.findViewById<View>(R.id.notification_button_next).performClick()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        playing("Rain on a tin roof")

        val player = start(shadowOf(notifications.getNotification(3).contentIntent).savedIntent)
        player.findViewById<View>(R.id.audio_player_like_button).performClick()
        val client = FlipboardManager.instance.flapClient.client
        waitFor("the like on the server") { client.commentary(listOf("media-3"), true).toBlocking().single().items[0].likeCount == 1 }
    }
}
