package flipboard.service

/**
 * Called with each value of a walk, e.g. each private section of a service.
 */
interface Callback<T> {
    fun call(value: T)
}
