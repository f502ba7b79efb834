package flipboard.util

import flipboard.service.FlipboardManager

/** How many app launches are on record: the launches [HappyUserTracker.recordAppLaunch] keeps. */
object LaunchCounter {

    @JvmStatic
    fun getCount(): Int =
            FlipboardManager.defaultPreferences.getStringSet("active_user_key_app_launches", emptySet()).orEmpty().size
}
