/*
 * Keeps process-wide state in one instance that the companion object exposes to the rest of the
 * app: the current User, the network clients, the preferences, cached fonts, remote files and
 * threading helpers. The constructor registers the instance before building its eager fields, and
 * it registers lifecycle callbacks that track live activities, the foreground activity and a busy
 * flag. User changes all go through switchUser, which stores the uid, informs FcmRegistrar,
 * notifies observers with RESET_SECTIONS and publishes the user on the event bus. The user getter
 * throws until initializeState or switchUser has set a user, and every companion accessor throws
 * until the constructor has run.
 */
package flipboard.service

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.activities.FlipboardActivity
import flipboard.build.BuildConfig
import flipboard.fcm.FcmRegistrar
import flipboard.gui.ProgressToast
import flipboard.io.NetworkManager
import flipboard.json.JsonSerializationWrapper
import flipboard.json.JsonUtil
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.ConfigEdition
import flipboard.model.ConfigFirstLaunch
import flipboard.model.ConfigService
import flipboard.model.ConfigSetting
import flipboard.model.FeedItem
import flipboard.model.FirstRunSection
import flipboard.model.SectionPageTemplate
import flipboard.model.UserInfo
import flipboard.service.audio.FLAudioManager
import flipboard.toolbox.BuildInfo
import flipboard.toolbox.EventBus
import flipboard.toolbox.Notifier
import flipboard.toolbox.Observer
import flipboard.util.Log
import flipboard.util.ShareHelper
import rx.Observable
import rx.Scheduler
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Holds the app's singletons and process-wide state: the current [User], the network clients,
 * the preferences, remote config files, fonts and the main-thread handler. CoreInitializer builds
 * the one instance at process start.
 */
class FlipboardManager(context: Context, private val handler: Handler, private val mainThread: Thread) :
        Notifier<FlipboardManager, FlipboardManager.SectionsAndAccountMessage, Any?>() {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block runs
     * before flap and the other eager fields below are built; getInstance called from their
     * constructors would throw if it ran later.
     */
    init {
        // Set first: the members built below (Flap, the clients) look the manager up.
        instanceHolder = this
    }

    /**
     * Falls back to the passed context when there is no application context, so appContext itself
     * is never null.
     */
    @JvmField
    val appContext: Context = context.applicationContext ?: context
    /**
     * applicationContext and context are read-only aliases; every preference, resource and asset
     * getter below reads through appContext.
     */
    val applicationContext: Context
        get() = appContext
    val context: Context
        get() = appContext

    /**
     * One log for the whole manager; database, network and sync failures below are reported
     * through it and not rethrown.
     */
    @JvmField
    val log: Log = Log.getLog("flipboard")

    // Preferences: "flipboard_settings" holds the settings, "uid-prefs" the device and user ids.
    val defaultPreferences: SharedPreferences
        @JvmName("defaultPreferencesProperty") get() = settingsPreferences
    val sharedPreferences: SharedPreferences
        @JvmName("sharedPreferencesProperty") get() = settingsPreferences
    val preferences: SharedPreferences
        get() = settingsPreferences
    val pref: SharedPreferences
        get() = settingsPreferences
    /**
     * Built once at construction, unlike settingsPreferences, which is asked for again on every
     * access.
     */
    val uidPrefs: SharedPreferences = appContext.getSharedPreferences("uid-prefs", Context.MODE_PRIVATE)

    @JvmName("getDefaultPreferencesInstance")
    fun getDefaultPreferences(): SharedPreferences = settingsPreferences

    fun getSharedPrefs(): SharedPreferences = settingsPreferences

    /**
     * The platform keeps one SharedPreferences object per name in a process, so each access
     * returns the same object rather than a new one.
     */
    private val settingsPreferences: SharedPreferences
        get() = appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    val resources: Resources
        /**
         * Renamed so it does not clash on the JVM with the explicit getResources() function.
         */
        @JvmName("resourcesProperty") get() = appContext.resources
    val res: Resources
        get() = appContext.resources
    val assets: AssetManager
        get() = appContext.assets

    fun getResources(): Resources = appContext.resources

    fun getAppResources(): Resources = appContext.resources

    /**
     * Nullable because ContextCompat.getDrawable can return null for the given id.
     */
    fun getDrawable(resId: Int): Drawable? = ContextCompat.getDrawable(appContext, resId)

    // Device and ids

    @JvmField
    var udid: String? = null
    @JvmField
    var tuuid: String? = null
    @JvmField
    var appMode: Int = 0
    @JvmField
    var fontSizeMode: Int = 0
    var updateCount: Int = 0
    var installedVersion: String? = null
    /**
     * Built once at construction from the version name; formatting it with a name N gives N
     * followed by a dash and the version name.
     */
    val bundleNameFormat: String = "%s-" + getVersionName()
    var tracingRequested: Boolean = false
    /**
     * Starts as true when the manager is built.
     */
    var started: Boolean = true
    var dirty: Boolean = false
    var flipOrientationSet: Boolean = false
    @JvmField
    var hasUpdate: Boolean = false
    @JvmField
    var lastNavTarget: String? = null
    @JvmField
    var savedState: Bundle? = null
    var pendingRestart: Boolean = false
    val eventLog: StringBuilder = StringBuilder()
    @JvmField
    val crashInfo: CrashInfo = CrashInfo()
    /**
     * Written only through setNavSource, which stores whatever source it is given, null included.
     */
    var navSource: String? = null
        private set

    /** Set by dialogs that want taps on the content behind them ignored while they show. */
    var dialogState: Dialog? = null

    /**
     * A smallest screen width of 600dp or more counts as a tablet, whatever the current
     * orientation.
     */
    val isTablet: Boolean
        get() = appContext.resources.configuration.smallestScreenWidthDp >= 600
    val isPhone: Boolean
        @JvmName("isPhoneProperty") get() = !isTablet
    val isInBriefing: Boolean
        @JvmName("isInBriefingProperty") get() = false
    val isFirstLaunch: Boolean
        /**
         * Reads the "first_launch" flag, which defaults to true until clearFirstLaunch writes
         * false.
         */
        @JvmName("isFirstLaunchProperty") get() = Companion.isFirstLaunch()
    val isLandscapeAllowed: Boolean
        get() = isTablet
    val isSystemFontMode: Boolean
        get() = settingsPreferences.getBoolean("use_system_font", false)
    /**
     * Debug builds always allow bug reports; other builds need the "enable_report_bug" setting.
     */
    val isReportBugEnabled: Boolean
        get() = BuildConfig.DEBUG || settingsPreferences.getBoolean("enable_report_bug", false)
    /**
     * Only the language is compared, so every English locale, with any country, counts as
     * supported.
     */
    val isTopicLocaleSupported: Boolean
        get() = Locale.getDefault().language == Locale.ENGLISH.language
    val deviceType: String
        @JvmName("deviceTypeProperty") get() = if (isTablet) "tablet" else "phone"
    /**
     * The diagonal is computed from the pixel size over the per-axis dpi: 1080x1920 pixels at 480
     * dpi on both axes give 2.25 and 4.0 inches, and sqrt(5.0625 + 16) is about 4.59 inches.
     */
    val screenInches: Double
        get() {
            val metrics = appContext.resources.displayMetrics
            val x = metrics.widthPixels / metrics.xdpi.toDouble()
            val y = metrics.heightPixels / metrics.ydpi.toDouble()
            return Math.sqrt(x * x + y * y)
        }
    val appVersion: String
        get() = getVersionName()
    val launchCount: Int
        get() = settingsPreferences.getInt("launchCount", 0)
    val versionName: String
        @JvmName("versionNameProperty") get() = getVersionName()
    val nowUrl: String
        get() = "http://app.example/now"

    fun isPhone(): Boolean = !isTablet

    fun isInBriefing(): Boolean = isInBriefing

    fun isLargeScreen(): Boolean = isTablet

    fun isPartnerEdition(): Boolean = false

    /**
     * Compares identity with the thread given to the constructor, not with the looper of the
     * handler.
     */
    fun isMainThread(): Boolean = Thread.currentThread() === mainThread

    /** True while an activity transition or a blocking dialog is in progress. */
    fun isBusy(): Boolean = busy || dialogState?.isShowing == true

    /** Back presses and taps are ignored while the foreground activity is being finished. */
    fun isSomeFlagSet(): Boolean = foregroundActivity?.get()?.isFinishing == true

    fun isOverflowMenuEnabled(): Boolean = true

    /**
     * True once the user has an account; like every read of user, it throws before a user is set.
     */
    fun canShowLessLikeThis(): Boolean = user.hasNoFlipboardAccount().not()

    fun shouldHideFollowButtons(): Boolean = isInBriefing

    fun shouldHideCustomBoardSummary(): Boolean = !isTopicLocaleSupported

    fun isFirstRun(): Boolean = isFirstLaunch

    fun getDeviceType(): String = deviceType

    fun getScreenInches2(): Double = screenInches

    fun getDeviceModel(): String = FlipboardUtil.modelInfo

    fun getDeviceInfo(): String = FlipboardUtil.deviceInfo

    /**
     * Build.VERSION.RELEASE has a platform type, so the elvis turns a null into an empty string.
     */
    fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""

    fun getScreenDescription(): String {
        val metrics = appContext.resources.displayMetrics
        // Locale.US keeps the decimal point a dot on any device locale; 1080x1920 at 480 dpi with
        // a 4.59 inch diagonal gives "1080x1920 480dpi 4.6in".
        return String.format(Locale.US, "%dx%d %.0fdpi %.1fin", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi.toFloat(), screenInches)
    }

    @JvmName("parseVersionInstance")
    fun parseVersion(version: String?): Long = Companion.parseVersion(version)

    @JvmName("isKnownServiceInstance")
    fun isKnownService(service: String?): Boolean = Companion.isKnownService(service)

    // Threads

    private var busy = false
    /**
     * A cached pool creates threads on demand and reuses idle ones, so background runnables run in
     * parallel and in no set order.
     */
    private val backgroundExecutor = Executors.newCachedThreadPool()
    /**
     * A daemon timer thread does not keep the process alive by itself.
     */
    val timer = Timer("flipboard-timer", true)
    val sharedTimer: Timer
        get() = timer
    private val schedulersByName = ConcurrentHashMap<String, Scheduler>()

    fun post(runnable: Runnable) {
        // Always queues the runnable, even on the main thread, so it runs after the current
        // message is handled.
        handler.post(runnable)
    }

    fun runOnMain(runnable: Runnable) {
        // On the main thread the runnable runs right away, before this call returns; on any other
        // thread it is queued like post.
        if (isMainThread()) runnable.run() else handler.post(runnable)
    }

    fun runOnMainThread(runnable: Runnable) = runOnMain(runnable)

    fun runOnUiThread(runnable: Runnable) = runOnMain(runnable)

    fun postOnMainThread(runnable: Runnable) = post(runnable)

    fun postOnUiThread(runnable: Runnable) = post(runnable)

    /**
     * Same as the overload below with the arguments swapped; renamed so it does not clash with the
     * companion's static postDelayed(Long, Runnable).
     */
    @JvmName("postDelayedInstance")
    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        handler.postDelayed(runnable, delayMillis)
    }

    fun postDelayed(runnable: Runnable, delayMillis: Long) {
        handler.postDelayed(runnable, delayMillis)
    }

    @JvmName("runDelayedInstance")
    fun runDelayed(delayMillis: Long, runnable: Runnable) = postDelayed(delayMillis, runnable)

    /**
     * Hands the runnable to the shared cached pool; nothing here waits for it or reports what it
     * throws.
     */
    @JvmName("runInBackgroundInstance")
    fun runInBackground(runnable: Runnable) {
        backgroundExecutor.execute(runnable)
    }

    /** One single-threaded scheduler per name, so work of one kind runs in order. */
    fun getSchedulers(): FlipboardManager = this

    /**
     * Each name gets its own thread, named after the name, so tasks given to one scheduler run one
     * at a time in the order they were submitted.
     */
    fun getScheduler(name: String): Scheduler = schedulersByName.getOrPut(name) {
        Schedulers.from(Executors.newSingleThreadExecutor { r -> Thread(r, name) })
    }

    // Database

    private val database: FlipboardDatabase by lazy { FlipboardDatabase(appContext) }

    /** Runs the task on the calling thread against the given table. */
    fun runDatabaseTask(table: String, task: DbTask) = runDatabaseTask(table, false, task)

    /** With inTransaction the task's writes are committed together. */
    fun runDatabaseTask(table: String, inTransaction: Boolean, task: DbTask) {
        // Locking the database object serializes every task from every thread; the first call also
        // opens the database lazily.
        synchronized(database) {
            val db = database.writableDatabase
            if (inTransaction) db.beginTransaction()
            try {
                task.execute(db, table)
                // Reached only when the task did not throw; a transaction that ends without this
                // mark is rolled back by endTransaction.
                if (inTransaction) db.setTransactionSuccessful()
            } catch (e: Exception) {
                // Failures are logged and swallowed, so callers get no signal that the task or its
                // transaction failed.
                log.error("database task on %s failed: %s", table, e)
            } finally {
                // Runs after either path, so a started transaction is always ended before the lock
                // is released.
                if (inTransaction) db.endTransaction()
            }
        }
    }

    // Network

    val networkManager: NetworkManager by lazy { NetworkManager(appContext) }

    /**
     * Renamed because the networkManager property already produces a getNetworkManager getter.
     */
    @JvmName("getNetworkManagerInstance")
    fun getNetworkManager(): NetworkManager = networkManager

    /**
     * Built eagerly during construction, after instanceHolder is set in the first init block.
     */
    @JvmField
    val flap: Flap = Flap(appContext)

    /** The retrofit client over FlapNetwork; it is built on first use. */
    val flapClient: FlapServiceRequests by lazy { FlapServiceRequests() }
    val apiClient: FlapServiceRequests
        get() = flapClient
    val flapApiClient: FlapServiceRequests
        get() = flapClient

    @JvmName("getFlapClientInstance")
    fun getFlapClient(): FlapServiceRequests = flapClient

    val service: FlapServiceRequests
        get() = flapClient

    /**
     * makeUrl and signUrl do the same thing: both append the common parameters for the current
     * user, so both throw before a user exists.
     */
    fun makeUrl(url: String): String = flap.appendCommonParams(url, user)

    fun signUrl(url: String): String = flap.appendCommonParams(url, user)

    // Analytics and audio

    val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(appContext) }

    fun getAnalytics(): FirebaseAnalytics = firebaseAnalytics

    val audioManager: FLAudioManager by lazy { FLAudioManager(appContext) }

    /**
     * The toast is created on first access of the Lazy's value and is then shared.
     */
    val toastLazy: Lazy<ProgressToast> = lazy { ProgressToast(appContext) }

    // Fonts

    private val typefaces = ConcurrentHashMap<String, Typeface>()

    /** Weights: "normal", "light", "medium", "bold", "brand", and the same with "serif" in front. */
    fun getTypeface(weight: String?): Typeface {
        // A null weight is treated as "normal", and the result is cached under that key.
        val key = weight ?: "normal"
        // Cached per exact key string, so "bold" and "Bold" are two entries even though they
        // create the same typeface.
        return typefaces.getOrPut(key) {
            // A serif key ignores light, medium and brand: "serifBold" picks the serif family and
            // then, through the bold check below, the bold style.
            val serif = key.startsWith("serif") || key.endsWith("Serif")
            val family = if (serif) "serif" else when {
                key.contains("light", true) -> "sans-serif-light"
                key.contains("medium", true) -> "sans-serif-medium"
                // Checked in order, so a key containing both "light" and "medium" gets the light
                // family.
                key.contains("brand", true) -> "sans-serif-condensed"
                else -> "sans-serif"
            }
            // Bold is checked apart from the family: "mediumBold" gives sans-serif-medium in bold.
            val style = if (key.contains("bold", true)) Typeface.BOLD else Typeface.NORMAL
            Typeface.create(family, style)
        }
    }

    val bold: Typeface
        get() = getTypeface("bold")
    val boldSerif: Typeface
        get() = getTypeface("serifBold")
    val medium: Typeface
        get() = getTypeface("medium")
    val light: Typeface
        get() = getTypeface("light")
    val normal: Typeface
        get() = getTypeface("normal")
    val normalSerif: Typeface
        get() = getTypeface("serif")

    fun getBrandTypeface(): Typeface = getTypeface("brand")

    fun getTitleTypeface(): Typeface = getTypeface("medium")

    /** Applies the font size preference ("pref_font_size", a percentage) to the app's configuration. */
    fun applyFontScale(preferences: SharedPreferences = settingsPreferences) {
        // The preference is a percentage string: "120" gives a font scale of 1.2, while a missing
        // or non-numeric value falls back to 100, that is 1.0.
        val scale = preferences.getString("pref_font_size", "100")?.toFloatOrNull() ?: 100f
        // Works on a copy, so the live configuration object is changed only through
        // updateConfiguration.
        val configuration = Configuration(appContext.resources.configuration)
        configuration.fontScale = scale / 100f
        @Suppress("DEPRECATION")
        appContext.resources.updateConfiguration(configuration, appContext.resources.displayMetrics)
    }

    // Activities

    private val activeActivities = ArrayList<WeakReference<Activity>>()
    /**
     * Weak, so a finished activity can be collected even if this reference has not been cleared.
     */
    private var foregroundActivity: WeakReference<Activity>? = null

    /** The activity in the foreground, or null while the app is in the background. */
    val activity: Activity?
        get() = foregroundActivity?.get()

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> getActiveActivities(type: Class<*>): List<T> = synchronized(activeActivities) {
        // Works on a snapshot taken under the lock, drops collected references, and keeps only
        // instances of type; the unchecked cast holds only when type matches T.
        activeActivities.mapNotNull { it.get() }.filter { type.isInstance(it) }.map { it as T }
    }

    // User

    private var currentUser: User? = null

    var user: User
        /**
         * Throws until initializeState or switchUser has set a user; the setter sends every
         * assignment through switchUser, so it triggers all of its notifications.
         */
        @JvmName("userProperty") get() = currentUser ?: throw IllegalStateException("no user yet")
        set(value) = switchUser(value)

    fun getUser(): User = user

    fun requireUser(): User = user

    fun getSections(): List<Section> = user.sections

    /** Sections of the table of contents that were added during first launch. */
    fun getSelectedSections(): List<Section> = user.sections.filter { !it.isCoverStories() }

    /**
     * Returns every section of the user, the same list getSections gives.
     */
    fun sectionsToRefresh(): List<Section> = user.sections

    /** Creates the user stored as current (or a user without an account) once at start. */
    fun initializeState() {
        // Only the first call creates a user; later calls leave the current one in place.
        if (currentUser == null) {
            // Uses the stored uid, or "0" when none was stored, the same id resetUser gives a user
            // without an account.
            currentUser = User(uidPrefs.getString("uid", "0") ?: "0")
        }
    }

    fun switchUser(newUser: User) {
        // Identity check: assigning the current instance again sends no notifications and writes
        // nothing.
        if (currentUser === newUser) {
            return
        }
        val oldUser = currentUser
        currentUser = newUser
        // currentUser is replaced first because onUidChanged stores the uid only for the user that
        // is current.
        onUidChanged(newUser)
        // FcmRegistrar gets both users; the old one is null on the first switch.
        FcmRegistrar.onUserChanged(newUser, oldUser)
        // Observers get RESET_SECTIONS with the new user as the argument, then the event bus gets
        // the user itself.
        notifyObservers(SectionsAndAccountMessage.RESET_SECTIONS, newUser)
        eventBus.publish(newUser)
    }

    fun onUidChanged(changed: User) {
        // Changes to a user that is not current are not stored, so uid-prefs always holds the
        // current user's uid.
        if (changed === currentUser) {
            uidPrefs.edit().putString("uid", changed.uid).apply()
        }
    }

    /** Drops the current user for a new user without an account, e.g. after logging out. */
    fun resetUser() {
        // Sections are removed from the old user before it is replaced.
        user.removeAllSections()
        // "0" is the same id initializeState uses when no uid was stored.
        val newUser = User("0")
        switchUser(newUser)
        // Any pending account details belong to the user being dropped, so they are cleared.
        settingsPreferences.edit().remove("pref_pending_account_details").apply()
        if (!isFirstLaunch()) {
            // On a first launch the reader's picks make the sections (TopicPickerActivity).
            newUser.addDefaultSections()
        }
    }

    fun logout2(activity: FlipboardActivity) {
        // The server logout runs on an io thread and its errors are only logged; the local
        // sign-out below goes on either way.
        flapClient.client.logout().subscribeOn(Schedulers.io()).subscribe({}, { e -> log.info("logout failed: %s", e) })
        ShareHelper.broadcastUserSync(user, tuuid, "flipboard", true)
        sendQuitBroadcast()
        // Must come before resetUser: setting first_launch to true makes resetUser skip
        // addDefaultSections, so the next reader starts with an empty table of contents.
        setFirstLaunch()
        resetUser()
        // The activity is finished after the new user is in place.
        activity.finish()
    }

    /** Tells the app's other processes and widgets that the user signed out. */
    fun sendQuitBroadcast() {
        // setPackage limits delivery to receivers inside this app's package.
        appContext.sendBroadcast(Intent("flipboard.app.broadcast.QUIT").setPackage(appContext.packageName))
    }

    fun notifyAccountUpdated() {
        notifyObservers(SectionsAndAccountMessage.ACCOUNT_UPDATED, user)
    }

    /**
     * getConfigService never returns null, so an account whose service is not configured is judged
     * by the canCompose of a plain ConfigService.
     */
    val composeAccounts: List<Account>
        get() = user.accounts.values.filter { getConfigService(it.getService()).canCompose }

    fun requestApiToken(user: User, callback: Flap.Callback<Any>) {
        flap.getApiToken(user, getDeviceType(), object : Flap.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>?) {
                // Non-string values and missing keys both give null; the tokens are stored before
                // the caller's callback runs, so the callback can already read them.
                accessToken = result?.get("access_token") as? String
                refreshToken = result?.get("refresh_token") as? String
                callback.onSuccess(result)
            }

            override fun onError(errorMessage: String?) {
                callback.onError(errorMessage)
            }
        })
    }

    var accessToken: String? = null
        /**
         * Written only by requestApiToken; both tokens are null until it succeeds.
         */
        private set
    var refreshToken: String? = null
        private set

    /**
     * Completes the profile of the user's new Flipboard account. Without a username the server
     * makes one up.
     */
    fun signUp(realName: String?, image: String?, description: String?, username: String?): Observable<UserInfo> =
            flapClient.client.updateUserProfile(realName, image, description, username, username.isNullOrBlank())
                    .subscribeOn(Schedulers.io())
                    .doOnNext { info ->
                        if (!info.success) {
                            // Throwing inside doOnNext ends the stream with this IOException at
                            // the subscriber's onError, so the account update and the notification
                            // below are skipped.
                            throw IOException(info.errormessage ?: "sign up failed")
                        }
                        // There is no observeOn in this chain, so these steps run on the thread
                        // that delivers the result, not on the main thread.
                        user.updateAccounts(info.myServices, info.myReadLaterServices)
                        settingsPreferences.edit().remove("pref_pending_account_details").apply()
                        // Observers get FLIPBOARD_ACCOUNT_CREATED with the user whose accounts
                        // were just updated.
                        notifyObservers(SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED, user)
                    }

    /**
     * Updates the profile of the user's existing Flipboard account (name, avatar, bio); without a
     * username the server keeps or makes one. An unsuccessful answer arrives as an error; the caller
     * stores the new values in the account.
     */
    fun updateUserProfile2(realName: String, avatarUrl: String?, bio: String, username: String?): Observable<UserInfo> =
            flapClient.client.updateUserProfile(realName, avatarUrl, bio, username, username.isNullOrBlank())
                    .subscribeOn(Schedulers.io())
                    .doOnNext { info ->
                        if (!info.success) {
                            // Only checks success; the caller stores the new profile values in the
                            // account.
                            throw IOException(info.errormessage ?: "profile update failed")
                        }
                    }

    /**
     * Finishes a successful login with another service: the user takes the accounts the answer
     * lists, and the observer gets the service's section.
     */
    fun loginService(service: String, userInfo: UserInfo, navFrom: String?, observer: Observer<FlipboardManager, Section?, Any?>) {
        // Accounts are updated first, so the section lookup sees the newly linked service; the
        // observer gets null when the user has no "auth/" section for it.
        user.updateAccounts(userInfo.myServices, userInfo.myReadLaterServices)
        observer.onEvent(this, user.getSection("auth/$service"), null)
    }

    fun resendVerificationEmail(activity: Activity, email: String?) {
        // runOnMain shows the toast on the main thread whichever thread delivers the result;
        // failures are only logged, with no message for the reader.
        flapClient.client.updateEmail(email)
                .subscribeOn(Schedulers.io())
                .subscribe({ runOnMain(Runnable { ProgressToast(activity).showSuccess(activity.getString(flipboard.app.R.string.verify_email_sent)) }) },
                        { e -> log.info("resend verification email failed: %s", e) })
    }

    // Reading state

    /** Marks the item read in its section; a null item marks the whole section read. */
    fun markItemRead(section: Section?, item: FeedItem?) {
        // A null section is ignored, even when an item is given.
        if (section == null) {
            return
        }
        // A null item marks every item of the section.
        markItemsRead(section, if (item != null) listOf(item) else section.items)
    }

    fun markItemsRead(section: Section, items: List<FeedItem>) {
        // Items already read are skipped; when none are left, no request is sent.
        val unread = items.filter { !user.isReadItem(it) }
        if (unread.isEmpty()) {
            return
        }
        // Marked locally before the server call; a server error is only logged, so the items stay
        // read on this device.
        user.markItemsRead(unread)
        flap.markRead(user, section.tocSection.remoteid, section.getService(), unread, object : Flap.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>?) {
            }

            override fun onError(errorMessage: String?) {
                log.info("mark read failed: %s", errorMessage)
            }
        })
    }

    /** Loads the activity (likes, comments) of the given item ids. */
    fun fetchActivity(ids: List<String>, callback: (CommentaryResult) -> Unit) {
        // observeOn delivers the result on the main thread, so the callback may touch views;
        // failures are only logged and the callback is not called.
        flapClient.client.getActivity(ids).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ callback(it) }, { e -> log.info("activity fetch failed: %s", e) })
    }

    fun getActivityFetcher(): ActivityFetcher = ActivityFetcher()

    fun fetchCommentary(ids: List<String>, callback: (CommentaryResult) -> Unit) {
        flapClient.client.commentary(ids, true).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ callback(it) }, { e -> log.info("commentary fetch failed: %s", e) })
    }

    /** Fetches the activity of items that have none yet and stores it on the items. */
    inner class ActivityFetcher {
        fun fetch(itemsById: Map<String, FeedItem>) {
            // An empty map sends no request.
            if (itemsById.isEmpty()) {
                return
            }
            // The ids are copied into a list; each result is matched back by its commentary id,
            // and ids missing from the map are ignored.
            fetchActivity(ArrayList(itemsById.keys)) { result ->
                result.items?.forEach { commentary -> itemsById[commentary.id]?.commentary = commentary }
            }
        }
    }

    // First launch

    @JvmField
    val firstRunSections: MutableSet<FirstRunSection> = LinkedHashSet()

    /**
     * True while the first-launch picks wait to be used; onFirstLaunchFinished empties them.
     */
    fun hasFirstRunSection(): Boolean = firstRunSections.isNotEmpty()

    @JvmName("clearFirstLaunchInstance")
    fun clearFirstLaunch() = Companion.clearFirstLaunch()

    /**
     * Clears the stored first-launch flag, the picked sections and the update flag together.
     */
    fun onFirstLaunchFinished() {
        clearFirstLaunch()
        firstRunSections.clear()
        hasUpdate = false
    }

    /** Adds the first-launch default sections (or the given ones) to the current user. */
    fun loadAutoSections(sections: List<FirstRunSection>?, navFrom: String?) {
        // Null sections mean the bundled defaults from firstLaunchSections.json; if that asset is
        // missing or unreadable, nothing is added.
        val toAdd = sections ?: loadAsset(appContext, "firstLaunchSections.json", ConfigFirstLaunch::class.java)?.DefaultSections ?: return
        runInBackground(Runnable {
            // The user is read once, so every section goes to the same user even if the user is
            // switched while this runs.
            val user = user
            for ((index, firstRunSection) in toAdd.withIndex()) {
                val section = Section(firstRunSection.remoteid, null, firstRunSection.title, "flipboard", firstRunSection.imageURL, false)
                // The third flag is true only for the last section: with three sections, only
                // index 2 passes true.
                user.addSection(section, true, index == toAdd.size - 1, navFrom ?: "firstlaunch", null)
            }
        })
    }

    fun setNavSource(navFrom: String?) {
        navSource = navFrom
    }

    // Configuration and remote files

    val remoteFiles: MutableMap<String, WatchedFile> = HashMap()
    /**
     * The directory is created on first access; mkdirs leaves an existing directory as it is.
     */
    val sharedDirectoryLazy: Lazy<File> = lazy { File(appContext.filesDir, "shared").apply { mkdirs() } }
    val config: RemoteFileConfig = RemoteFileConfig()

    /** The WatchedFile for a static file name or URL, made once and then shared. */
    fun getCachedRemoteFile(name: String): WatchedFile = synchronized(remoteFiles) {
        // The lock makes callers on different threads that ask for the same name share one
        // WatchedFile.
        remoteFiles.getOrPut(name) { WatchedFile(name) }
    }

    /** Adds the listener to the shared WatchedFile and fetches it if stale. */
    fun getRemoteFile(name: String, listener: WatchedFile.Listener): WatchedFile {
        // The listener is registered before fetchIfStale is called, so results of that fetch can
        // reach it.
        val file = getCachedRemoteFile(name)
        file.addListener(listener)
        file.fetchIfStale(false)
        return file
    }

    /**
     * Despite its name, this goes through the remote-file cache, not the app's assets.
     */
    fun loadAsset(name: String, listener: WatchedFile.Listener): WatchedFile = getRemoteFile(name, listener)

    /** Parses a JSON file from the app's assets; null when it is missing or unreadable. */
    fun <T> loadAsset(context: Context, path: String, type: Class<T>): T? = try {
        // use closes the stream whether parsing succeeds or throws; only IOException becomes null,
        // so other exceptions from JsonUtil reach the caller.
        context.assets.open(path).use { JsonUtil.fromJson(it, type) }
    } catch (e: IOException) {
        null
    }

    fun loadConfig(): ConfigSetting = ConfigStore.getConfig()

    fun onConfigsLoaded(config: ConfigSetting) {
        log.debug("config loaded: %s", config)
        // Observers get CONFIG_LOADED with the loaded config as the argument.
        notifyObservers(SectionsAndAccountMessage.CONFIG_LOADED, config)
    }

    val configServices: List<ConfigService>
        get() = ServiceConfigStore.getServicesById().values.toList()

    /** The configured service of that id, or a plain one carrying just the id. */
    fun getConfigService(id: String?): ConfigService {
        val service = if (id != null) ServiceConfigStore.getServicesById()[id] else null
        // A null or unknown id gets a new ConfigService with only the id set, a fresh object on
        // each call.
        return service ?: ConfigService().also { it.id = id }
    }

    // Dynamic strings, keyed by locale and then by string key

    @Volatile
    private var dynamicStrings: Map<String, String> = emptyMap()

    /** The localized text for a dynamic-string key; the key itself when none is known. */
    fun lookupOverride(key: String?): String? {
        if (key == null) {
            return null
        }
        // A known key gives its text; an unknown key is returned as it is, so callers always get
        // something to show.
        return dynamicStrings[key] ?: key
    }

    /** Loads dynamicStrings.json and keeps the strings of the current locale. */
    inner class DynamicStringsObserver : WatchedFile.Listener {
        override fun onData(path: String, data: ByteArray, fromCache: Boolean) {
            @Suppress("UNCHECKED_CAST")
            val byLocale = JsonUtil.fromJson(data, Map::class.java) as? Map<String, Map<String, String>> ?: return
            val locale = Locale.getDefault()
            // Lookup order is the full locale, then its language, then "en": a device in fr_CA
            // tries "fr_CA", then "fr", then "en", and gets an empty map when none exists.
            dynamicStrings = byLocale[locale.toString()] ?: byLocale[locale.language] ?: byLocale["en"] ?: emptyMap()
        }

        override fun onError2(error: String) {
            log.warning("dynamic strings: %s", error)
        }

        /**
         * A down service leaves the current strings in place.
         */
        override fun onServiceDown(message: String?) {
        }
    }

    // Templates and item filter

    val availableTemplates2: List<SectionPageTemplate> by lazy {
        // Read once on first access; a missing or unreadable templates.json gives an empty list
        // that is never read again.
        loadAsset(appContext, "templates.json", Array<SectionPageTemplate>::class.java)?.toList() ?: emptyList()
    }

    /**
     * Returns the first template with that name; a null name matches a template whose name is
     * null.
     */
    fun findTemplateByName(name: String?): SectionPageTemplate? = availableTemplates2.firstOrNull { it.name == name }

    /** Filters out items the current user muted or that the app cannot show. */
    val itemFilter: ItemFilter = ItemFilter()

    inner class ItemFilter {
        // Reads user on each call, so muting follows the current user after a switch.
        fun isFiltered(item: FeedItem): Boolean = user.isMuted(item)
    }

    // Content guide editions

    var currentEdition: ConfigEdition? = null
        private set

    /** Picks the edition marked current, or the one of the content guide locale. */
    fun selectCurrentEdition(editions: List<ConfigEdition>?) {
        val locale = flipboard.app.LocaleUtils.getContentGuideLocale()
        // An edition flagged current wins over a locale match; a null list or no match leaves
        // currentEdition null.
        currentEdition = editions?.firstOrNull { it.currentEdition } ?: editions?.firstOrNull { it.locale == locale }
    }

    // Trending searches

    @Volatile
    var topicList: List<String> = emptyList()
        private set

    fun loadTrendingSearches() {
        // Offline, nothing is requested and the previous list stays.
        if (!networkManager.isConnected()) {
            return
        }
        flapClient.fetchStaticFile2("trendingSearches.json", null, null)
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    val body = response.body()
                    // Only a successful response with a body that parses as a list replaces
                    // topicList; every other outcome keeps the previous list.
                    if (response.isSuccessful && body != null) {
                        @Suppress("UNCHECKED_CAST")
                        val topics = JsonUtil.fromJson(body.byteStream(), List::class.java) as? List<String>
                        if (topics != null) {
                            topicList = topics
                        }
                    }
                }, { e -> log.info("trending searches failed: %s", e) })
    }

    // App state

    /** Going to the background uploads a pending state change right away. */
    fun onAppStateChanged(event: BuildInfo.BusEvent) {
        // Any app state event clears the busy flag that a pausing activity set.
        busy = false
        if (event is BuildInfo.BusEvent.Background) {
            // Only the background event forces the upload; foreground events only clear busy.
            user.flushPendingSync()
        }
    }

    fun onConnectivityChanged(connected: Boolean) {
        log.debug("connectivity changed: %s", connected)
    }

    fun onConnected() {
        // A regained connection uploads any pending state change.
        user.flushPendingSync()
    }

    fun onLocaleChanged() {
        // Every cached remote file is reloaded under the lock, so locale-dependent data such as
        // dynamic strings is read again for the new locale.
        synchronized(remoteFiles) {
            for (file in remoteFiles.values) {
                file.reload()
            }
        }
    }

    /** Work that may wait until after start: syncing the user and loading the config files. */
    fun performBackgroundInit() {
        // Touching both stores loads the bundled service and config data before the remote copies
        // are asked for.
        ServiceConfigStore.getServicesById()
        ConfigStore.getConfig()
        // The server's copies of the configuration replace the bundled ones once fetched.
        getCachedRemoteFile("config.json").fetchIfStale(false)
        getCachedRemoteFile("services.json").fetchIfStale(false)
        val user = user
        // A user with a uid syncs from the server; otherwise, outside a first launch, a user with
        // no sections or a single one gets the defaults.
        if (user.hasUid()) {
            user.sync()
        } else if (!isFirstLaunch() && (!user.hasSections() || user.sections.size <= 1)) {
            // On a first launch the reader's picks make the sections (TopicPickerActivity).
            user.addDefaultSections()
        }
        // Runs last; it sends no request while offline.
        loadTrendingSearches()
    }

    fun startTracing() {
        log.info("tracing requested")
    }

    /**
     * Runs after every property initializer above it, so activeActivities and foregroundActivity
     * already exist when the callbacks are registered.
     */
    init {
        // When neither context is an Application, no callbacks are registered, so the activity
        // list stays empty and busy only changes through onAppStateChanged.
        val application = context as? Application ?: appContext as? Application
        application?.registerActivityLifecycleCallbacks(ActivityTracker())
        // BuildInfo turns activity starts and stops into the app's foreground/background events.
        application?.registerActivityLifecycleCallbacks(BuildInfo)
    }

    private inner class ActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Every created activity is added; references are removed in onActivityDestroyed.
            synchronized(activeActivities) { activeActivities.add(WeakReference(activity)) }
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
            foregroundActivity = WeakReference(activity)
            // Resuming any activity ends the busy period that its predecessor's pause started.
            busy = false
        }

        override fun onActivityPaused(activity: Activity) {
            // busy stays true from this pause until the next resume or app state event.
            busy = true
            // Cleared only when the pausing activity is the one recorded, so a newer foreground
            // activity is never removed.
            if (foregroundActivity?.get() === activity) {
                foregroundActivity = null
            }
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Removes the destroyed activity and any references already collected.
            synchronized(activeActivities) { activeActivities.removeAll { it.get() == null || it.get() === activity } }
        }
    }

    // Events

    val eventBus: EventBus<Any> = EventBus()

    /** Forwards the result of an account update to an observer of [UpdateAccountMessage]s. */
    inner class UpdateAccountCallback(private val observer: Observer<FlipboardManager, UpdateAccountMessage, Any>) : Flap.UserInfoCallback() {
        override fun onSuccess(result: UserInfo) {
            // Accounts are updated and ACCOUNT_UPDATED observers are told before this observer
            // hears of the success.
            user.updateAccounts(result.myServices, result.myReadLaterServices)
            notifyAccountUpdated()
            observer.onEvent(this@FlipboardManager, UpdateAccountMessage.SUCCEEDED, result)
        }

        override fun onApiError(errorCode: Int, innerErrorCode: Int, errorMessage: String) {
            // The observer gets FAILED with the server's message as the argument.
            observer.onEvent(this@FlipboardManager, UpdateAccountMessage.FAILED, errorMessage)
        }
    }

    /** Details attached to an issue report. */
    class CrashInfo {
        @JvmField
        val breadcrumbs: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    }

    /** Settings of the remote file watcher. */
    inner class RemoteFileConfig {
        val isEnabled: Boolean
            get() = true
        val isRefreshDisabled: Boolean
            get() = settingsPreferences.getBoolean("disable_remote_refresh", false)
        val isDebug: Boolean
            get() = BuildConfig.DEBUG
        /**
         * Shares the network manager's HTTP client rather than building its own.
         */
        val httpClient: okhttp3.OkHttpClient
            get() = networkManager.httpClient
    }

    /**
     * Sent through notifyObservers: RESET_SECTIONS by switchUser, FLIPBOARD_ACCOUNT_CREATED by
     * signUp, ACCOUNT_UPDATED by notifyAccountUpdated and UpdateAccountCallback, CONFIG_LOADED by
     * onConfigsLoaded.
     */
    enum class SectionsAndAccountMessage {
        RESET_SECTIONS,
        FLIPBOARD_ACCOUNT_CREATED,
        ACCOUNT_UPDATED,
        CONFIG_LOADED
    }

    /**
     * Sent by LoginCallback; SUCCEEDED comes only after the new user's first sync has finished.
     */
    enum class LoginMessage {
        SUCCEEDED,
        WRONG_CREDENTIALS,
        ACCOUNT_DISABLED,
        MAINTENANCE,
        OFFLINE,
        FAILED
    }

    enum class UpdateAccountMessage {
        SUCCEEDED,
        FAILED
    }

    /**
     * Signs the manager in with the returned user info and tells the observer how it went. Error
     * code 1101 is a wrong user name or password, 1102 a disabled account.
     */
    class LoginCallback(private val manager: FlipboardManager, private val observer: Observer<FlipboardManager, LoginMessage, Any>) : Flap.UserInfoCallback() {
        override fun onSuccess(result: UserInfo) {
            // The numeric user id becomes the uid string of the new user.
            val newUser = User(result.userid.toString())
            newUser.updateAccounts(result.myServices, result.myReadLaterServices)
            // Assigning goes through switchUser, so the uid is stored and observers are told
            // before the sync starts.
            manager.user = newUser
            // As for any other sign-in (AccountHelper.LoginResponseHandler): the new user's magazines.
            newUser.fetchMagazines()
            // Registered before sync() is called so the sync's end is seen; the lambda ignores the
            // message, so SUCCEEDED is sent after a failed sync too.
            newUser.addObserver(SyncCallback(manager, Observer<Any, Any, Any> { _, _, _ ->
                observer.onEvent(manager, LoginMessage.SUCCEEDED, result)
            }))
            newUser.sync()
        }

        override fun onMaintenance() {
            observer.onEvent(manager, LoginMessage.MAINTENANCE, "")
        }

        override fun onApiError(errorCode: Int, innerErrorCode: Int, errorMessage: String) {
            val message = when {
                // Offline is checked first, so a wrong password reported while offline comes out
                // as OFFLINE.
                !manager.networkManager.isConnected() -> LoginMessage.OFFLINE
                errorCode == 1101 -> LoginMessage.WRONG_CREDENTIALS
                errorCode == 1102 -> LoginMessage.ACCOUNT_DISABLED
                else -> LoginMessage.FAILED
            }
            observer.onEvent(manager, message, errorMessage)
        }
    }

    /** Passes the first finished sync of a user on to the observer once, then unregisters. */
    class SyncCallback(private val manager: FlipboardManager, private val observer: Observer<Any, Any, Any>) : Observer<User, User.Message, Any> {
        override fun onEvent(user: User, message: User.Message, arg: Any?) {
            // Any other message is ignored and the callback stays registered.
            if (message == User.Message.SYNC_SUCCEEDED || message == User.Message.SYNC_FAILED) {
                user.removeObserver(this)
                // A null argument is replaced by the user; the observer is called on the main
                // thread.
                manager.runOnMain(Runnable { observer.onEvent(manager, message, arg ?: user) })
            }
        }
    }

    /** The JSON serializer registered with the com.flipboard.json library: the app's own Gson setup. */
    class JsonSerializerImpl {
        /**
         * Both methods hand straight to JsonSerializationWrapper.
         */
        fun toJson(obj: Any?): String = JsonSerializationWrapper.toJson(obj)

        fun <T> fromJson(json: String, type: Class<T>): T? = JsonSerializationWrapper.fromJson(json, type)
    }

    companion object {
        private var instanceHolder: FlipboardManager? = null
        /**
         * One hour: 60 × 60 × 1000 = 3,600,000 ms.
         */
        private const val REFETCH_INTERVAL_MS = 60 * 60 * 1000L

        @JvmStatic
        fun getInstanceStatic(): FlipboardManager = instanceHolder ?: throw IllegalStateException("FlipboardManager not created")

        @JvmStatic
        fun requireInstance(): FlipboardManager = getInstanceStatic()

        @JvmStatic
        fun getInstance(): FlipboardManager = getInstanceStatic()

        @JvmStatic
        fun current(): FlipboardManager = getInstanceStatic()

        val instance: FlipboardManager
            @JvmName("instanceValue") get() = getInstanceStatic()
        val instanceStatic: FlipboardManager
            @JvmName("instanceStaticValue") get() = getInstanceStatic()
        val shared: FlipboardManager
            @JvmName("sharedValue") get() = getInstanceStatic()

        @JvmStatic
        fun getDefaultPreferences(): SharedPreferences = getInstanceStatic().settingsPreferences

        @JvmStatic
        fun getSharedPreferences(): SharedPreferences = getInstanceStatic().settingsPreferences

        val defaultPreferences: SharedPreferences
            @JvmName("defaultPreferencesValue") get() = getDefaultPreferences()
        val sharedPreferences: SharedPreferences
            @JvmName("sharedPreferencesValue") get() = getDefaultPreferences()

        @JvmStatic
        fun getVersionName(): String = BuildConfig.VERSION_NAME

        val versionName: String
            @JvmName("versionNameValue") get() = getVersionName()
        @JvmStatic
        val buildNumber: Int
            get() = BuildConfig.VERSION_CODE

        @JvmField
        val isNook: Boolean = Build.MANUFACTURER.equals("barnesandnoble", ignoreCase = true)
        @JvmField
        val isStandardDevice: Boolean = !isNook
        @JvmField
        val skipSmartLock: Boolean = false

        /** "4.2.0" gives 4002000000: each part takes three digits, missing parts count as 0. */
        @JvmStatic
        fun parseVersion(version: String?): Long {
            // A null version gives 0, lower than any parsed version.
            if (version == null) {
                return 0
            }
            var result = 0L
            // Splitting on dots, dashes and spaces makes "4.2.0-beta3" four parts; "beta3" has no
            // leading digits and counts as 0, giving 4002000000.
            val parts = version.split('.', '-', ' ')
            for (i in 0 until 4) {
                // Only leading digits count, so "v4" gives 0; a fifth part is ignored.
                val part = parts.getOrNull(i)?.takeWhile { it.isDigit() }?.toLongOrNull() ?: 0L
                // Parts above 999 are clamped: "1.1000" gives 1999000000, not a carry into the
                // first part.
                result = result * 1000 + Math.min(part, 999L)
            }
            return result
        }

        /** True for the Flap static files and for services that the services config names. */
        @JvmStatic
        fun isKnownService(service: String?): Boolean {
            if (service == null) {
                return false
            }
            // A null service is never known.
            return Flap.isKnownService(service) || ServiceConfigStore.getServicesById().containsKey(service)
        }

        @JvmStatic
        fun isMeteredService(service: String?): Boolean = getConfigServiceStatic(service)?.meteringEnabled == true

        @JvmStatic
        fun getConfigServiceStatic(id: String?): ConfigService? = if (id != null) ServiceConfigStore.getServicesById()[id] else null

        @JvmStatic
        fun isFirstLaunch(): Boolean = getDefaultPreferences().getBoolean("first_launch", true)

        @JvmStatic
        fun setFirstLaunch() {
            // Writes true; logout2 uses it so that the next session starts as a first launch.
            getDefaultPreferences().edit().putBoolean("first_launch", true).apply()
        }

        @JvmStatic
        fun clearFirstLaunch() {
            // Writes false, so isFirstLaunch reports false from now on.
            getDefaultPreferences().edit().putBoolean("first_launch", false).apply()
        }

        /** Remote files are fetched again after this many ms. */
        @JvmStatic
        fun getRefetchInterval(): Long = REFETCH_INTERVAL_MS

        @JvmStatic
        fun onUserStateChanged(user: User) {
            // Does nothing before the manager exists, and only the current user is published.
            val manager = instanceHolder ?: return
            if (user === manager.currentUser) {
                manager.eventBus.publish(user)
            }
        }

        /** Refreshes the given sections unless they are updating already. */
        @JvmStatic
        fun fetchSections(sections: List<Section>) {
            // The false argument is passed through to SectionUpdater unchanged.
            SectionUpdater.refreshSections(sections, false)
        }

        @JvmStatic
        fun postDelayed(delayMillis: Long, runnable: Runnable) = getInstanceStatic().postDelayed(delayMillis, runnable)

        @JvmStatic
        fun postToMainThread(runnable: Runnable) = getInstanceStatic().post(runnable)

        @JvmStatic
        fun runDelayed(delayMillis: Long, runnable: Runnable) = getInstanceStatic().postDelayed(delayMillis, runnable)

        @JvmStatic
        fun runInBackground(runnable: Runnable) = getInstanceStatic().runInBackground(runnable)

        /** Starts the given intent as a fresh task and ends this process. */
        @JvmStatic
        fun restartApp(activity: Activity, intent: Intent) {
            // The new task clears every existing task of the app before the intent starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
            activity.finishAffinity()
            // The process is ended right after the start is requested and the activities are
            // finished.
            Runtime.getRuntime().exit(0)
        }

        /** Reloads a board's info after its hidden franchise changed. */
        @JvmStatic
        fun deferBoardInfoMapper(section: Section): Func1<Any?, Observable<BoardsResponse>> = Func1 {
            // The input is ignored; section.boardId is read each time the mapper is applied, not
            // when it is created.
            getInstanceStatic().flapClient.client.getBoardInfo(section.boardId)
        }
    }
}
