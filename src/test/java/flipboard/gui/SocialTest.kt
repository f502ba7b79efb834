package flipboard.gui

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.ViewFlipper
import contentapi.ContentApiServer
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.SearchLauncher
import flipboard.service.FlipboardManager
import flipboard.service.SectionUpdater
import flipboard.testing.AppTest
import flipboard.testing.asTomas
import flipboard.testing.find
import flipboard.testing.findText
import flipboard.testing.frame
import flipboard.testing.launch
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.touch
import flipboard.testing.tomas
import flipboard.testing.waitFor
import flipboard.util.IntentLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.ServerSocket

// People: following someone, editing one's own profile, hearing from others. The app core starts
// once per JVM (one per test class), so each class below has one test.

/**
 * The job: nora finds tomas's magazine, taps his name in a flip's byline (the author link the app
 * sets on it), and follows him from his profile; the "following" control then asks to unfollow.
 * Before that, she follows a topic from its screen.
 */
@RunWith(RobolectricTestRunner::class)
class FollowPersonTest : AppTest() {
    @Test
    fun followingFromAProfileIsHeldByTheServerAndShownOnTheButton() {
        SearchLauncher().open(signedInHome() as FlipboardActivity, "home")
        val search = startNext()
        val input = search.findViewById<EditText>(R.id.search_view_input)
        // Nora has left Science, so she follows two sections (her cover stories and Technology); she follows a topic from its screen.
        FlipboardManager.instance.user.run { unfollowSection(getSection("flipboard/topic/science")) }
        input.setText("travel")
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        waitFor("the topic in the results") { "Travel" in texts(search) }
        tap(search.window.decorView, "Travel")
        val topic = startNext()
        waitFor("the topic's stories") { find(topic.window.decorView, FollowButton::class.java)?.isShown == true && FlipboardManager.instance.user.getSection("flipboard/topic/travel").items.isNotEmpty() }
        touch(find(topic.window.decorView, FollowButton::class.java)!!)
        waitFor("the follow") { FlipboardManager.instance.user.sections.any { it.matchesRemoteId("flipboard/topic/travel") } }
        input.setText("kitchen")
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        waitFor("the magazine in the results") { "Kitchen Table" in texts(search) }
        tap(search.window.decorView, "Kitchen Table")
        val magazine = startNext()
        waitFor("the magazine's flips") { "Bread with three ingredients and one long night" in texts(magazine) }

        // A tap on the flipper's name in the byline goes to the link span under the finger.
        val byline = findText(magazine.window.decorView, texts(magazine).first { it.startsWith("Tomas Reed ·") })!!
        (byline.text as Spanned).getSpans(0, "Tomas Reed".length, ClickableSpan::class.java).single().onClick(byline)
        val profile = startNext()
        waitFor("the profile's flips") { "A coastal path with no cars for sixty miles" in texts(profile) }

        tap(profile.window.decorView, "Follow")
        val tomas = profile.intent.getStringExtra("extra_section_id")!!.substringAfterLast('/')
        val api = FlipboardManager.instance.flapClient.api
        waitFor("the follow on the server") {
            api.getFollowers(tomas, null).toBlocking().single().items.orEmpty().any { it.title == "Nora Vale" }
        }
        val shown = find(profile.window.decorView, FollowButton::class.java)!!.findViewById<ViewFlipper>(R.id.follow_button_flipper)
        assertEquals(R.id.following_button_internal, shown.currentView.id)
        assertTrue("Follow" !in texts(profile))
        // The "following" control shows its image; a tap on it asks to unfollow.
        (shown.currentView as ImageView).run { assertTrue(width > 0 && height > 0 && drawable != null) }
        shown.currentView.performClick()
        waitFor("the unfollow alert") { ShadowDialog.getLatestDialog()?.let { "Unfollow" in texts(it.window!!.decorView) } == true }
    }
}

/** The job: from settings' "Edit profile" nora changes her name and bio and saves them. */
@RunWith(RobolectricTestRunner::class)
class EditProfileTest : AppTest() {
    @Test
    fun aSavedNameAndBioAreHeldByTheServerAndTheUser() {
        IntentLauncher.openSettings(signedInHome(), 0, null)
        val settings = startNext()
        waitFor("the settings") { "Edit profile" in texts(settings) }
        tap(settings.window.decorView, "Edit profile")
        val screen = startNext()
        assertEquals(UpdateAccountActivity::class.java, screen.javaClass)
        assertEquals(listOf("Edit profile"), texts(find(screen.window.decorView, FLToolbar::class.java)!!))
        val hints = listOf(R.id.update_account_name_edittext, R.id.update_account_edit_username, R.id.update_account_edit_bio).map { "${screen.findViewById<EditText>(it).hint}" }
        assertEquals(listOf("Name", "Username", "Bio", "Private account"), hints + "${screen.findViewById<Switch>(R.id.update_account_toggle_private).text}")
        // Nora has no picture: a finger on the placeholder asks for one.
        touch(screen.findViewById<ImageView>(R.id.update_account_avatar).also { assertTrue(it.drawable != null) })
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).nextStartedActivityForResult.intent.action)

        screen.findViewById<EditText>(R.id.update_account_name_edittext).setText("Nora Vale-Quist")
        screen.findViewById<EditText>(R.id.update_account_edit_bio).setText("Notes on small machines.")
        tap(screen.window.decorView, "Done")
        waitFor("the screen to close") { screen.isFinishing }
        val user = FlipboardManager.instance.user
        waitFor("the user's new name") { user.getAccount("flipboard")!!.name == "Nora Vale-Quist" }

        assertEquals("Notes on small machines.", user.getAccount("flipboard")!!.userService.description)
        val onServer = FlipboardManager.instance.flapClient.api.userInfo(0).toBlocking().single().get()
                .myServices.single { it.service == "flipboard" }
        assertEquals("Nora Vale-Quist", onServer.name)
        assertEquals("Notes on small machines.", onServer.description)
    }
}

/** The job: on "Edit profile" the username is checked as nora types it, as available or taken. */
@RunWith(RobolectricTestRunner::class)
class UsernameCheckTest : AppTest() {
    @Test
    fun aFailedCheckDoesNotStopTheNextOne() {
        IntentLauncher.openSettings(signedInHome(), 0, null)
        val settings = startNext()
        waitFor("the settings") { "Edit profile" in texts(settings) }
        tap(settings.window.decorView, "Edit profile")
        val username = startNext().findViewById<UsernameEditText>(R.id.update_account_edit_username)
        // While the server is away every call fails (500), up to the check of the name nora types.
        val port = server.port()
        server.stop()
        ServerSocket(port, 50, InetAddress.getLoopbackAddress()).use { failing ->
            username.setText("nora_away")
            while (failing.accept().use { call ->
                        val request = call.getInputStream().bufferedReader().readLine()
                        call.getOutputStream().write("HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                        "checkUsername" !in request
                    }) Unit
        }
        server = ContentApiServer.start(port)
        username.setText("nora_back")
        waitFor("the username's check") { "${username.helperText}" == "Available" }
    }
}

/** The job: tomas comments on a flip in nora's magazine; nora's notifications list it, and it opens the comment. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest : AppTest() {
    @Test
    fun aCommentOnNorasFlipIsListedInHerNotifications() {
        val home = signedInHome()
        val user = FlipboardManager.instance.user
        val magazine = user.getSection(user.magazines!!.single { it.title == "Small Machines" }.remoteid)
        assertTrue(SectionUpdater.refreshSection(magazine, false))
        waitFor("the magazine's feed") { !magazine.inProgress.get() && magazine.items.isNotEmpty() }
        val flip = magazine.items.first()

        val tomas = tomas()
        asTomas("social/reply/$tomas?oid=${flip.id}&text=Mine+lasted+two+weeks.")

        val screen = launch(HomeCarouselActivity.createIntent(home, "test", HomeCarouselActivity.Target.NotificationsTarget()))
        waitFor("the notification") { texts(screen).any { it.startsWith("Tomas Reed commented: Mine lasted two weeks.") } }

        // A finger on its row opens the commented flip's comments.
        val row = { generateSequence(findText(screen.window.decorView, texts(screen).first { it.startsWith("Tomas Reed commented:") }) as View) { it.parent as? View }.first { it.parent is ListView } }
        touch(row())
        val comments = startNext()
        assertEquals(CommentsActivity::class.java, comments.javaClass)
        assertTrue(!comments.isFinishing)
        waitFor("tomas's comment on the screen") { "Mine lasted two weeks." in texts(comments) }

        // A finger on its Reply opens the thread with the comment box, in reply to tomas; the reply reaches the server.
        touch(row().findViewById<Button>(R.id.row_notification_reply_button))
        val reply = startNext()
        val box = reply.findViewById<EditText>(R.id.comments_input)
        assertTrue(box.isShown && box.width > 0)
        assertEquals("Reply to Tomas Reed", box.hint.toString())
        box.setText("Two weeks is good.")
        // The send button fades in with the sheet; a finger on it sends.
        val send = reply.findViewById<View>(R.id.comments_input_fab)
        waitFor("the send button") { frame(); send.alpha > 0f }
        touch(send)
        waitFor("the reply on the server") {
            FlipboardManager.instance.flapClient.client.commentary(listOf(flip.itemActivityId), true).toBlocking().single()
                    .items[0].commentary.any { it.text == "Two weeks is good." }
        }
        waitFor("the reply on the screen") { "Two weeks is good." in texts(reply) }
    }
}
