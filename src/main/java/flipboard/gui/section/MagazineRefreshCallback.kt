/*
 * Handles the server reply after a magazine change. On success it refreshes the user's magazines,
 * then reloads the section if the magazine is still visible or otherwise closes the activity if it
 * is resumed. On error it shows a retry toast, but only while the activity is resumed.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ProgressToast
import flipboard.model.Magazine
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater

class MagazineRefreshCallback(val activity: FlipboardActivity, val section: Section, val magazine: Magazine) : Flap.Callback<Map<*, *>> {

    override fun onSuccess(result: Map<*, *>) {
        FlipboardManager.instance.user.refreshMagazines()
        if (magazine.isMagazineVisible) {
            SectionUpdater.refreshSection(section, false)
        } else if (activity.isResumed) {
            FlipboardManager.instance.runOnMain { activity.finish() }
        }
    }

    override fun onError(message: String) {
        if (activity.isResumed) {
            ProgressToast.showFailureToast(activity, activity.getString(R.string.please_try_again_later))
        }
    }
}
