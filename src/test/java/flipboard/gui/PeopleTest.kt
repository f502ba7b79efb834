package flipboard.gui

import android.app.Activity
import android.view.View
import com.google.gson.JsonParser
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import flipboard.testing.AppTest
import flipboard.testing.idle
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.texts
import flipboard.testing.waitFor
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// People and groups as nora meets them, with tomas acting through the content API replacement.

/** Tomas logs in on his own device; his user id. */
internal fun AppTest.tomas(): String = JsonParser().parse(asTomas("flipboard/login/0?username=tomas&password=tomas-pass"))
        .asJsonObject["userid"].asString

/** A call to the server as tomas's own device makes it. */
internal fun AppTest.asTomas(path: String): String = URL("http://127.0.0.1:${server.port()}/v1/$path&udid=tomas-phone").readText()

/** Opens the section from home the way home opens one. */
internal fun openFromHome(home: Activity, remoteId: String): Activity {
    SectionNavigator.fromSection(FlipboardManager.instance.user.getSection(remoteId)).start(home, "home_carousel")
    return startNext()
}

/** The job: nora opens tomas's profile: his @username, bio and counts show, and his follower count opens his followers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp")
class ProfileTest : AppTest() {
    @Test
    fun aProfileShowsItsUsernameBioAndCountsAndItsFollowers() {
        val home = signedInHome()
        val tomas = tomas()
        FlipboardManager.instance.flapClient.api.follow(listOf(tomas), "flipboard", null).toBlocking().single()
        val profile = openFromHome(home, "flipboard/user/$tomas")
        waitFor("the profile's header") { "Cooks on weekdays, maps trails on weekends." in texts(profile) }

        val shown = texts(profile)
        assertTrue(shown.toString(), shown.containsAll(listOf("Tomas Reed", "@tomas", "1", "Magazines", "2")))
        val row = profile.findViewById<View>(R.id.profile_header_username_and_followers_count)
        assertTrue(row.height in 1 until profile.findViewById<View>(R.id.section_header_profile_header).height)
        val count = profile.findViewById<View>(R.id.profile_header_followers_count)
        assertTrue(count.width > 0 && count.height > 0)

        count.performClick()
        idle()
        val followers = ShadowDialog.getLatestDialog().window!!.decorView
        waitFor("the followers list") { "Nora Vale" in texts(followers) }
    }
}
