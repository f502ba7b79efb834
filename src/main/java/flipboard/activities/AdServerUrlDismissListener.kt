package flipboard.activities

import android.content.DialogInterface

internal class AdServerUrlDismissListener(val fragment: PreferencesFragment) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // Back to the ad server list, which now includes any URL just added.
        fragment.showAdServerDialog()
    }
}
