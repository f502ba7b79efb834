package flipboard.gui.community

import android.content.Intent
import flipboard.activities.LaunchActivity
import flipboard.gui.MetricBar
import flipboard.service.FlapServiceRequests
import flipboard.service.FlipboardManager
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.idle
import flipboard.testing.launch
import flipboard.testing.signIn
import flipboard.testing.startNext
import flipboard.testing.texts
import flipboard.testing.waitFor
import flipboard.util.IntentLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The job: tomas opens his group, and its metric bar's member count opens the list of its members. */
@RunWith(RobolectricTestRunner::class)
class GroupMembersTest : AppTest() {
    @Test
    fun theMetricBarOpensTheMembers() {
        assertEquals("signed in", signIn("tomas", "tomas-pass"))
        FlipboardManager.instance.onFirstLaunchFinished()
        val home = launch(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java))
        val group = FlapServiceRequests.getUserMagazines().toBlocking().single().single()
        IntentLauncher.openMagazine(home, group, "profile")
        val screen = startNext()

        val bar = find(screen.window.decorView, MetricBar::class.java)!!
        waitFor("the member count") { bar.metricViews.containsKey("contributors") }
        assertTrue("1" in texts(bar.metricViews.getValue("contributors")))
        bar.metricViews.getValue("contributors").performClick()
        idle()
        val members = ShadowDialog.getLatestDialog().window!!.decorView
        waitFor("the members") { "Tomas Reed" in texts(members) }
    }
}
