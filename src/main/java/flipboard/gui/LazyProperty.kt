/*
 * Caches the first result of initializer for each delegate instance and returns it on every later
 * read. A private sentinel marks the unset state, so a null result is cached too.
 */
package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LazyProperty<THISREF, V>(private val initializer: (THISREF, KProperty<*>) -> V) : ReadOnlyProperty<THISREF, V> {
    private object Uninitialized

    private var value: Any? = Uninitialized

    override fun getValue(thisRef: THISREF, property: KProperty<*>): V {
        if (value == Uninitialized) {
            value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
