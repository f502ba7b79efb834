/*
 * Runs one-time, process-wide startup from a content provider's onCreate. The provider serves no
 * data, and every query, insert, update and delete returns null or 0. initialize builds the
 * FlipboardManager, restores and updates version, launch and device-id state in shared
 * preferences, and wires Rx streams and broadcast receivers into that manager. It also installs
 * error handlers, experiments, usage tracking and widgets. A companion flag makes later calls
 * no-ops once a run has completed. Any failure is rethrown as a RuntimeException that says whether
 * the call came from a thread other than the main one.
 */
package flipboard.app

import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.crashlytics.android.Crashlytics
import com.flipboard.json.JsonConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.abtest.ExperimentManager
import flipboard.abtest.ExperimentRemoteConfig
import flipboard.abtest.testcase.OOMTest
import flipboard.activities.PreferencesFragment
import flipboard.app.flipping.TextureCache
import flipboard.build.BuildConfig
import flipboard.fcm.FcmRegistrar
import flipboard.json.JsonUtil
import flipboard.json.TypeDescriptor
import flipboard.model.TocSection
import flipboard.model.UserState
import flipboard.service.AppContextHolder
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.BuildInfo
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.toolbox.Utils
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.ErrorReporter
import flipboard.util.IntArrays
import flipboard.util.Log
import flipboard.util.SecondaryArrays
import flipboard.widget.FlipboardWidgetManager
import rx.Observable
import rx.functions.Action1
import rx.functions.Func0
import java.util.UUID
import java.util.concurrent.TimeUnit

class CoreInitializer : ContentProvider() {

    override fun onCreate(): Boolean {
        // Runs initialize when the system creates this provider. Returning true reports that the
        // provider loaded.
        initialize(context!!)
        return true
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        private var created = false
        /**
         * Set only after every step up to widget setup has succeeded. A throwing run leaves it
         * false, so the next call starts over from the beginning.
         */
        private var initialized = false

        @JvmStatic
        fun initialize(context: Context) {
            if (!initialized) {
                try {
                    val appContext = context.applicationContext
                    // Firebase is initialized first so the FirebaseRemoteConfig.getInstance() call
                    // on the next line has a default app to use.
                    FirebaseApp.initializeApp(appContext)
                    FirebaseRemoteConfig.getInstance().b()
                    Log.initialize(appContext)
                    // These types are registered before any JSON parsing, including the
                    // experiments map read later in this method.
                    JsonUtil.registerTypes(TocSection::class.java, UserState.Data::class.java, UserState.MutedAuthor::class.java)
                    // Handler() with no arguments binds to the calling thread's Looper. On a
                    // thread without one this throws, and the catch block below reports it as a
                    // wrong-thread call.
                    val fm = FlipboardManager(appContext, Handler(), Thread.currentThread())
                    BuildInfo.events().subscribe { fm.onAppStateChanged(it) }
                    Log.loadSettings()
                    val preferences = AppContextHolder.getPreferences()
                    if (!preferences.contains("installed_version") && "store" != "internal" && "store" != "store") {
                        preferences.edit()
                                .putString("installed_version", Format.format(fm.bundleNameFormat, "store"))
                                .apply()
                        fm.installedVersion = null
                    }
                    // Overwritten with 0 on every initialization.
                    AppContextHolder.getPreferences().edit().putInt("analytics_tracker", 0).apply()

                    fm.apply {
                        applyFontScale(AppContextHolder.getPreferences())
                        if (tracingRequested) {
                            // Tracing starts 10 seconds after startup rather than immediately.
                            postDelayed(10000L, Runnable { startTracing() })
                        }
                        if ("store" == "play-beta") {
                            AppContextHolder.getPreferences().edit().putBoolean("was_ever_external_beta", true).apply()
                        }
                        if (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                            Log.main.info("screen size too small")
                            started = false
                        }
                        // The limit is 32 × 1024 × 1024 = 33,554,432 bytes. The log shows whole
                        // megabytes, e.g. a 25,165,824-byte heap logs as 24.
                        if (Runtime.getRuntime().maxMemory() < 32 * 1024 * 1024) {
                            Log.main.info("heap size too small: %d mB", Runtime.getRuntime().maxMemory() / (1024 * 1024))
                            started = false
                        }

                        initializeState()
                        // A stored 0 or a missing key counts as never launched, so the first
                        // launch time is written once and then kept.
                        if (AppContextHolder.getPreferences().getLong("firstLaunchTime", 0L) == 0L) {
                            AppContextHolder.getPreferences().edit().putLong("firstLaunchTime", System.currentTimeMillis()).apply()
                        }

                        val metrics = resources.displayMetrics
                        appMode = metrics.widthPixels
                        fontSizeMode = metrics.heightPixels
                        val currentVersion = FlipboardManager.getVersionName()
                        val lastLaunchVer = AppContextHolder.getPreferences().getString("lastLaunchedVersion", null)
                        // On a version change the launch count restarts at 1. The stored
                        // app_version_value is removed only if the running version parses higher
                        // than it, with PreferencesFragment.appVersion as the fallback when
                        // nothing is stored.
                        if (currentVersion != lastLaunchVer) {
                            FlipboardManager.getDefaultPreferences().edit().putString("lastLaunchedVersion", currentVersion).putInt("currentVersionLaunchCount", 1).apply()
                            val currentVersionLong = FlipboardManager.parseVersion(currentVersion)
                            val lastAppVersionLong = FlipboardManager.parseVersion(
                                    FlipboardManager.getDefaultPreferences().getString("app_version_value", PreferencesFragment.appVersion))
                            if (currentVersionLong > lastAppVersionLong) {
                                FlipboardManager.getDefaultPreferences().edit().remove("app_version_value").apply()
                            }
                        }
                        // Whenever this version-plus-suffix string differs from the one stored,
                        // update_alert_count returns to 0 and the new string is saved.
                        val currentMinorVersion = FlipboardManager.getVersionName() + ".4469"
                        val lastMinorLaunchVer = AppContextHolder.getPreferences().getString("lastLaunchedMinorVersion", null)
                        if (currentMinorVersion != lastMinorLaunchVer) {
                            FlipboardManager.getDefaultPreferences().edit().putInt("update_alert_count", 0).putString("lastLaunchedMinorVersion", currentMinorVersion).apply()
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The call exists only from API 21, hence the version check. If it
                            // throws, the stack trace is printed and startup continues without
                            // setting dirty.
                            try {
                                WebView.enableSlowWholeDocumentDraw()
                                dirty = true
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }

                        JsonConfig.setJsonSerializer(FlipboardManager.JsonSerializerImpl())

                        flipOrientationSet = true
                    }

                    TextureCache.errorHandler = Action1<Throwable> { throwable -> ErrorReporter.report(throwable, "TextureCache") }

                    ExperimentManager.apply {
                        val sharedPrefs = FlipboardManager.getDefaultPreferences()
                        val experimentString = sharedPrefs.getString("experiments_from_server", null)
                        if (experimentString != null) {
                            // The stored value is a JSON object mapping names to sets of strings.
                            // A missing key skips this step. Text that parses to null is reported
                            // instead of thrown, so startup goes on with no update.
                            val experimentsMap = JsonUtil.fromJson(experimentString, object : TypeDescriptor<Map<String, Set<String>>>() {})
                            if (experimentsMap != null) {
                                updateExperiments(experimentsMap)
                            } else {
                                ErrorReporter.report(RuntimeException("Experiments was null, but json was not"), experimentString)
                            }
                        }
                    }

                    // Every connectivity change is forwarded, and onConnected fires only for
                    // events that report a connection.
                    RxUtil.schedule(fm.networkManager.connectivityMonitor.events())
                            .doOnNext { fm.onConnectivityChanged(it) }
                            .filter { connected -> connected }
                            .subscribe { fm.onConnected() }
                    fm.apply {
                        val sp = uidPrefs
                        udid = sp.getString("udid", null)
                        // Falls back to a freshly generated random UUID when none is stored.
                        tuuid = sp.getString("tuuid", UUID.randomUUID().toString())
                        // A stored udid equal to this fixed value is replaced with the SHA-1 of
                        // the device id, saved and logged.
                        if (udid != null && udid == "41e29575c7361b2924f701502ca6d932b45b9e51") {
                            udid = Utils.sha1(DisplayUtil.getDeviceId(applicationContext.applicationContext))
                            sp.edit().putString("udid", udid).apply()
                            Log.main.info("invalid udid detected, resetting to %s", udid)
                            Crashlytics.log("Invalid udid")
                        }
                        if (udid == null) { //* Never been set.
                            udid = Utils.sha1(DisplayUtil.getDeviceId(applicationContext.applicationContext))
                        }
                        Crashlytics.setString("udid", udid)
                        val r = applicationContext.resources
                        DisplayUtil.displayMetrics = r.displayMetrics
                        // Dynamic strings are loaded from the bundled asset and delivered to the
                        // manager's own observer.
                        loadAsset("dynamicStrings.json", this.DynamicStringsObserver())
                    }

                    // The returned subscription is not stored, so trending searches reload every
                    // minute for the life of the process.
                    Observable.interval(1, TimeUnit.MINUTES).subscribe { fm.loadTrendingSearches() }

                    // An empty stream completes at once, so this only moves performBackgroundInit
                    // onto whatever scheduling RxUtil.schedule applies.
                    RxUtil.schedule(Observable.empty<Any>())
                            .doOnCompleted { fm.performBackgroundInit() }
                            .subscribe()

                    val localeReceiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent) {
                            fm.onLocaleChanged()
                        }
                    }
                    val localeFilter = IntentFilter()
                    localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED)
                    // Registered on the application context, so locale changes reach the manager
                    // regardless of which screens are open.
                    fm.applicationContext.registerReceiver(localeReceiver, localeFilter)

                    val screenFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
                    screenFilter.addAction(Intent.ACTION_SCREEN_OFF)
                    screenFilter.addAction(Intent.ACTION_USER_PRESENT)

                    // Set only while the count is 0, to the sum of both array sizes, e.g. 3 + 2 =
                    // 5.
                    if (fm.updateCount == 0) {
                        fm.updateCount = IntArrays.values.size
                        fm.updateCount += SecondaryArrays.values.size
                    }

                    val test = OOMTest.currentGroup()
                    // Only users in an OOMTest group change the texture cache's bitmap setting.
                    if (test != null) {
                        TextureCache.unloadFlippingBitmaps = test.unloadFlippingBitmaps
                    }

                    // Each configs emission is passed to the manager.
                    ConfigStore.getInstance().configs().doOnNext { fm.onConfigsLoaded(it) }.subscribe()

                    val user = fm.user
                    FcmRegistrar.registerWithFlap(user)

                    val httpClient = FlipboardManager.instance.networkManager.httpClient
                    FlipboardUsageManager(appContext, httpClient)
                    // The usage manager is constructed before this supplier is installed, and the
                    // supplier reads FlipboardUsageManager.instance on each call.
                    UsageEvent.getUsageManager = Func0 { FlipboardUsageManager.instance }

                    FlipboardWidgetManager(appContext)

                    initialized = true
                    if (created) {
                        BuildConfig.STETHO
                    }

                    // Runs after the flag is set, so an exception here still leaves initialization
                    // marked complete.
                    ExperimentRemoteConfig.fetchRemoteConfig()

                } catch (throwable: Throwable) {
                    val t = Thread.currentThread()
                    val e: RuntimeException
                    val t2 = Looper.getMainLooper().thread
                    // Compares the calling thread with the main looper's thread to choose the
                    // message. In both cases the original throwable is kept as the cause.
                    if (t2 != t) {
                        e = RuntimeException("Called from wrong thread ($t instead of $t2)", throwable)
                    } else {
                        e = RuntimeException("Something went wrong while initializing", throwable)
                    }

                    throw e
                }

            }
        }
    }
}
