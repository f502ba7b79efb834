/*
 * Handles the neutral button of the ad override dialog. It deletes the stored "ad_override" value
 * and refreshes the summary, which then reads "Not overridden".
 */
package flipboard.activities

import android.content.DialogInterface

internal class AdOverrideResetListener(val fragment: PreferencesFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.prefs.edit().remove("ad_override").apply()
        fragment.updatePreferenceSummary("ad_override")
    }
}
