package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.FLEditText

internal class AppVersionSaveListener(val fragment: PreferencesFragment, val text: FLEditText, val postfix: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Stored as number, "-override" and the kept suffix, e.g. "4.2.1-override-beta", which
        // the dialog splits again the next time it opens.
        val version = text.text.toString().trim { it <= ' ' }.replace(" ", "")
        fragment.setAppVersionValue(version + "-override" + postfix)
    }
}
