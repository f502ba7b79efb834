package flipboard.activities

import android.content.DialogInterface

internal class DfpUnitIdDismissListener(val fragment: PreferencesFragment) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // Back to the unit id list, which now includes any id just added.
        fragment.showDfpAdUnitDialog()
    }
}
