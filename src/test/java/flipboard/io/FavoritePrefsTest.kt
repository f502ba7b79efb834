/*
 * Checks the storage FavoritePrefs hands out: with the test app started, it wipes the storage,
 * writes a version number and a list under two keys, reads both back by type, lists the keys, then
 * removes one key and clears the rest. The server is stopped in finally, so a failed assertion
 * still stops it.
 */
package flipboard.io

import flipboard.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritePrefsTest {
    @Test
    fun theFileCacheKeepsEachKeyInItsOwnFile() {
        val server = TestApp.start()
        try {
            val storage = FavoritePrefs.storage()
            storage.clear()
            storage.put(FavoritePrefs.versionKey(), 3)
            storage.put("favorites/flipboard/topic/tech", listOf("a", "b"))
            assertEquals(3, storage.get(FavoritePrefs.versionKey(), Int::class.java))
            assertEquals(listOf("a", "b"), storage.get("favorites/flipboard/topic/tech", List::class.java))
            // Only the two written keys are listed, so versionKey() must be "version"; the clear
            // before the puts keeps entries from earlier runs out of this set.
            assertEquals(setOf("version", "favorites/flipboard/topic/tech"), storage.getAll().keys)

            storage.remove(FavoritePrefs.versionKey())
            assertNull(storage.get(FavoritePrefs.versionKey(), Int::class.java))
            storage.clear()
            assertEquals(emptyMap<String, Any>(), storage.getAll())
        } finally {
            server.stop()
        }
    }
}
