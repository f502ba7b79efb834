/*
 * Reads locale preferences and can wrap a Context so its resources follow a stored locale
 * override. The override is a preference string in the form language_country.
 */
package flipboard.app

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import flipboard.service.AppContextHolder
import java.util.Locale

object LocaleUtils {

    @JvmStatic
    fun applyLocaleOverride(inContext: Context, preferences: SharedPreferences): Context {
        val override = preferences.getString("locale_override", null)
        // For example "fr_CA" gives Locale("fr", "CA"). Only the first two parts are used.
        val locale: Locale? = override?.split('_')?.let {
            Locale(it[0], it[1])
        }
        if (locale != null) {
            // This changes the JVM-wide default. The returned context carries a copied
            // configuration, so the input context is left unchanged.
            Locale.setDefault(locale)
            val oldConfiguration = inContext.resources.configuration
            val newConfiguration = Configuration(oldConfiguration)
            newConfiguration.setLocale(locale)
            return inContext.createConfigurationContext(newConfiguration)
        }
        return inContext
    }

    /**
     * Gets the locale specified by the user. If none is specified, gets the system default.
     *
     * @return `snake_case`
     */
    @JvmStatic
    fun getLocale(): String = AppContextHolder.getPreferences().getString("locale_override", null) ?: Locale.getDefault().toString()

    /**
     * Returns null when the preference is unset.
     */
    @JvmStatic
    fun getContentGuideLocale(): String? = AppContextHolder.getPreferences().getString("content_guide_locale", null)
}
