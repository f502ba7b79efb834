package flipboard.toolbox

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * A property delegate to fetch a SharedPreferences value. This class runs a synchronous read when performing a get operation.
 *
 * @param sharedPreferences The SharedPreferences instance that the value is stored in
 * @param key The key for the value. If `null`, the property name will be used
 * @param defaultValue The default value to be used if the key does not exist
 * @param get The function to read the preference value into memory
 * @param set The function that handles setting the preference value. This function should NOT call `apply`.
 */
class SharedPreferenceProperty<T>(private val sharedPreferences: SharedPreferences, private val key: String?, private val defaultValue: T, private val get: (SharedPreferences, String, T) -> T, private val set: (SharedPreferences.Editor, String, T) -> SharedPreferences.Editor): PreferenceProperty<T> {
    override operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return get(sharedPreferences, property.keyOrDefault(), defaultValue)
    }

    override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = sharedPreferences.edit()
        set(editor, property.keyOrDefault(), value).apply()
    }

    private fun KProperty<*>.keyOrDefault() = key ?: name
}
