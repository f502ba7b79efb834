package flipboard.activities

import android.app.Activity
import android.content.pm.PackageInfo
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.internal.FacebookInitProvider
import com.facebook.login.LoginResult
import flipboard.app.R
import flipboard.gui.AgeTextView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.AttributionSmall
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.testing.openSection
import flipboard.testing.AppTest
import flipboard.testing.all
import flipboard.testing.find
import flipboard.testing.itemView
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.touch
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor

/** The service's web sign-in as the web view runs it: the page loads and redirects to the app's link. */
fun signInOnTheWeb(login: Activity, service: String) {
    assertEquals(ServiceLoginActivity::class.java, login.javaClass)
    val web = find(login.window.decorView, WebView::class.java)!!
    val page = URL(shadowOf(web).lastLoadedUrl).openConnection() as HttpURLConnection
    page.instanceFollowRedirects = false
    assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, page.getHeaderField("Location")))
    waitFor("the $service account") { FlipboardManager.instance.user.getAccount(service) != null }
}

/** Taps the service's row on "Your accounts" and returns the service's sign-in screen. */
fun connect(home: Activity, service: String): Activity {
    // The rows draw their text themselves (AgeTextView): a finger taps the service's row.
    val list = find(settingsRow(home, "Your accounts").window.decorView, ListView::class.java)!!
    waitFor("the services") { (0 until list.count).any { (list.adapter.getItem(it) as? ConfigService)?.id == service } }
    val row = (0 until list.count).first { (list.adapter.getItem(it) as? ConfigService)?.id == service }
    list.performItemClick(list.getChildAt(row), row, 0)
    return startNext()
}

/** The job: with the Facebook app on the device, nora adds Facebook to her account from "Your accounts". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class FacebookAppConnectTest : AppTest() {
    @Test
    fun facebookJoinsNorasAccount() {
        FacebookSdk.setExecutor(Executor { })
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "flipboard.app.FacebookInitProvider")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.katana" })
        val login = connect(signedInHome(), "facebook") as ServiceLoginActivity
        // What the Facebook SDK hands back when its own screen signs the user in.
        val token = AccessToken("facebook-token-nora", FacebookSdk.getApplicationId(), "fb-nora", null, null, null, null, null, null)
        login.supportFragmentManager.fragments.filterIsInstance<FacebookAuthenticateFragment>().single().onSuccess(LoginResult(token, emptySet(), emptySet()))
        waitFor("the screen to close") { login.isFinishing }
        assertEquals(listOf("flipboard", "facebook"), FlipboardManager.instance.flapClient.api.userInfo(0).toBlocking().single().myServices.map { it.service })
        assertTrue(FlipboardManager.instance.user.getAccount("facebook") != null)
    }
}

/** The job: a service is connected from "Your accounts", shown with its settings (Facebook's likes setting is kept), and disconnected there. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ConnectedServiceTest : AppTest() {
    @Test
    fun aServiceConnectedOnTheWebShowsItsSettingsAndSignsOut() {
        val home = signedInHome()
        signInOnTheWeb(connect(home, "facebook"), "facebook")

        val settings = settingsRow(home, "Facebook")
        assertEquals(ServiceSettingsActivity::class.java, settings.javaClass)
        assertTrue(find(settings.window.decorView, FLToolbar::class.java)!!.height > 0 && "Sign out" in texts(settings))
        assertEquals(listOf("Facebook"), texts(find(settings.window.decorView, FLToolbar::class.java)!!))
        assertEquals("Share your likes on Facebook", "${settings.findViewById<AgeTextView>(R.id.settings_click_row_text).text}")
        // The box is kept: on, a like goes to Facebook too without asking; off, as the reopened screen shows, the next one doesn't.
        touch(settings.findViewById<CheckBox>(R.id.settings_click_row_checkbox))
        val science = FlipboardManager.instance.user.getSection("flipboard/topic/science")
        val section = openSection(home, science)
        waitFor("the stories") { itemView(section.window.decorView, "sci-2") != null }
        itemView(section.window.decorView, "sci-2")!!.performClick()
        val toolbar = find(startNext().window.decorView, FLToolbar::class.java)!!
        val oid = science.items.first { it.id == "sci-2" }.itemForFlipboardLike.flipboardSocialActivityId
        toolbar.menu.performIdentifierAction(R.id.menu_like, 0)
        waitFor("the like") { server.kept("social/like") == listOf("$oid facebook") }
        val box = settingsRow(home, "Facebook").findViewById<CheckBox>(R.id.settings_click_row_checkbox)
        assertTrue(box.isChecked)
        touch(box)
        assertFalse(settingsRow(home, "Facebook").findViewById<CheckBox>(R.id.settings_click_row_checkbox).isChecked)
        toolbar.menu.performIdentifierAction(R.id.menu_like, 0)
        toolbar.menu.performIdentifierAction(R.id.menu_like, 0)
        waitFor("the next like") { server.kept("social/like") == listOf("$oid facebook", "$oid null") }
        tap(settings.window.decorView, "Sign out")
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Sign out")
        assertNull(FlipboardManager.instance.user.getAccount("facebook"))
        assertTrue(settings.isFinishing)
    }
}

/**
 * The job: a story's "Read later", with no read-later service yet, offers to connect one; once connected the
 * story is sent to it, and an article's "Save to" sends its story too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ReadLaterTest : AppTest() {
    @Test
    fun anArticleIsSavedToTheConnectedReadLaterService() {
        val home = signedInHome()
        waitFor("a story on home") { all(home.window.decorView, AttributionSmall::class.java).any { it.findViewById<View>(R.id.item_action_bar_overflow).isShown } }
        val card = all(home.window.decorView, AttributionSmall::class.java).first { it.findViewById<View>(R.id.item_action_bar_overflow).isShown }
        touch(card.findViewById(R.id.item_action_bar_overflow))
        tap(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView, "Read later")
        // The offer to connect a service: its "Sign in" button.
        val signIn = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.button1)
        assertEquals("Sign in", "${signIn.text}")
        touch(signIn)
        val readLater = startNext()
        waitFor("the services") { "Shelf" in texts(readLater) }
        assertEquals(listOf("Read later"), texts(find(readLater.window.decorView, FLToolbar::class.java)!!))
        tap(readLater.window.decorView, "Shelf")
        val login = startNext()
        signInOnTheWeb(login, "shelf")
        // As Android would, each screen gets the result of the one it started.
        shadowOf(readLater).receiveResult(login.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        waitFor("the read-later screen to close") { readLater.isFinishing }
        shadowOf(home).receiveResult(readLater.intent, shadowOf(readLater).resultCode, null)
        val story = "shelf " + (card.tag as FeedItem).sourceURL
        waitFor("the story's save") { server.kept("social/save") == listOf(story) }

        val science = FlipboardManager.instance.user.getSection("flipboard/topic/science")
        val section = openSection(home, science)
        waitFor("the stories") { itemView(section.window.decorView, "sci-2") != null }
        itemView(section.window.decorView, "sci-2")!!.performClick()
        val toolbar = find(startNext().window.decorView, FLToolbar::class.java)!!
        assertEquals("Save to Shelf", toolbar.menu.findItem(R.id.menu_read_later).title.toString())
        toolbar.menu.performIdentifierAction(R.id.menu_read_later, 0)
        waitFor("the article's save") { server.kept("social/save") == listOf(story, "shelf " + science.items.first { it.id == "sci-2" }.sourceURL) }
    }
}
