/*
 * Sends a short JSON text and a long random one through CompressionUtil and back, checking that
 * the encoded form uses only URL-safe Base64 characters and padding.
 */
package flipboard.toolbox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class CompressionUtilTest {
    @Test
    fun compressedTextIsUrlSafeAndDecompressesToTheSameText() {
        // Random letters hardly compress, so the output spans several buffers of the loops.
        val random = Random(7)
        // The fixed seed 7 keeps the 20,000 characters the same on each run, and ä, ö, ü and €
        // test characters outside ASCII.
        val long = String(CharArray(20000) { "abcdefghijklmnopqrstuvwxyzäöü€".random(random) })
        for (text in listOf("{\"tocSections\":[],\"title\":\"Café ☕\"}", long)) {
            val encoded = CompressionUtil.compress(text)
            assertTrue(encoded.matches(Regex("[A-Za-z0-9_=-]+")))
            assertEquals(text, CompressionUtil.decompress(encoded))
        }
    }
}
