package flipboard.util

import net.hockeyapp.android.CrashManagerListener
import net.hockeyapp.android.ExceptionHandler

/**
 * Reports a caught exception as a non-fatal crash report, with an optional description that is
 * sent along with it. The app keeps running.
 */
object ErrorReporter {

    @JvmStatic
    fun report(throwable: Throwable, description: String?) {
        Log.main.warning(throwable)
        ExceptionHandler.saveException(throwable, Thread.currentThread(), object : CrashManagerListener() {
            override fun getDescription(): String? = description
        })
    }
}
