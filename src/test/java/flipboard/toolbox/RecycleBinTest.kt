/*
 * Tests RecycleBin, which holds objects per key up to a limit and evicts the least recently used
 * key past its entry count, and ReusablePool, which keeps only its newest items.
 */
package flipboard.toolbox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecycleBinTest {
    @Test
    fun holdsUpToCapacityPerKeyOnceEachAndHandsOutTheOldestFirst() {
        val bin = RecycleBin<String>(2, 2)
        assertTrue(bin.add("page", "a"))
        // Adding the same object twice under one key is refused.
        assertFalse(bin.add("page", "a"))
        assertTrue(bin.add("page", "b"))
        // The second constructor argument is the per-key limit: at 2, a third object is refused.
        assertFalse(bin.add("page", "c"))
        assertEquals("a", bin.remove("page", String::class.java))
        assertEquals("b", bin.remove("page", String::class.java))
        assertNull(bin.remove("page", String::class.java))

        // Past the number of entries, the least recently used key goes with its objects.
        bin.add("one", "1")
        bin.add("two", "2")
        bin.add("three", "3")
        // "one" was evicted when "three" arrived, while "three" is still held.
        assertNull(bin.remove("one", String::class.java))
        assertEquals("3", bin.remove("three", String::class.java))
    }

    @Test
    fun tellsRecyclablesAndDropsAnObjectOfAnotherClass() {
        val calls = mutableListOf<String>()
        val view = object : RecycleBin.Recyclable {
            override fun onAddToBin(recycleBin: RecycleBin<*>) { calls += "add" }
            override fun onRemoveFromBin(recycleBin: RecycleBin<*>) { calls += "remove" }
        }
        val bin = RecycleBin<String>(4, 1)
        assertTrue(bin.add("k", view))
        assertFalse(bin.add("k", "full"))
        // Asking for a String still takes the Recyclable out and drops it, so its onRemoveFromBin
        // runs and the next remove finds nothing.
        assertNull(bin.remove("k", String::class.java))
        assertEquals(listOf("add", "remove"), calls)
        assertNull(bin.remove("k", RecycleBin.Recyclable::class.java))
    }

    @Test
    fun reusablePoolDropsTheOldestPastItsCapacity() {
        val pool = ReusablePool(2)
        listOf("a", "b", "c").forEach { pool.recycle(it) }
        // With capacity 2, recycling a, b and c drops "a".
        assertEquals(listOf<Any>("b", "c"), pool.items)
    }
}
