package flipboard.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import flipboard.service.FlipboardManager
import flipboard.testing.AppTest
import flipboard.activities.DetailActivity
import flipboard.testing.findText
import flipboard.testing.idle
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.texts
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The job: a home-screen widget placed by the user gets its update from Android and shows the cover
 * stories; a tap on a story opens that story.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetTest : AppTest() {
    @Test
    fun anUpdatedWidgetShowsTheNewestCoverStoriesAndOpensATappedOne() {
        val app = RuntimeEnvironment.getApplication()
        signedInHome()
        val cover = FlipboardManager.instance.user.coverStories
        waitFor("the cover stories") { cover.items.orEmpty().size >= 3 }

        // The home screen binds a widget id to the provider, and Android sends the provider the update broadcast.
        val provider = ComponentName(app, FlipboardWidgetMedium::class.java)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.bindAppWidgetId(41, provider)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(41)))
        idle()

        assertEquals(listOf("Cover stories", "Bees that count to four", "A pocket computer that runs for a month on one charge",
                "Why old keyboards are back on new desks"), texts(widgets.getViewFor(41)))

        findText(widgets.getViewFor(41), "Why old keyboards are back on new desks")!!.performClick()
        val story = startNext()
        assertEquals(DetailActivity::class.java, story.javaClass)
        assertFalse(story.isFinishing)
        assertEquals("Why old keyboards are back on new desks", (story as DetailActivity).itemList.single()?.title)
    }
}
