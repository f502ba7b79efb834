package flipboard.util

import flipboard.activities.FlipboardActivity
import rx.Subscriber
import java.lang.ref.WeakReference

/**
 * A subscriber working for an activity: subclasses handle the values; completion needs nothing
 * and an error is logged.
 */
abstract class FlipboardSubscriber<T>(activity: FlipboardActivity) : Subscriber<T>() {

    protected val activityReference = WeakReference(activity)

    override fun onCompleted() {
    }

    override fun onError(e: Throwable) {
        Log.main.warning("error for %s: %s", activityReference.get()?.javaClass?.simpleName, e)
    }
}
