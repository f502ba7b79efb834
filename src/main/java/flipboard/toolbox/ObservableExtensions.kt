package flipboard.toolbox

import rx.Emitter
import rx.Observable
import rx.schedulers.Schedulers

fun <T> Observable<T>.observeOnMain(): Observable<T> = RxUtil.observeOnMain(this)

fun <T> Observable<T>.subscribeOnIo(): Observable<T> = RxUtil.subscribeOnIo(this)

fun <T> Observable<T>.applySchedulers(): Observable<T> = RxUtil.applySchedulers(this)

fun <T> Observable<T>.subscribeOnComputation(): Observable<T> = subscribeOn(Schedulers.computation())

/**
 * Subscribes and delivers on IO threads.
 */
fun <T> Observable<T>.subAndObsOnIO(): Observable<T> = subscribeOnIo().observeOn(Schedulers.io())

// The same as observeOnMain and subscribeOnIo, under the names some callers use.
fun <T> Observable<T>.observeOnMainThread(): Observable<T> = observeOnMain()

fun <T> Observable<T>.toMain(): Observable<T> = observeOnMain()

fun <T> Observable<T>.subscribeOnIO(): Observable<T> = subscribeOnIo()

fun <T> Observable<T>.subOnIO(): Observable<T> = subscribeOnIo()

fun <T> Observable<T>.subscribeOnNetwork(): Observable<T> = subscribeOnIo()

fun <T> Observable<T>.subscribeOnBackground(): Observable<T> = subscribeOnIo()

fun <T> Observable<T>.toBackground(): Observable<T> = subscribeOnIo()

fun <T> wrap(observable: Observable<T>): Observable<T> = RxUtil.wrap(observable)

/**
 * Like [wrap]; the result is computed once and replayed to every subscriber.
 */
fun <T> Observable<T>.wrapCached(): Observable<T> = RxUtil.wrap(this).cache()

/**
 * Drops null values.
 */
fun <T> Observable<T>.nullObservable(): Observable<T> = filter { it != null }

/**
 * An observable whose subscribers each run [onSubscribe] with an emitter.
 */
fun <T> createObservable(backpressureMode: Emitter.BackpressureMode, onSubscribe: (Emitter<T>) -> Unit): Observable<T> =
        Observable.create({ emitter: Emitter<T> -> onSubscribe(emitter) }, backpressureMode)
