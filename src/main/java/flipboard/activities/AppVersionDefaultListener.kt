package flipboard.activities

import android.content.DialogInterface

internal class AppVersionDefaultListener(val fragment: PreferencesFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Goes back to the version the app was built with.
        fragment.setAppVersionValue(PreferencesFragment.appVersion)
    }
}
