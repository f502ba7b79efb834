package flipboard.stats

import android.app.Activity
import flipboard.service.FlipboardManager

/** Screen statistics for the analytics service. */
object StatsUtil {

    /** Reports that the activity now shows the named screen. */
    @JvmStatic
    fun trackScreen(activity: Activity, screenName: String) {
        FlipboardManager.instance.firebaseAnalytics.setCurrentScreen(activity, screenName, null)
    }
}
