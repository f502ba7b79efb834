package flipboard.util

import com.google.firebase.perf.metrics.Trace

/** The performance trace that runs until the opened content is on screen. */
object PerformanceTracker {

    @Volatile
    private var trace: Trace? = null

    /** Ends the running trace, if there is one. */
    @JvmStatic
    fun stop() {
        trace?.stop()
        trace = null
    }
}
