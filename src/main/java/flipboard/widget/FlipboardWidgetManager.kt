/*
 * Keeps one SectionWidgetUpdater per section shown by the medium and small home-screen widgets,
 * maps widget ids to section ids in the "widget_state" preferences, and drives refreshes with a
 * repeating inexact alarm. The constructor publishes itself as the static instance and registers
 * an observer that rebuilds the list around cover stories when sections reset. The observing flag
 * is true while the observer still needs adding: addSectionsObserver registers only then, and
 * onWidgetsRemoved sets it back once the last widget goes. AlarmReceiver either refreshes now or
 * reschedules for the time left in the interval.
 */
package flipboard.widget

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import flipboard.service.SectionUpdater
import flipboard.toolbox.Observer
import flipboard.util.Log

class FlipboardWidgetManager(private val appContext: Context) {
    private val log = Log.getLog(Log.defaultEnabled, "widget")
    private val widgets = mutableListOf<SectionWidgetUpdater>()

    fun getOrCreateWidget(context: Context, appWidgetId: Int): SectionWidgetUpdater {
        // A widget id with no stored mapping falls back to the cover stories section id.
        val sectionId = getWidgetSectionId(context, appWidgetId)
        val user = FlipboardManager.instance.user
        // Widgets showing the same section share a single updater.
        val widget = widgets.firstOrNull { it.section.tocSection.remoteid == sectionId }
        return widget ?: run {
            // A stored section id the user no longer has falls back to cover stories.
            val section = user.getSection(sectionId) ?: user.coverStories
            // Re-registers the observer if it was dropped when the last widget went away.
            addSectionsObserver()
            SectionWidgetUpdater(context, section).also { widgets.add(it) }
        }
    }

    private val sectionsObserver = object : Observer<FlipboardManager, FlipboardManager.SectionsAndAccountMessage, Any?> {
        override fun onEvent(sender: FlipboardManager, message: FlipboardManager.SectionsAndAccountMessage, data: Any?) {
            if (message == FlipboardManager.SectionsAndAccountMessage.RESET_SECTIONS) {
                resetSections(this@FlipboardWidgetManager)
                log.info("switch user / reset section")
            }
        }
    }

    private var observing = false
    fun onWidgetsRemoved(context: Context, removedWidgetIds: IntArray) {
        // The removed ids are subtracted because the widget manager may still report them; what
        // remains is the set of sections still on screen.
        val sectionIds = (getAppWidgetIds2().toList() - removedWidgetIds.toSet()).map {
            getWidgetSectionId(context, it)
        }

        // The list iterator's remove lets updaters be dropped while iterating, after they
        // unsubscribe.
        widgets.listIterator().run {
            while (hasNext()) {
                val it = next()
                if (!sectionIds.contains(it.section.tocSection.remoteid)) {
                    it.unsubscribeAll()
                    remove()
                }
            }
        }

        if (widgets.isEmpty()) {
            log.info("removeSectionsObserver")
            FlipboardManager.instance.removeObserver(sectionsObserver)
            // Marks the observer as needing to be added again by the next getOrCreateWidget.
            observing = true
        }
    }

    fun getAppWidgetIds2(): IntArray {
        return AppWidgetManager.getInstance(appContext).getAppWidgetIds(ComponentName(appContext, FlipboardWidgetMedium::class.java.name)) +
                AppWidgetManager.getInstance(appContext).getAppWidgetIds(ComponentName(appContext, FlipboardWidgetSmall::class.java.name))
    }

    /**
     * Reads -1 when unset; scheduleAlarm and AlarmReceiver treat any value of zero or less as
     * refreshes being turned off.
     */
    val updateInterval: Long get() = getWidgetPrefs(appContext).getInt("widget_updates", -1).toLong()

    init {
        // Set before addSectionsObserver so the constructor's call actually registers.
        observing = true

        // From here on, AlarmReceiver and getInstanceOrThrow can reach this manager.
        instance = this
        addSectionsObserver()
    }

    private fun addSectionsObserver() {
        if (observing) {
            log.info("addSectionsObserver")
            FlipboardManager.instance.addObserver(sectionsObserver)
            observing = false
        }
    }

    fun scheduleAlarm(initialDelay: Long) {
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(appContext, AlarmReceiver::class.java)
        intent.action = "widget_alarm_update"
        // The fixed request code and intent give back the same PendingIntent each time, so cancel
        // clears any earlier alarm before it is armed again.
        val pending = PendingIntent.getBroadcast(appContext, 8276, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val interval = updateInterval // in ms
        alarmManager.cancel(pending)
        // With an interval of zero or less, the alarm stays cancelled.
        if (interval > 0) {
            // The first firing comes after initialDelay on the elapsed-time clock, then roughly
            // every interval.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + initialDelay, interval, pending)
        }
    }

    class AlarmReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Initialization runs before instance is read, because reading the lateinit instance
            // throws if it was never set.
            CoreInitializer.initialize(context)
            val widgetManager = FlipboardWidgetManager.instance
            val action = intent.action
            val getInterval = widgetManager.updateInterval
            var interval = getInterval
            // update interval has expired or we have booted
            if (widgetManager.getAppWidgetIds2().isNotEmpty() && interval > 0) {
                // Only the alarm's own action forces a refresh; boot and unlock must first pass
                // the elapsed-time check.
                var updateFor = !action.isNullOrBlank() && action == widget_alarm_update

                // After a boot or unlock, only update once the interval has passed since the last update
                if (!updateFor) {
                    if (action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_USER_PRESENT) {
                        val currentTimeMillis = System.currentTimeMillis()
                        val pref = getWidgetPrefs(context)
                        // With no stored time, now is the default, so delta is 0 and the alarm is
                        // only rescheduled. If the interval is 3,600,000 and 1,000,000 ms have
                        // passed, the next alarm is set 2,600,000 ms out.
                        val lastUpdate = pref.getLong(pref_key_last_widget_alarm_update, currentTimeMillis)
                        val delta = currentTimeMillis - lastUpdate
                        if (delta >= interval) {
                            updateFor = true
                        } else {
                            // The shortened value is used only for rescheduling; updateFor stays
                            // false, so no refresh happens on this call.
                            interval -= delta
                            widgetManager.scheduleAlarm(interval)
                        }
                    }
                }

                if (updateFor) {
                    // The time is stamped before refreshing, so later boot or unlock checks
                    // measure from this attempt.
                    getWidgetPrefs(context).edit().putLong(pref_key_last_widget_alarm_update, System.currentTimeMillis()).apply()
                    val user = FlipboardManager.instance.user
                    // Sections are refreshed and the alarm re-armed only when refreshIfStale
                    // returns true.
                    if (user.refreshIfStale(interval)) {
                        for (widget in FlipboardWidgetManager.instance.widgets) {
                            SectionUpdater.refreshSection(widget.section, true, fromWidget = true)
                        }
                        // Re-arms the alarm so the next firing comes a full interval after this
                        // refresh.
                        widgetManager.scheduleAlarm(interval)
                    }
                }
            }
        }
    }

    companion object {
        const val pref_key_last_widget_alarm_update = "pref_key_last_widget_alarm_update"
        const val widget_alarm_update = "widget_alarm_update"

        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        lateinit var instance: FlipboardWidgetManager

        /** The manager made at start-up; throws before it exists. */
        @JvmStatic
        fun getInstanceOrThrow(): FlipboardWidgetManager = instance

        @JvmStatic
        fun getWidgetSectionId(context: Context, appWidgetId: Int): String {
            // Stored under the key "<widgetId>Section", with the cover stories id as the default.
            return getWidgetPrefs(context).getString("${appWidgetId}Section", FlipboardManager.instance.user.coverStories.tocSection.remoteid)!!
        }

        @JvmStatic
        fun resetSections(fwm: FlipboardWidgetManager) {
            // A reset replaces every updater with one on cover stories and remaps each existing
            // widget id to that section.
            fwm.widgets.forEach { it.unsubscribeAll() }
            fwm.widgets.clear()
            val widgetIds = fwm.getAppWidgetIds2()
            if (widgetIds.isNotEmpty()) {
                val coverSection = FlipboardManager.instance.user.coverStories
                fwm.widgets += SectionWidgetUpdater(fwm.appContext, coverSection)
                for (widgetId in widgetIds) {
                    getWidgetPrefs(fwm.appContext).edit().putString("${widgetId}Section", FlipboardManager.instance.user.coverStories.tocSection.remoteid).apply()
                }
            }
        }

        @JvmStatic
        fun getWidgetPrefs(context: Context): SharedPreferences = context.getSharedPreferences("widget_state", 0)
    }
}
