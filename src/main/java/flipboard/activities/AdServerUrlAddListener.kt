/*
 * Handles the add button of the custom ad server dialog. It puts the typed URL into the stored
 * "ad_server_base_urls" set and saves the set's new size under its own key.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class AdServerUrlAddListener(val fragment: PreferencesFragment, val text: FLEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val baseUrls = fragment.prefs.getStringSet("ad_server_base_urls", HashSet<String>()) as HashSet<String>
        // The trim drops leading and trailing spaces and control characters, and then inner spaces
        // are removed too, so " x y " becomes "xy". A URL already in the set leaves both the set
        // and the saved size unchanged.
        baseUrls.add(text.text.toString().trim { it <= ' ' }.replace(" ", ""))
        fragment.prefs.edit()
                .remove("ad_server_base_urls")
                .putStringSet("ad_server_base_urls", baseUrls)
                .putInt("ad_server_base_urls_size", baseUrls.size)
                .apply()
    }
}
