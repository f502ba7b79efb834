/*
 * Supplies the app-specific values that the base usage manager attaches to usage events, such as
 * product type, user and device ids, network, version, experiments and campaign. Construction
 * stores the object as the shared instance, records a launch at once and schedules a timer that
 * records another launch shortly after each midnight. Every launch bumps two persisted counters
 * and rebuilds the session id from the date and the total count. Connectivity changes call
 * networkBecameAvailable, uploads move the network manager's in-progress counter up and down, and
 * serialization goes through the JSON wrapper. The companion's logEvent, handed to the base class
 * as a callback, copies an event to Firebase Analytics.
 */
package flipboard.usage

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import flipboard.abtest.ExperimentManager
import flipboard.app.LocaleUtils
import flipboard.json.JsonSerializationWrapper
import flipboard.json.toList
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class FlipboardUsageManager(appContext: Context, httpClient: OkHttpClient) : UsageManager(appContext, httpClient, Companion::logEvent) {

    /**
     * Lazy, so isInBriefing is read only once, at first access, and the version name and code
     * chosen then stay fixed for this object's lifetime.
     */
    private val appVersion: String by lazy {
        val versionName = if (FlipboardManager.instance.isInBriefing) "3.0.7" else "4.2.0"
        UsageManager.constructAppVersionString(versionName, if (FlipboardManager.instance.isInBriefing) 3037 else 4469, false, false)
    }

    /**
     * Session id made of the two-digit year, the day of the year and the total launch count modulo 100.
     */
    override var sessionId: String? = null
        /**
         * Only recordLaunch changes it, and init calls recordLaunch, so it is set by the time
         * construction ends.
         */
        private set

    init {
        // Assigned first so the companion's lateinit property is set; reading it before any
        // instance is built throws UninitializedPropertyAccessException.
        instance = this
        val calendar = Calendar.getInstance()
        // Seconds are ignored, so at 22:30:45 the delay is 1h30m and the first run lands at
        // 00:00:45. After that it repeats every 24 hours.
        val millisUntilMidnight = DateUtils.DAY_IN_MILLIS - (calendar.get(Calendar.HOUR_OF_DAY) * DateUtils.HOUR_IN_MILLIS + calendar.get(Calendar.MINUTE) * DateUtils.MINUTE_IN_MILLIS)
        Timer("usage").schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer's own background thread, not on the main thread.
                recordLaunch()
            }
        }, millisUntilMidnight, DateUtils.DAY_IN_MILLIS)
        // Sets the counters and sessionId now instead of waiting for the first timer run.
        recordLaunch()
        // map {} drops the emitted value, so every connectivity change, whichever way it goes,
        // calls networkBecameAvailable.
        FlipboardManager.instance.networkManager.connectivityChanges.asObservable().map { }.subscribe { networkBecameAvailable() }
    }

    fun recordLaunch() {
        val sharedPreferences = FlipboardManager.instance.defaultPreferences
        // Both counters start from 0 when missing, so the first launch stores 1.
        val launchCount = sharedPreferences.getInt("launchCount", 0) + 1
        val versionLaunchCount = sharedPreferences.getInt("currentVersionLaunchCount", 0) + 1

        sharedPreferences.edit()
                .putInt("launchCount", launchCount)
                .putInt("currentVersionLaunchCount", versionLaunchCount)
                .apply()

        val calendar = Calendar.getInstance()
        // A two-digit year of 7, day 5 of the year and launchCount 205 give "07-005-05".
        sessionId = Format.format("%02d-%03d-%02d", calendar.get(Calendar.YEAR) % 100, calendar.get(Calendar.DAY_OF_YEAR), launchCount % 100)
    }

    override fun startingUpload() {
        FlipboardManager.instance.networkManager.uploadsInProgress.incrementAndGet()
    }

    override fun finishedUpload() {
        FlipboardManager.instance.networkManager.uploadsInProgress.decrementAndGet()
    }

    override fun serialize(usageEvent: Any) = JsonSerializationWrapper.toJson(usageEvent)

    override fun serialize(usageEvent: Any, outputStream: OutputStream) = JsonSerializationWrapper.writeJson(usageEvent, outputStream)

    override fun readValues(inputStream: InputStream) = JsonSerializationWrapper.readValues(inputStream, UsageEvent::class.java).toList()

    override val productType: UsageEvent.ProductType
        get() = if (FlipboardManager.instance.isInBriefing) {
            UsageEvent.ProductType.briefing_plus
        } else {
            UsageEvent.ProductType.android
        }

    override val udid: String?
        get() = FlipboardManager.instance.udid

    override val userId: Long
        get() = FlipboardManager.instance.user.uid?.toLong() ?: 0L

    override val appMode: String?
        get() = FlipboardManager.instance.flap.clientId

    override val activatedVersion: String?
        get() = FlipboardManager.instance.installedVersion

    override val runningExperiments: String?
        get() = ExperimentManager.runningExperiments

    override val fromBriefing: Boolean?
        get() = if (FlipboardManager.instance.defaultPreferences.getBoolean("from_briefing", false)) true else null

    override val referringCampaign: String?
        get() = FlipboardManager.instance.defaultPreferences.getString("campaign", null)

    override val isChina: Boolean
        get() = false

    override val contentGuideEdition: String?
        get() = FlipboardManager.instance.currentEdition?.locale ?: LocaleUtils.getContentGuideLocale()

    override val usageUrl: String
        get() = ConfigStore.getConfig().UsageV2Host

    override val networkOperatorName: String?
        get() = (FlipboardManager.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName

    override val network: String?
        get() = FlipboardManager.instance.networkManager.currentNetworkType()

    override val version: String
        get() = appVersion

    companion object {
        lateinit var instance: FlipboardUsageManager
            private set

        fun logEvent(event: UsageEvent) {
            val analytics = FlipboardManager.instance.firebaseAnalytics
            // Category "general" and action "create" give the name "general_create".
            val eventName = "${event.event_category}_${event.event_action}"
            val data = Bundle()
            for ((key, value) in event.event_data) {
                // The Int, Float, Double, Long and String values keep their types in the Bundle;
                // any other value, such as a Boolean, is stored as its toString text.
                when (value) {
                    is Int -> data.putInt(key, value)
                    is Float -> data.putFloat(key, value)
                    is Double -> data.putDouble(key, value)
                    is Long -> data.putLong(key, value)
                    is String -> data.putString(key, value)
                    else -> data.putString(key, value.toString())
                }
            }

            analytics.logEvent(eventName, data)
        }
    }
}
