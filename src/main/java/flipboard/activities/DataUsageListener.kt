/*
 * Stores the mobile data choice clicked in the data usage dialog on the network manager, then
 * refreshes the reduce data preference summary and closes the dialog; row 3, or any other index,
 * gives disabled.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.service.FlipboardManager

internal class DataUsageListener(val fragment: PreferencesFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Rows follow pref_data_usage: enabled, video on demand only, on demand, disabled.
        val setting = when (which) {
            0 -> "enabled"
            1 -> "ondemand_video_only"
            2 -> "ondemand"
            else -> "disabled"
        }
        FlipboardManager.instance.networkManager.mobileDataSetting = setting
        fragment.updatePreferenceSummary("pref_reduce_data")
        dialog.dismiss()
    }
}
