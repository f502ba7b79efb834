/*
 * Handles the add button of the custom server URL dialog. It puts the cleaned URL into the stored
 * "server_base_urls" set and saves the set's size, so the picker lists the URL next time; a
 * duplicate changes neither value.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class ServerUrlAddListener(val fragment: PreferencesFragment, val text: FLEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val baseUrls = fragment.prefs.getStringSet("server_base_urls", HashSet<String>()) as HashSet<String>
        baseUrls.add(text.text.toString().trim { it <= ' ' }.replace(" ", ""))
        fragment.prefs.edit()
                .remove("server_base_urls")
                .putStringSet("server_base_urls", baseUrls)
                .putInt("server_base_urls_size", baseUrls.size)
                .apply()
    }
}
