/*
 * Reports a TimeoutException from a DFP banner request to CrashReporter with the timeout used;
 * other errors pass unreported.
 */
package flipboard.util

import java.util.concurrent.TimeoutException

import rx.functions.Action1

class BannerAdTimeoutHandler(private val timeoutSeconds: Long) : Action1<Throwable> {
    override fun call(e: Throwable) {
        if (e is TimeoutException) {
            CrashReporter.report(e, "DFP request timed out after $timeoutSeconds seconds")
        }
    }
}
