package flipboard.util

import android.content.Context
import android.content.ContextWrapper
import android.support.v4.app.Fragment
import android.view.View
import com.jakewharton.rxbinding.view.RxView
import com.trello.rxlifecycle.RxLifecycle
import com.trello.rxlifecycle.android.ActivityEvent
import flipboard.activities.FlipboardActivity
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Finds the activity behind a view or context, and ties observables to the life of a view (until it
 * is detached) or of an activity (until it is destroyed).
 */
object ContextUtil {

    /** Unwraps context wrappers until the activity; throws if the context has none. */
    @JvmStatic
    fun findActivity(context: Context): FlipboardActivity {
        var current = context
        while (current !is FlipboardActivity && current is ContextWrapper) {
            current = current.baseContext
        }
        return current as FlipboardActivity
    }

    @JvmStatic
    fun getActivity(view: View): FlipboardActivity = findActivity(view.context)

    /**
     * Unsubscribes when the view is detached from its window. The observable may be subscribed on
     * any thread: the detach events are watched from the main thread.
     */
    @JvmStatic
    fun <T> bindTo(observable: Observable<T>, view: View): Observable<T> =
            observable.compose(RxLifecycle.bind<T, Void>(RxView.detaches(view).subscribeOn(AndroidSchedulers.mainThread())))

    /** Unsubscribes when the activity is destroyed. */
    @JvmStatic
    fun <T> bindTo(observable: Observable<T>, activity: FlipboardActivity): Observable<T> =
            observable.compose(bind<T>(activity))

    /** Unsubscribes when the fragment's activity is destroyed. */
    @JvmStatic
    fun <T> bindTo(observable: Observable<T>, fragment: Fragment): Observable<T> =
            bindTo(observable, fragment.activity as FlipboardActivity)

    @JvmStatic
    fun <T> bind(activity: FlipboardActivity): Observable.Transformer<T, T> =
            RxLifecycle.bindUntilEvent<T, ActivityEvent>(activity.lifecycle(), ActivityEvent.DESTROY)
}

val View.activity: FlipboardActivity
    get() = ContextUtil.findActivity(context)

fun <T> Observable<T>.bindTo(view: View): Observable<T> = ContextUtil.bindTo(this, view)

fun <T> Observable<T>.bindTo(activity: FlipboardActivity): Observable<T> = ContextUtil.bindTo(this, activity)
