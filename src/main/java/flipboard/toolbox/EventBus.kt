package flipboard.toolbox

import rx.Observable
import rx.subjects.PublishSubject

/**
 * Passes the events posted to it on to its current subscribers; posting is thread safe.
 */
open class EventBus<T> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun post(event: T) {
        subject.onNext(event)
    }

    // Each subscriber keeps what it has not taken yet, so a burst posted from another thread
    // (a refresh's items) does not overflow a subscriber that observes on the main thread.
    fun events(): Observable<T> = subject.onBackpressureBuffer()

    // The same, under the names some callers use.
    fun publish(event: T) = post(event)

    fun emit(event: T) = post(event)

    fun add(event: T) = post(event)

    fun notifyObservers(event: T) = post(event)

    fun observe(): Observable<T> = events()

    fun observable(): Observable<T> = events()

    fun asObservable(): Observable<T> = events()
}
