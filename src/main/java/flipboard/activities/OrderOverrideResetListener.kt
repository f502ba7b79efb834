/*
 * Handles the neutral button of the order override dialog. It deletes "order_override" and
 * refreshes the summary, which then reads "Not overridden".
 */
package flipboard.activities

import android.content.DialogInterface

internal class OrderOverrideResetListener(val fragment: PreferencesFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.prefs.edit().remove("order_override").apply()
        fragment.updatePreferenceSummary("order_override")
    }
}
