package flipboard.toolbox.rx

import rx.Observable
import rx.functions.Func1

/**
 * For flatMap and concatMap: emits the elements of each list one by one.
 */
class FlattenIterable<T> : Func1<Iterable<T>, Observable<T>> {
    override fun call(items: Iterable<T>): Observable<T> = Observable.from(items)
}

// The same operator, under the names some callers use.
typealias OneByOne<T> = FlattenIterable<T>
