package flipboard.gui.section

import android.content.Context
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.ValidItem
import flipboard.service.Section
import flipboard.util.CustomTabsLauncher

/**
 * Opens an item in the app when no browser can show it in a custom tab.
 */
internal class ShareCallback(private val item: ValidItem, private val section: Section, private val index: Int,
                             private val activity: FlipboardActivity, private val closeActivity: Boolean,
                             private val startInfoView: View?, private val navFrom: String) : CustomTabsLauncher.Fallback {
    override fun openUri(context: Context, uri: Uri) {
        ItemClickHandler.launchItem(item, section, index, activity, closeActivity, startInfoView, navFrom)
    }
}
