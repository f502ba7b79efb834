package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import flipboard.service.FlipboardManager

/**
 * The onboarding progress, kept in its own preferences file. The state under
 * "flipboard.app.PREF_KEY_ONBOARDING_STATE" is 0 when onboarding has not started.
 */
object OnboardingPrefs {

    private const val KEY_ONBOARDING_STATE = "flipboard.app.PREF_KEY_ONBOARDING_STATE"

    private val prefs: SharedPreferences
        get() = FlipboardManager.instance.appContext.getSharedPreferences("onboarding", Context.MODE_PRIVATE)

    @JvmStatic
    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    @JvmStatic
    fun onboardingState(): Int = prefs.getInt(KEY_ONBOARDING_STATE, 0)

    /** Forgets all onboarding progress. */
    @JvmStatic
    fun reset() {
        prefs.edit().clear().apply()
    }
}
