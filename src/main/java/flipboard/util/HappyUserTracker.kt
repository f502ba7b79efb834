/*
 * Decides whether the user counts as happy from three signals kept in the default preferences: the
 * time of the last crash, the detail views since that crash, and launch timestamps inside a
 * rolling window of days. recordCrash stamps the crash time and clears the detail-view count,
 * incrementDetailViews and recordAppLaunch feed the other counters, and isHappyUser checks them
 * all against config thresholds. A separate in-memory flag is set by setPending and
 * read-and-cleared by consumePending, both under the object's lock, so several sets before one
 * consume are reported once.
 */
package flipboard.util

import android.annotation.SuppressLint
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager

object HappyUserTracker {

    @SuppressLint("CommitPrefEdits")
    @JvmStatic
    fun recordCrash() {
        FlipboardManager.instance
        FlipboardManager.defaultPreferences.edit()
                .putLong(PREF_KEY_LAST_CRASH, System.currentTimeMillis())
                .remove(PREF_KEY_DETAIL_VIEWS_SINCE_LAST_CRASH)
                .commit()
    }

    @JvmStatic
    fun incrementDetailViews() {
        FlipboardManager.instance
        val editor = FlipboardManager.defaultPreferences.edit()
        FlipboardManager.instance
        // Read-modify-write on the stored count; a missing key reads as 0, so the first call after
        // a crash stores 1.
        editor.putInt(PREF_KEY_DETAIL_VIEWS_SINCE_LAST_CRASH, FlipboardManager.defaultPreferences
                        .getInt(PREF_KEY_DETAIL_VIEWS_SINCE_LAST_CRASH, 0) + 1)
                .apply()
    }

    @JvmStatic
    fun recordAppLaunch() {
        FlipboardManager.instance
        val launchTimestamps = FlipboardManager.defaultPreferences.getStringSet(PREF_KEY_APP_LAUNCHES, mutableSetOf())
        val config = ConfigStore.getConfig()

        // Remove any launch timestamps older than our active user minimum period
        val usesToKeep = launchTimestamps.map { it.toLong() }.filter {
            // A launch is kept only if it is younger than the configured number of days; with a
            // period of 7, the cutoff is 604,800,000 ms, so a launch 8 days old is dropped.
            System.currentTimeMillis() - it < config.ActiveUserMinimumAppUsesPeriod * 86400000L
        }.map { it.toString() }.toMutableSet()
        // The current launch is added after filtering, so the stored set never ends up empty.
        usesToKeep.add(System.currentTimeMillis().toString())

        FlipboardManager.instance
        FlipboardManager.defaultPreferences.edit()
                .putStringSet(PREF_KEY_APP_LAUNCHES, usesToKeep)
                .apply()
    }

    @JvmStatic
    fun isHappyUser(): Boolean {
        FlipboardManager.instance
        val preferences = FlipboardManager.defaultPreferences
        val config = ConfigStore.getConfig()
        var lastCrash = preferences.getLong(PREF_KEY_LAST_CRASH, 0)
        // With no crash ever recorded, now is stored as the last crash, so the days-since-crash
        // check starts counting from the first happiness check.
        if (lastCrash == 0L) {
            lastCrash = System.currentTimeMillis()

            FlipboardManager.instance
            FlipboardManager.defaultPreferences.edit()
                    .putLong(PREF_KEY_LAST_CRASH, lastCrash)
                    .apply()
        }
        // For example, with a 3-day minimum, a crash 2 days ago (172,800,000 ms) fails the
        // 259,200,000 ms threshold.
        if (System.currentTimeMillis() - lastCrash < config.HappyUserMinimumDaysSinceLastCrash * 86400000L) {
            return false
        }
        if (preferences.getInt(PREF_KEY_DETAIL_VIEWS_SINCE_LAST_CRASH, 0) < config.HappyUserMinimumDetailViewsSinceLastCrash) {
            return false
        }
        // When the config flag is set, the user qualifies only if shouldShowComposeClearWarning
        // returns true.
        if (config.HappyUserHasOwnLocale && !ShareHelper.shouldShowComposeClearWarning()) {
            return false
        }
        FlipboardManager.instance
        val appLaunches = FlipboardManager.defaultPreferences.getStringSet(PREF_KEY_APP_LAUNCHES, emptySet())
        // Counts the stored set as is; old timestamps are pruned only by recordAppLaunch, so they
        // still count here until the next launch is recorded.
        return appLaunches.size >= config.ActiveUserMinimumAppUsesLastPeriod
    }

    /**
     * Held only in memory, so it does not survive a process restart.
     */
    private var pendingPrompt = false

    @JvmStatic
    @Synchronized
    fun setPending() {
        pendingPrompt = true
    }

    @JvmStatic
    @Synchronized
    fun consumePending(): Boolean {
        val prompt = pendingPrompt
        pendingPrompt = false
        return prompt
    }

    private val PREF_KEY_LAST_CRASH = "happy_user_key_last_crash"
    private val PREF_KEY_DETAIL_VIEWS_SINCE_LAST_CRASH = "happy_user_key_detail_views_since_last_crash"
    private val PREF_KEY_APP_LAUNCHES = "active_user_key_app_launches"

}
