/*
 * Builds boolean SharedPreferences property delegates that read with getBoolean and write with
 * putBoolean. A null key, as in the one-argument overload, uses the property's own name as the
 * key.
 */
package flipboard.toolbox

import android.content.SharedPreferences

fun SharedPreferences.booleanPreference(key: String?, defaultValue: Boolean): PreferenceProperty<Boolean> {
    return SharedPreferenceProperty(
            this,
            key,
            defaultValue,
            { preferences, name, defValue -> preferences.getBoolean(name, defValue) },
            { editor, name, value -> editor.putBoolean(name, value) }
    )
}

fun SharedPreferences.booleanPreference(defaultValue: Boolean = false): PreferenceProperty<Boolean> {
    return booleanPreference(null, defaultValue)
}
