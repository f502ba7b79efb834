package flipboard.json

/**
 * Turns a parsed value that may be missing into a list of zero or one values.
 */
object JsonWrapper {
    @JvmStatic
    fun <T> unwrap(value: T?): List<T> = if (value == null) emptyList() else listOf(value)
}
