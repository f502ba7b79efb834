/*
 * Gives the private "flipboard_settings" SharedPreferences, fetched through the app context each
 * time it is invoked as a function.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences

internal object SettingsPreferencesProvider : () -> SharedPreferences {
    override fun invoke(): SharedPreferences = FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
}
