/*
 * Shows a sheet telling the user their favorites limit is reached, with the given limit formatted
 * into the message. Its primary action opens the favorites reorder dialog.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.EduSheet
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent

object FavoritesFullAlert {

fun show(activity: FlipboardActivity, numFavoritesLimit: String) {
    val title = activity.getString(R.string.favorites_full_alert_title)
    val message = Format.format(activity.getString(R.string.favorites_full_alert_message_format), numFavoritesLimit)
    val eduSheet = EduSheet.create(activity, title, message)
    eduSheet.setPrimaryAction(R.string.favorites_full_edit_home_button_title) {
        // The dialog is opened with favorites_full as its method, so its dismiss usage event
        // records that it came from this alert.
        val favoritesReorderDialog = FavoritesReorderDialog(activity, UsageEvent.MethodEventData.favorites_full)
        favoritesReorderDialog.show()
    }
    eduSheet.setSecondaryAction(R.string.not_now_button)
    eduSheet.show()
}
}
