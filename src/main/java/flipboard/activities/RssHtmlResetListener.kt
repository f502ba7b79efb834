/*
 * Handles the neutral button of the RSS template dialog. It fills the field with the config's
 * template URL, deletes the override and refreshes the summary, which falls back to that config
 * URL.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText
import flipboard.service.ServiceConfig

internal class RssHtmlResetListener(val fragment: PreferencesFragment, val text: FLEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        text.setText(ServiceConfig.shared().FeedTemplateHTMLURLString)
        fragment.prefs.edit().remove("override_rss_html").apply()
        fragment.updatePreferenceSummary("override_rss_html")
    }
}
