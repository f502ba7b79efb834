package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.preference.CheckBoxPreference
import android.webkit.WebView
import android.widget.ListView
import flipboard.app.R
import flipboard.gui.AgeTextView
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.service.PreloadStats
import flipboard.service.ServiceConfig
import flipboard.testing.openSection
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.findText
import flipboard.testing.topInWindow
import flipboard.testing.idle
import flipboard.testing.signedInHome
import flipboard.testing.start
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.touch
import flipboard.testing.waitFor
import flipboard.util.IntentLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** Opens the settings from home and taps the row that shows the text. */
fun settingsRow(home: Activity, row: String): Activity {
    IntentLauncher.openSettings(home, 0, null)
    val settings = startNext()
    waitFor("the row $row") { row in texts(settings) }
    tap(settings.window.decorView, row)
    // A settings page opens in the same screen; other rows start their own.
    return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { start(it) } ?: settings
}

fun get(url: String): Pair<Int, String> = (URL(url).openConnection() as HttpURLConnection).let {
    it.responseCode to (if (it.responseCode < 400) it.inputStream else it.errorStream).reader().readText()
}

fun settingsPrefs() = RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

/**
 * The job: the notification settings list a switch for each kind of notification, by group; the
 * server gets what the switches show when the page closes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class NotificationSettingsTest : AppTest() {
    @Test
    fun theNotificationSettingsShowTheConfiguredSwitchesAndSaveWhatTheyShow() {
        IntentLauncher.openSettings(signedInHome(), 0, null)
        // Its own controller, since the page saves the switches when the screen closes.
        val page = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        val screen = page.get()
        waitFor("the settings") { "Notifications" in texts(screen) }
        tap(screen.window.decorView, "Notifications")
        waitFor("the switches") { "New followers" in texts(screen) }
        assertEquals(listOf("Content", "Stories added to your magazines", "Social", "Comments", "Likes", "New followers"),
                texts(screen).filter { it != "Notifications" })
        listOf("Likes", "Comments", "Comments", "New followers").forEach { tap(screen.window.decorView, it) }
        val list = find(screen.window.decorView, ListView::class.java)!!
        val shown = (0 until list.count).mapNotNull { list.getItemAtPosition(it) as? CheckBoxPreference }.associate { it.key to it.isChecked }
        assertEquals(mapOf("addedPost" to true, "comment" to true, "like" to false, "followYou" to false), shown)
        page.pause().stop().destroy()
        waitFor("the switches on the server") {
            FlipboardManager.instance.flapClient.client.getUserState(null).toBlocking().single().state.data.pushNotificationSettings == shown - "addedPost"
        }
    }
}

/** The job: the terms of use and the privacy policy open the pages the server serves. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class TermsPagesTest : AppTest() {
    @Test
    fun aboutOpensTheTermsAndPrivacyPages() {
        val home = signedInHome()
        waitFor("the server's config") { ServiceConfig.get().TermsOfUseURLString.isNotEmpty() }
        val about = settingsRow(home, "About")
        // The toolbar sits at the top, above the page's texts.
        val toolbar = find(about.window.decorView, FLToolbar::class.java)!!
        assertTrue(toolbar.height > 0 && topInWindow(toolbar) < topInWindow(about.findViewById(R.id.about_build_date)))
        for ((row, heading) in listOf("Terms of Use" to "<h1>Terms of use</h1>", "Privacy Policy" to "<h1>Privacy policy</h1>")) {
            touch(findText(about.window.decorView, row)!!)
            val page = startNext()
            assertTrue(texts(page).toString(), row in texts(page))
            val url = shadowOf(find(page.window.decorView, WebView::class.java)!!).lastLoadedUrl
            assertTrue(url, get(url).second.contains(heading))
        }
    }
}

/** The job: the system's settings open the daydream's; a finger on its row picks how it fetches stories. */
@RunWith(RobolectricTestRunner::class)
class DaydreamSettingsTest : AppTest() {
    @Test
    fun aTouchOnTheRowChoosesWhenTheDaydreamFetches() {
        val screen = start(Intent(RuntimeEnvironment.getApplication(), FlipboardDreamSettings::class.java))
        assertEquals(listOf("Daydream"), texts(find(screen.window.decorView, FLToolbar::class.java)!!))
        val rows = find(screen.window.decorView, ListView::class.java)!!
        val row = rows.getChildAt(1)
        assertEquals("Only on Wi-Fi", "${row.findViewById<AgeTextView>(R.id.settings_click_row_footer).text}")
        touch(row)
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Always")
        assertEquals(FlipboardDreamSettings.UpdateType.ALWAYS, FlipboardDreamSettings.getUpdateType())
        waitFor("the row's new choice") { "${rows.getChildAt(1).findViewById<AgeTextView>(R.id.settings_click_row_footer).text}" == "Always" }
    }
}

/** The job: with issue reports on, a section's menu files an issue, with the app's state attached, in the tracker. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ReportIssueTest : AppTest() {
    @Test
    fun anIssueFiledFromASectionReachesTheTracker() {
        val tracker = "http://127.0.0.1:${server.port()}/rest/api/2/"
        settingsPrefs().edit().putBoolean("enable_report_bug", true).putString("issue_tracker_baseurl", tracker).commit()
        val home = signedInHome()
        val section = openSection(home, FlipboardManager.instance.user.getSection("flipboard/topic/science"))
        waitFor("the section") { "Bees that count to four" in texts(section) }

        val toolbar = find(section.window.decorView, FLToolbar::class.java)!!
        assertTrue(toolbar.menu.findItem(R.id.debug_report_bug).isVisible)
        toolbar.menu.performIdentifierAction(R.id.debug_report_bug, 0)
        idle()
        val form = ShadowDialog.getLatestDialog().window!!.decorView
        form.findViewById<android.widget.EditText>(R.id.debug_summary).setText("Bees fly off the page")
        tap(form, "Send")

        waitFor("the issue's files") { get(tracker + "issue/AND-1").first == 200 && "networkInfo.json" in get(tracker + "issue/AND-1").second }
        val issue = get(tracker + "issue/AND-1").second
        assertTrue(issue, "\"summary\":\"Bees fly off the page\"" in issue && "userState.json" in issue && "Screen: section" in issue)
    }
}

/** The job: the tools' flipmag proxy switch sends article pages through the proxy server set there. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class FlipmagProxyTest : AppTest() {
    @Test
    fun theProxySwitchTakesArticlesThroughTheProxy() {
        settingsPrefs().edit().putBoolean("enable_report_bug", true).putString("flipmag_proxy_server", "https://proxy.example").commit()
        val tools = settingsRow(signedInHome(), "Tools")
        val page = "https://cdn.app.example/flipmag?url=a.example&formFactor=phone"
        assertEquals(page, PreloadStats.proxyUrl(page))
        tap(tools.window.decorView, "Use the flipmag proxy")
        assertEquals("https://proxy.example/?url=tools/articleproxy/proxy.php%3Furl%3Da.example&formFactor=phone", PreloadStats.proxyUrl(page))
    }
}

/** The job: an entry of the requests log shows the request as JSON. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class RequestLogTest : AppTest() {
    @Test
    fun aLoggedRequestShowsAsJson() {
        settingsPrefs().edit().putBoolean("enable_report_bug", true).commit()
        val log = settingsRow(signedInHome(), "Requests log")
        // The rows draw their text themselves (FLStaticTextView): a finger taps the first one.
        val list = find(log.window.decorView, ListView::class.java)!!
        val first = (list.adapter.getItem(0) as RequestLogEntry).url
        list.performItemClick(list.getChildAt(0), 0, 0)
        idle()
        waitFor("the entry") { texts(log).any { it.startsWith("{") } }
        val json = texts(log).first { it.startsWith("{") }
        assertTrue(json, json.contains("\"url\": \"$first\"") && json.contains("\"startTimeUTC\""))
    }
}
