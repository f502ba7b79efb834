package flipboard.activities

import android.content.DialogInterface

internal class ServerUrlDismissListener(val fragment: PreferencesFragment) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // Back to the server list, which now includes any URL just added.
        fragment.showServerBaseUrlDialog()
    }
}
