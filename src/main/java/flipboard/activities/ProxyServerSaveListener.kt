/*
 * Handles the positive button of the proxy server dialog. It removes edge whitespace and every
 * inner space from the typed URL, stores it and shows it through summaryUpdater; an empty result
 * is stored as an empty string.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class ProxyServerSaveListener(val fragment: PreferencesFragment, val text: FLEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val server = text.text.toString().trim { it <= ' ' }.replace(" ", "")
        fragment.prefs.edit().putString("flipmag_proxy_server", server).apply()
        fragment.summaryUpdater.onPreferenceChange(fragment.findPreference("flipmag_proxy_server"), server)
    }
}
