package flipboard.service

import net.hockeyapp.android.CrashManagerListener

/**
 * Crash reports saved for the crash reporter carry the user id and the device data.
 */
open class HockeyCrashListener : CrashManagerListener() {
    override fun getUserID(): String? = FlipboardManager.instance.user.uid

    override fun includeDeviceData(): Boolean = true
}
