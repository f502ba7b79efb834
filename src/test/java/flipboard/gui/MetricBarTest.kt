/*
 * Checks how MetricBar shows five parsed metrics. Repeated types show once, and each name comes
 * from displayName or from a label based on the type. Only metrics the addMetrics predicate
 * accepts can be selected. setMetricValue changes both the value and the name's wording.
 */
package flipboard.gui

import android.widget.TextView
import flipboard.app.AppResources
import flipboard.json.JsonUtil
import flipboard.model.Metric
import flipboard.testing.TestApp
import flipboard.toolbox.getColorCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MetricBarTest {
    @Test
    fun showsEachMetricOnceWithItsNameAndSelectsOnlySelectableOnes() {
        val server = TestApp.start()
        try {
            val context = RuntimeEnvironment.getApplication()
            val metrics = JsonUtil.fromJson("""[{"type":"follower","raw":1,"value":"1"},
                {"type":"magazineCount","raw":3,"value":"3"},
                {"type":"favorite","raw":2,"value":"2","displayName":"Stars"},
                {"type":"follower","raw":5,"value":"5"},
                {"type":"views","raw":9,"value":"9"}]""", Array<Metric>::class.java).toList()
            val bar = MetricBar(context)
            // The predicate gets each metric's type; here every type except favorite can be
            // selected.
            bar.addMetrics(metrics) { it != "favorite" }
            fun shown(type: String) = bar.metricViews.getValue(type).let {
                it.findViewById<TextView>(AppResources.IdRes.metric_name).text.toString() + " " +
                        it.findViewById<TextView>(AppResources.IdRes.metric_value).text
            }
            // Follower appears twice in the five metrics, so only four views are made; the first
            // entry is kept, showing value 1, not 5.
            assertEquals(4, bar.childCount)
            // Favorite takes its displayName "Stars", and views, with no other label, shows its
            // type as it stands.
            assertEquals(listOf("Follower 1", "Magazines 3", "Stars 2", "views 9"),
                    listOf("follower", "magazineCount", "favorite", "views").map { shown(it) })

            bar.selectedMetric = "follower"
            // Setting a type the predicate rejects leaves the earlier selection in place.
            bar.selectedMetric = "favorite"
            assertEquals("follower", bar.selectedMetric)
            val follower = bar.metricViews.getValue("follower")
            assertTrue(follower.isSelected)
            assertFalse(bar.metricViews.getValue("favorite").isSelected)
            // The selected metric's name is drawn in black.
            assertEquals(context.getColorCompat(AppResources.ColorRes.black),
                    follower.findViewById<TextView>(AppResources.IdRes.metric_name).currentTextColor)

            bar.setMetricValue("follower", 2)
            // With a value of 2 the name becomes plural, where a value of 1 showed "Follower".
            assertEquals("Followers 2", shown("follower"))
        } finally {
            server.stop()
        }
    }
}
