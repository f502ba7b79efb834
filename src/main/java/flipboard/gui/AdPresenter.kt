package flipboard.gui

import flipboard.activities.DetailActivity
import flipboard.service.FLAdManager

/**
 * Puts an ad that became ready into the detail screen: on the main thread, the screen tries to
 * insert the ad page for its current page, which is where the ad manager now has this ad.
 */
object AdPresenter {
    @JvmStatic
    fun show(activity: DetailActivity, holder: FLAdManager.AdHolder) {
        activity.runOnUiThread {
            if (!activity.isFinishing && activity.flipper != null) {
                activity.tryInsertAdPage()
            }
        }
    }
}
