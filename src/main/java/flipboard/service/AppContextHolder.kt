package flipboard.service

import android.content.SharedPreferences

/**
 * Static access to the app's settings preferences for code that has no manager at hand.
 */
object AppContextHolder {
    @JvmStatic
    fun getPreferences(): SharedPreferences = FlipboardManager.getDefaultPreferences()

    @JvmStatic
    fun getSharedPreferences(): SharedPreferences = FlipboardManager.getDefaultPreferences()

    val preferences: SharedPreferences
        @JvmName("preferencesValue") get() = getPreferences()

    fun preferences(): SharedPreferences = getPreferences()
    val sharedPreferences: SharedPreferences
        @JvmName("sharedPreferencesValue") get() = getPreferences()
}
