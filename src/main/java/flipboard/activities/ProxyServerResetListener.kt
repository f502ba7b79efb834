/*
 * Handles the neutral button of the proxy server dialog. It writes the default proxy URL back into
 * "flipmag_proxy_server" and passes the same value through summaryUpdater, so the summary matches
 * without reading preferences again.
 */
package flipboard.activities

import android.content.DialogInterface

internal class ProxyServerResetListener(val fragment: PreferencesFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.prefs.edit().putString("flipmag_proxy_server", "https://cdn.api.example/mag-beta/mag").apply()
        fragment.summaryUpdater.onPreferenceChange(fragment.findPreference("flipmag_proxy_server"),
                "https://cdn.api.example/mag-beta/mag")
    }
}
