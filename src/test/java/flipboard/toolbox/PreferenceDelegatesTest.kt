/*
 * Checks that booleanPreference delegates give their default until they are set, and then read
 * back what was written.
 */
package flipboard.toolbox

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceDelegatesTest {
    @Test
    fun booleanPreferenceReadsTheDefaultAndStoresUnderItsKeyOrThePropertyName() {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("delegates", Context.MODE_PRIVATE)
        // Without a key, the delegate stores its value under the local property's own name,
        // "wantsIcon".
        var wantsIcon by preferences.booleanPreference(true)
        var loggingEnabled by preferences.booleanPreference("enable_similar_article_test", false)
        assertTrue(wantsIcon)
        assertFalse(loggingEnabled)

        wantsIcon = false
        loggingEnabled = true
        assertFalse(wantsIcon)
        assertTrue(loggingEnabled)
        // The map holds exactly these two keys, each with the value last assigned to it.
        assertEquals(mapOf("wantsIcon" to false, "enable_similar_article_test" to true), preferences.all)
    }
}
