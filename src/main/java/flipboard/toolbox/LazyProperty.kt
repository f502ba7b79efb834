package flipboard.toolbox

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property delegate whose value is created by [initializer] on the first read, unless it was set before.
 */
class LazyProperty<T : Any>(private val initializer: () -> T) : ReadWriteProperty<Any, T> {
    private var initialized = false
    lateinit var value: T

    @Synchronized
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        if (!initialized) {
            value = initializer()
            initialized = true
        }

        return value
    }

    @Synchronized override operator fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
