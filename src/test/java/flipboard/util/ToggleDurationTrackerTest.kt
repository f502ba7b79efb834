/*
 * Feeds a ToggleDurationTracker active flags and records its callbacks; a session starts only on a
 * change to true and ends only on a change to false.
 */
package flipboard.util

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ToggleDurationTrackerTest {
    @Test
    fun onlyChangesStartAndEndASessionTimedOnTheElapsedClock() {
        val events = mutableListOf<String>()
        val tracker = ToggleDurationTracker(object : ToggleDurationTracker.DurationCallback {
            override fun onSessionStarted() { events += "started" }
            override fun onSessionEnded(duration: Long) { events += "ended after $duration" }
        })
        val looper = shadowOf(Looper.getMainLooper())
        // A false before any session has started records no event.
        tracker.onActiveChanged(false)
        tracker.onActiveChanged(true)
        looper.idleFor(1500, TimeUnit.MILLISECONDS)
        tracker.onActiveChanged(true)
        looper.idleFor(500, TimeUnit.MILLISECONDS)
        // The session ran for 1500 + 500 = 2000 ms of the looper's clock, and the repeated false
        // after it reports nothing.
        tracker.onActiveChanged(false)
        tracker.onActiveChanged(false)
        assertEquals(listOf("started", "ended after 2000"), events)
    }
}
