package flipboard.toolbox

/**
 * A pool of reusable objects that holds at most [capacity] items.
 */
class ReusablePool(private val capacity: Int) {
    @JvmField
    val items = ArrayList<Any>(capacity + 1)

    /**
     * Adds [reusable] to the end of the pool, dropping the oldest item once the pool exceeds its capacity.
     */
    @Synchronized fun recycle(reusable: Any) {
        items.add(reusable)
        if (items.size > capacity) {
            items.removeAt(0)
        }
    }
}
