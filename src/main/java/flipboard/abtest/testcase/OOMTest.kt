package flipboard.abtest.testcase

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The out-of-memory test: devices in a group get the flipping bitmaps unloaded between flips.
 * Membership comes from the remote config key "oom_test".
 */
object OOMTest {
    private const val KEY = "oom_test"

    class Group(val unloadFlippingBitmaps: Boolean)

    /** The device's group, or null when it is not part of the test. */
    @JvmStatic
    fun currentGroup(): Group? {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        if (remoteConfig.getString(KEY).isNullOrBlank()) {
            return null
        }
        return Group(remoteConfig.getBoolean(KEY))
    }
}
