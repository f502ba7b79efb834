/*
 * Checks Utils helpers: hex SHA-1, size formatting, ellipsizing, comparing while ignoring spaces,
 * total size and deletion of a file tree, and asList's wrapping.
 */
package flipboard.toolbox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun sha1IsTheHexOfTheWholeDigest() {
        // The digest of "abc" has bytes of 0x80 and more, which must not sign-extend.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.sha1("abc"))
    }

    @Test
    fun formatSizePicksUnitAndDecimalsWhateverTheDeviceLanguage() {
        val saved = Locale.getDefault()
        // A German default locale would write 1,5 with a comma, but the expected texts use a dot.
        Locale.setDefault(Locale.GERMANY)
        try {
            val sizes = listOf(0L, 1023L, 1536L, 102400L, 1572864L, 10485760L, 2147483648L, 12884901888L, 1649267441664L)
            // 1536 / 1024 gives "1.5KB" and 2147483648 gives "2.0GB", each with one decimal, while
            // 100 KB and 12 GB show none and 1023 bytes shows no unit.
            assertEquals(listOf("0", "1023", "1.5KB", "100KB", "1.5MB", "10MB", "2.0GB", "12GB", "1.5TB"),
                    sizes.map { Utils.formatSize(it) })
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun ellipsizeCutsAtALateSpaceElseHard() {
        val text = "The quick brown fox jumps"
        // Counting the ellipsis, the three cut outputs are 20, 18 and 8 characters long, and
        // "short" fits in 10 so it comes back unchanged.
        assertEquals("The quick brown fox\u2026", Utils.ellipsize(text, 23))
        // The last space is too close to the limit.
        assertEquals("The quick brown f\u2026", Utils.ellipsize(text, 20))
        // The only space is in the first half.
        assertEquals("a bcdef\u2026", Utils.ellipsize("a bcdefghijklmnop", 10))
        assertEquals("short", Utils.ellipsize("short", 10))
    }

    @Test
    fun equalsIgnoringSpacesSkipsUnmatchedSpacesAndCase() {
        // The space in "Nora Lee" is skipped and case is ignored, yet a trailing space on one side
        // alone makes the texts unequal.
        assertTrue(Utils.equalsIgnoringSpaces("Nora Lee", "noralee"))
        assertFalse(Utils.equalsIgnoringSpaces("nora ", "nora"))
        assertFalse(Utils.equalsIgnoringSpaces("nora", "norb"))
    }

    @Test
    fun totalSizeAndDeleteFileWalkTheTree() {
        val root = File(RuntimeEnvironment.getApplication().cacheDir, "tree")
        File(root, "a/b").mkdirs()
        File(root, "top").writeBytes(ByteArray(10))
        File(root, "a/b/deep").writeBytes(ByteArray(32))
        // 10 + 32 bytes, from files at two depths of the tree.
        assertEquals(42L, Utils.totalSize(root))
        assertTrue(Utils.deleteFile(root))
        assertFalse(root.exists())
    }

    @Test
    fun asListWrapsTheArrayWithoutCopying() {
        val array = arrayOf("a", "b", "c")
        // What asList gives for two or more elements (a Kotlin spread would copy the array).
        val list: List<String> = ArrayWrapperList(array)
        // The write shows through the list, so the list shares the array.
        array[1] = "z"
        assertEquals(listOf("a", "z", "c"), list)
        assertTrue(list.contains("c"))
        assertFalse(list.contains("b"))
        assertEquals(ArrayWrapperList::class.java, Utils.asList("x", "y").javaClass)
        assertEquals(listOf("x"), Utils.asList("x"))
        assertEquals(emptyList<String>(), Utils.asList<String>())
    }
}
