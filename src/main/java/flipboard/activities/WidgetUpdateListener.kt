package flipboard.activities

import android.content.DialogInterface
import android.content.SharedPreferences
import flipboard.widget.FlipboardWidgetManager

internal class WidgetUpdateListener(val fragment: PreferencesFragment, val prefs: SharedPreferences, val widgetManager: FlipboardWidgetManager) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Rows follow pref_widget_updates: never, every hour, every 2 hours. The interval is
        // stored in ms, and the alarm is set again so the first update comes one interval later.
        val interval = when (which) {
            0 -> 0
            1 -> 60 * 60 * 1000
            else -> 2 * 60 * 60 * 1000
        }
        prefs.edit().putInt("widget_updates", interval).apply()
        widgetManager.scheduleAlarm(interval.toLong())
        fragment.updatePreferenceSummary("pref_widget_updates")
        dialog.dismiss()
    }
}
