/*
 * Handles the positive button of the RSS template dialog. It removes edge whitespace and every
 * inner space from the typed URI, then stores it or, when it is empty, deletes the override. The
 * summary is refreshed in both cases.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class RssHtmlSaveListener(val fragment: PreferencesFragment, val text: FLEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val uri = text.text.toString().trim { it <= ' ' }.replace(" ", "")
        // An empty entry means no override, so the summary falls back to the config URL or the
        // localhost placeholder; a non-empty entry is also written back into the field in its
        // cleaned form.
        if (uri.isEmpty()) {
            fragment.prefs.edit().remove("override_rss_html").apply()
        } else {
            text.setText(uri)
            fragment.prefs.edit().putString("override_rss_html", uri).apply()
        }
        fragment.updatePreferenceSummary("override_rss_html")
    }
}
