package flipboard.util

import com.crashlytics.android.Crashlytics

/**
 * Sends a caught exception to Crashlytics as a non-fatal, after the optional message that
 * explains it.
 */
object CrashReporter {

    @JvmStatic
    fun report(throwable: Throwable, message: String?) {
        Log.main.warning(throwable)
        if (message != null) {
            Crashlytics.log(message)
        }
        Crashlytics.logException(throwable)
    }
}
