/*
 * Handles the positive button of the ad override dialog. It stores the typed text under
 * "ad_override" exactly as entered, with no trimming, and then refreshes the summary to show it.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class AdOverrideSaveListener(val fragment: PreferencesFragment, val text: FLEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.prefs.edit().putString("ad_override", text.text.toString()).apply()
        fragment.updatePreferenceSummary("ad_override")
    }
}
