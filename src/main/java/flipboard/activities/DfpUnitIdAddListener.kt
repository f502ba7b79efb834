/*
 * Handles the add button of the custom ad unit id dialog. It puts the typed id, with all spaces
 * removed, into the stored "dfp_ad_unit_id_set" and saves the set's size next to it; a duplicate
 * id changes neither.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class DfpUnitIdAddListener(val fragment: PreferencesFragment, val text: FLEditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val dfpAdUnitIds = fragment.prefs.getStringSet("dfp_ad_unit_id_set", HashSet<String>()) as HashSet<String>
        dfpAdUnitIds.add(text.text.toString().trim { it <= ' ' }.replace(" ", ""))
        fragment.prefs.edit()
                .remove("dfp_ad_unit_id_set")
                .putStringSet("dfp_ad_unit_id_set", dfpAdUnitIds)
                .putInt("dfp_ad_unit_id_set_size", dfpAdUnitIds.size)
                .apply()
    }
}
