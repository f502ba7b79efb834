package flipboard.toolbox

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Puts observables on the IO and main threads.
 */
object RxUtil {
    @JvmStatic
    fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    /**
     * Does the work on an IO thread and delivers the results on the main thread.
     */
    @JvmStatic
    fun <T> applySchedulers(observable: Observable<T>): Observable<T> = observeOnMain(subscribeOnIo(observable))

    /**
     * Same as [subscribeOnIo], under the names some callers use.
     */
    @JvmStatic
    fun <T> wrap(observable: Observable<T>): Observable<T> = subscribeOnIo(observable)

    @JvmStatic
    fun <T> schedule(observable: Observable<T>): Observable<T> = subscribeOnIo(observable)
}
