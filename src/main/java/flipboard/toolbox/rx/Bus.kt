package flipboard.toolbox.rx

import flipboard.toolbox.EventBus

/**
 * An [EventBus], under the name some callers use (a class, so that Java code sees it too).
 */
open class Bus<T> : EventBus<T>()

// EventBus, under the name some callers use.
typealias Publisher<T> = EventBus<T>
