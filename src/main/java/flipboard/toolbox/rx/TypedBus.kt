package flipboard.toolbox.rx

import flipboard.toolbox.EventBus
import rx.Observable

/**
 * An [EventBus] whose events carry a type, so subscribers can ask for some types only.
 */
class TypedBus<E : TypedBus.Event<M>, M> : EventBus<E>() {
    /**
     * The events of the given types.
     */
    fun observe(vararg types: M): Observable<E> = events().filter { event -> event.type in types }

    // The same, under the name some callers use.
    fun events(vararg types: M): Observable<E> = observe(*types)

    abstract class Event<M>(@JvmField val type: M)
}
