/*
 * Builds one of several settings screens, chosen by the integer sectionKey given to newInstance,
 * and reacts to taps and value changes on its preferences. onCreate inflates the matching XML,
 * removes or fills entries and binds chosen preferences to summaryUpdater. summaryUpdater rewrites
 * a summary on each value change and may offer an app restart; updateSummary computes the
 * summaries that come from app state instead. onPreferenceTreeClick opens dialogs whose button
 * handlers, many of them small listener classes, write to the "flipboard_settings" preferences and
 * then call updatePreferenceSummary or summaryUpdater. The content guide is fetched through an Rx
 * observable, cached in contentGuide, and its file listener is released in onDestroy.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceCategory
import android.preference.PreferenceScreen
import android.support.v4.util.ArrayMap
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import flipboard.gui.FLEditText
import flipboard.gui.ServiceIconDrawable
import flipboard.gui.dialog.FLAlertDialog
import flipboard.gui.dialog.FLAlertDialog.AlertDialogBuilder
import flipboard.gui.settings.FLCheckBoxPreference
import flipboard.gui.settings.FLPreference
import flipboard.terms.TermsOfUse
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import flipboard.model.ConfigService
import flipboard.model.SectionPageTemplate
import flipboard.resources.AppResources
import flipboard.service.ArticleListener
import flipboard.service.FlipboardManager
import flipboard.service.LocalUsageStore
import flipboard.service.ServiceAlerts
import flipboard.service.ServiceConfig
import flipboard.service.ServiceConfigStore
import flipboard.service.WatchedFile
import flipboard.toolbox.Format
import flipboard.toolbox.Utils
import flipboard.toolbox.DefaultSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.HappyUserTracker
import flipboard.util.HelpshiftHelper
import flipboard.util.ImageManager
import flipboard.util.IntentLauncher
import flipboard.util.Log
import flipboard.util.OnboardingPrefs
import flipboard.util.ShareHelper
import flipboard.widget.FlipboardWidgetManager
import java.util.ArrayList
import java.util.Arrays
import java.util.regex.Pattern
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * The fragment itself is the change listener for the "fullscreen" and autoplay preferences of the
 * advanced section; see onPreferenceChange.
 */
class PreferencesFragment : PreferenceFragment(), Preference.OnPreferenceChangeListener {

    /**
     * All three lateinit fields are set at the start of onCreate. The dialog handlers and listener
     * classes read them later, so none of them may run before onCreate.
     */
    lateinit var parentActivity: Activity
    internal lateinit var settingsActivity: FlipboardActivity
    internal lateinit var prefs: SharedPreferences

    internal val flipboardManager: FlipboardManager = FlipboardManager.instanceStatic
    /**
     * This holds the watched remote file and the listener that ContentGuideObservable registered
     * on it. Both stay null until the first subscription, and onDestroy clears them together.
     */
    private var contentGuideFetcher: WatchedFile? = null
    private var contentGuideFetchListener: WatchedFile.Listener? = null
    /**
     * This is the parsed guide with the system default edition already first.
     * ContentGuideFetchCallback sets it, and once it is set a tap on the content guide entry skips
     * a new fetch.
     */
    internal var contentGuide: ConfigContentGuide? = null

    /**
     * This becomes true only at the end of onCreate, so summaryUpdater can tell the calls made
     * while binding apart from real user changes.
     */
    private var initialized = false
    /**
     * This is true when the fragment was opened with a dialog key. A choice in the content guide
     * dialog then finishes the whole activity with RESULT_OK.
     */
    private var openedWithDialogKey = false

    /**
     * Selects the screen built by onCreate: 0 general, 1 notifications, 2 advanced, 3 content
     * cache, 4 tools, 5 labs, 6 log configuration, 7 experiments, 8 ads.
     */
    @JvmField
    var sectionKey: Int = -1
    /**
     * This flag and the map below hold the edited push notification settings, keyed by setting id.
     * onDestroy writes the map back to the user only when the flag was set by a checkbox click.
     */
    private var notificationSettingsChanged = false
    private var notificationSettingsMap: MutableMap<String, Boolean>? = null
    /**
     * This guards the font size restart. It stays false until the first summaryUpdater call for
     * "pref_font_size", which bindPreference makes during onCreate.
     */
    private var serviceSettingsResumed = false

    /**
     * Shared change listener that shows the new value as the summary and then runs side effects
     * per key. bindPreference and the dialog handlers also call it directly with a value they just
     * saved, which reuses its summary logic without a real change. Returning true lets the
     * framework store the new value.
     */
    internal val summaryUpdater = object : Preference.OnPreferenceChangeListener {

        override fun onPreferenceChange(preference: Preference, value: Any): Boolean {
            val stringValue = value.toString()
            // A ListPreference shows the entry label instead of the raw value, so value "2" found
            // at index 1 shows entries[1]. A value not in the list leaves the summary null.
            if (preference is ListPreference) {
                val listPreference = preference as ListPreference?
                val index = listPreference!!.findIndexOfValue(stringValue)
                preference.summary = if (index >= 0) listPreference.entries[index] else null
            } else {
                preference.summary = stringValue
            }
            when (preference.key) {
                "pref_font_size" -> {
                    FlipboardManager.instanceStatic.applyFontScale()
                    // restart settings activity for font size change.
                    // skip the restart on the first call, made while binding the preference.
                    if (serviceSettingsResumed) {
                        settingsActivity.restartActivity()
                    }
                    serviceSettingsResumed = true
                }
                "pref_key_new_toc_experiment_override" -> {
                    // Only show dialog when initialized, not when the Preference is initially loading and you're just getting values
                    if (initialized) {
                        showRestartDialog()
                    }
                }
                "pref_app_mode" -> {
                    if (initialized) {
                        showRestartDialog()
                    }
                }
                "pref_key_first_launch_experiment_override" -> if (initialized) {
                    OnboardingPrefs.reset()
                    TermsOfUse.hasAcceptedTermsOfUse = false
                    FlipboardManager.setFirstLaunch()
                    FlipboardManager.instanceStatic.resetUser()
                    showRestartDialog()
                }
            }
            return true
        }
    }

    /**
     * Both sign in and sign up use this handler. On RESULT_OK it starts LaunchActivity in a fresh
     * task, which drops the settings stack; any other result does nothing.
     */
    private val signInResultListener = { resultCode: Int, data: Intent? ->
        if (resultCode == Activity.RESULT_OK) {
            val intent = LaunchActivity.createIntent(parentActivity, "settings")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * The order matters. prefs and the preference manager's file name are set before any XML is
     * inflated, so the inflated preferences read and write "flipboard_settings". initialized is
     * set only after every branch has bound its preferences. The dialog key is handled last, so
     * its dialog opens over a complete screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parentActivity = getActivity()!!
        settingsActivity = parentActivity as FlipboardActivity
        prefs = parentActivity.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val args = arguments
        // getInt returns 0 when the key is missing, which selects the general screen.
        sectionKey = args.getInt("pref_section_key")
        // This is an optional preference key. Its click is simulated at the end of onCreate to
        // open that entry's dialog at once.
        val toOpen = args.getString("pref_dialog")
        when (sectionKey) {
            0 -> {    // main settings
                addPreferencesFromResource(AppResources.XmlRes.prefs_general)

                val category = findPreference("pref_cat_general") as PreferenceCategory
                val about = findPreference("pref_about")
                updateSummary(about)
                about.intent = Intent(parentActivity, AboutActivity::class.java)

                val editProfile = findPreference("pref_edit_profile")
                val accounts = findPreference("pref_accounts")
                val signUp = findPreference("pref_sign_up")
                val signIn = findPreference("pref_sign_in")
                val signOut = findPreference("pref_sign_out")
                // Users without an account keep sign up and sign in; all others keep edit profile,
                // accounts and sign out.
                if (flipboardManager.user.hasNoFlipboardAccount()) {
                    category.removePreference(editProfile)
                    category.removePreference(signOut)
                    category.removePreference(accounts)
                } else {
                    category.removePreference(signUp)
                    category.removePreference(signIn)
                }

                val readLater = findPreference("pref_read_later")
                updateSummary(readLater)
                readLater.intent = Intent(parentActivity, ReadLaterActivity::class.java)

                val mutedSources = findPreference("pref_blocked_users")
                mutedSources.intent = Intent(parentActivity, ManageBlockedUsersActivity::class.java)

                // content guides
                createContentGuideObservable().subscribe(DefaultSubscriber<ConfigContentGuide>())
                // The subscription just above has no schedulers; it only registers the fetch
                // listener early, and the guide reaches contentGuide through the callback. This
                // summary shows the current edition's name, or the "none" string while no edition
                // is current.
                updatePreferenceSummary("pref_international_content_guides")

                // Binding calls summaryUpdater once with the stored value. That call also sets
                // serviceSettingsResumed, so only later font size changes restart the activity.
                bindPreference(findPreference("pref_font_size"))

                updateSummary(findPreference("pref_muted_sources"))
                updateSummary(findPreference("pref_widget_updates"))
                updateSummary(findPreference("pref_reduce_data"))
                updateSummary(findPreference("pref_content_cache"))

                loadAccountPreferences()

                // The internal category stays only while bug reporting is enabled. In that case
                // the labs and experiments entries are disabled, with a note, when their key lists
                // are empty.
                if (FlipboardManager.instanceStatic.isReportBugEnabled) {
                    if (labPreferenceKeys.isEmpty()) {
                        val preference = findPreference("pref_key_labs")
                        preference.isEnabled = false
                        preference.summary = "No labs available right now"
                    }
                    if (experimentPreferenceKeys.isEmpty()) {
                        val preference = findPreference("pref_key_experiments")
                        preference.isEnabled = false
                        preference.summary = "No experiments available right now"
                    }
                } else {
                    val internalCategory = findPreference("pref_cat_internal") as PreferenceCategory
                    val preferenceScreen = findPreference("preference_screen_general") as PreferenceScreen
                    preferenceScreen.removePreference(internalCategory)
                }
            }

            1 -> {  // Notification settings
                addPreferencesFromResource(AppResources.XmlRes.prefs_notifications)
                loadNotificationPreferences()
            }

            2 -> {    // Advanced settings
                addPreferencesFromResource(AppResources.XmlRes.prefs_advanced)

                val category = findPreference("pref_cat_advanced") as PreferenceCategory
                val animateGifs = findPreference("animate_gifs")
                // The GIF option's default follows hasLargeHeap. Without a large heap the option
                // is also removed from the screen.
                val hasLargeHeap = hasLargeHeap
                animateGifs.setDefaultValue(hasLargeHeap)
                if (!hasLargeHeap) {
                    category.removePreference(animateGifs)
                }

                // These two keys are answered by this fragment's own onPreferenceChange, not by
                // summaryUpdater.
                findPreference("fullscreen").onPreferenceChangeListener = this

                // The offline fetch entry is always removed from the advanced screen.
                category.removePreference(findPreference("pref_fetch_for_offline"))

                findPreference("pref_key_autoplay_video_in_feeds").onPreferenceChangeListener = this
            }

            3 -> {    // Content caching settings
                addPreferencesFromResource(AppResources.XmlRes.prefs_content_cache)
                val info = findPreference("pref_content_cache_status")
                // The header summary is left as defined in XML when getDiskCacheSize returns null.
                val usage = ImageManager.getDiskCacheSize()
                if (usage != null) {
                    // The header format gets the pair's first and second values, in that order.
                    info.summary = Format.format(getString(AppResources.StringRes.settings_content_cache_header_format),
                            usage.first, usage.second)
                }

                bindPreference(findPreference("cache_location"))
                bindPreference(findPreference("cache_size"))

                // Leaves a pending OK result with request code 2 on the hosting SettingsActivity;
                // onActivityResult answers request code 2 by refreshing the content cache summary.
                // The cast requires that this section is hosted by a SettingsActivity.
                val settingsActivity = settingsActivity as SettingsActivity
                settingsActivity.pendingRequestCode = 2
                settingsActivity.pendingResultCode = Activity.RESULT_OK
                settingsActivity.pendingResult = true
            }

            4 -> {    // Tools
                addPreferencesFromResource(AppResources.XmlRes.prefs_tools)

                val url = findPreference("server_baseurl")
                // Each tools value is seeded with its default before binding. This way
                // summaryUpdater shows a real value and not the empty string that bindPreference
                // falls back to.
                if (!prefs.contains("server_baseurl")) {
                    prefs.edit().putString("server_baseurl", "https://prod.api.example").apply()
                }
                bindPreference(url)

                val appVersion = findPreference("app_version_value")
                if (!prefs.contains("app_version_value")) {
                    prefs.edit().putString("app_version_value", PreferencesFragment.appVersion).apply()
                }
                bindPreference(appVersion)

                val flipmagProxyServer = findPreference("flipmag_proxy_server")
                if (!prefs.contains("flipmag_proxy_server")) {
                    prefs.edit().putString("flipmag_proxy_server",
                            "https://cdn.api.example/mag-beta/mag").apply()
                }
                bindPreference(flipmagProxyServer)

                // These keys are not bound. Their summaries come from updateSummary, and their
                // taps open custom dialogs in onPreferenceTreeClick.
                updateSummary(findPreference("locale_override"))
                updateSummary(findPreference("override_rss_html"))
                bindPreference(findPreference("pref_app_mode"))
                bindPreference(findPreference("pref_key_flip_orientation"))
                updateSummary(findPreference("pref_key_force_section_template"))
            }

            5 -> {    // Labs settings
                addPreferencesFromResource(AppResources.XmlRes.prefs_labs)
                bindPreference(findPreference("pref_key_section_layout_display_style"))
            }

            6 -> {    // Configure logs
                addPreferencesFromResource(AppResources.XmlRes.prefs_configure_logs)
                loadLogPreferences()
            }

            7 -> {    // Experiment settings
                addPreferencesFromResource(AppResources.XmlRes.prefs_experiments)

                bindPreference(findPreference("pref_key_first_launch_experiment_override"))
                bindPreference(findPreference("pref_key_new_toc_experiment_override"))
                bindPreference(findPreference("pref_key_briefing_layout_experiment_override"))
            }

            8 -> {
                addPreferencesFromResource(AppResources.XmlRes.prefs_ads)
                val adServerBaseUrl = findPreference("adserver_baseurl")
                // Same seeding as the tools section, this time with adServerDefaultUrl.
                if (!prefs.contains("adserver_baseurl")) {
                    prefs.edit().putString("adserver_baseurl", PreferencesFragment.adServerDefaultUrl).apply()
                }
                bindPreference(adServerBaseUrl)
                bindPreference(findPreference("override_enable_persistent_video_ad"))
                bindPreference(findPreference("override_persistent_video_ad_frequency_cap"))
                // The two override entries are not bound. Their summaries come from updateSummary
                // and read "Not overridden" while unset.
                updatePreferenceSummary("ad_override")
                updatePreferenceSummary("order_override")
                bindPreference(findPreference("dfp_ad_unit_id_override"))
                bindPreference(findPreference("pref_key_enable_dfp_direct_request"))
            }
        }

        // Set after all binding, so restart dialogs and the first-launch reset in summaryUpdater
        // react only to later changes.
        initialized = true

        if (toOpen != null) {
            openedWithDialogKey = true
            val replacePreference = findPreference(toOpen)
            if (replacePreference != null) {
                // Simulates a tap so the requested entry's dialog or screen opens on entry. A key
                // not found on this screen is ignored.
                onPreferenceTreeClick(preferenceScreen, replacePreference)
            }
        }
    }

    /**
     * Refreshes the About summary on every resume. findPreference returns null on screens that
     * have no such entry, hence the check.
     */
    override fun onResume() {
        super.onResume()
        val about = findPreference("pref_about")
        if (about != null) {
            updateSummary(about)
        }
    }

    /**
     * First removes the content guide listener from the watched file and clears both fields, so a
     * new subscription would register afresh. Then it saves the edited notification settings once.
     */
    override fun onDestroy() {
        super.onDestroy()
        val fetcher = contentGuideFetcher
        val listener = contentGuideFetchListener
        if (fetcher != null && listener != null) {
            fetcher.removeListener(listener)
            contentGuideFetcher = null
            contentGuideFetchListener = null
        }

        // save notification settings when they were changed
        if (notificationSettingsChanged) {
            // The map is non-null here, because the flag is set only by click listeners created
            // after loadNotificationPreferences filled it.
            flipboardManager.user.setPushNotificationSettings(notificationSettingsMap!!)
        }
    }

    /**
     * Logs an entry event and then fills the content and social categories with one checkbox per
     * setting id from the config group. A category whose group is missing or empty is removed.
     * When the config has no grouped settings at all, both categories stay as declared in the XML.
     */
    private fun loadNotificationPreferences() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_settings")
                .submit()

        notificationSettingsMap = flipboardManager.user.pushNotificationSettings
        // A user with no stored settings starts from an empty map. Every box then starts
        // as the config's default.
        if (notificationSettingsMap == null) {
            notificationSettingsMap = ArrayMap()
        }
        val settingsGrouped = ServiceConfig.shared().PushNotificationSettingsGrouped
        if (settingsGrouped != null) {
            val category = findPreference("pref_cat_notifications_content") as PreferenceCategory
            val settings = settingsGrouped.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT")
            if (settings == null || settings.isEmpty()) {
                preferenceScreen.removePreference(category)
            } else {
                for (id in settings) {
                    category.addPreference(createNotificationPreference(id))
                }
            }

            val socialCategory = findPreference("pref_cat_notifications_social") as PreferenceCategory
            val socialSettings = settingsGrouped.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL")
            if (socialSettings == null || socialSettings.isEmpty()) {
                preferenceScreen.removePreference(socialCategory)
                // This early return only skips the social loop, which would have nothing to add.
                return
            }
            for (id in socialSettings) {
                socialCategory.addPreference(createNotificationPreference(id))
            }
        }
    }

    /**
     * Makes a checkbox for one push setting. It is not persisted; its state lives in
     * notificationSettingsMap. The checked state takes the user's value, falls back to the config
     * default, and then to false.
     */
    private fun createNotificationPreference(key: String): Preference {
        val preference = FLCheckBoxPreference(parentActivity)
        preference.isPersistent = false
        preference.key = key
        preference.title = flipboardManager.lookupOverride(key)
        val default = Utils.getBoolean(ServiceConfig.shared().PushNotificationSettingsDefaults ?: emptyMap<String, Any>(), key, false)
        preference.isChecked = Utils.getBoolean(notificationSettingsMap, key, default)
        preference.onPreferenceClickListener = Preference.OnPreferenceClickListener { pref ->
            val checkBoxPreference = pref as CheckBoxPreference
            // Flips the value in the map, not the checkbox's value, using the same default. So the
            // first click on an unset setting whose default is true stores false.
            val selected = !Utils.getBoolean(notificationSettingsMap, checkBoxPreference.key, default)
            notificationSettingsMap!!.put(checkBoxPreference.key, selected)
            notificationSettingsChanged = true
            // usage tracking
            val type = checkBoxPreference.title.toString().toLowerCase().replace(" ".toRegex(), "_")
            // The subscribe or unsubscribe action follows the box's isChecked at the moment the
            // click listener runs.
            val action = if (checkBoxPreference.isChecked) UsageEvent.EventAction.subscribe else UsageEvent.EventAction.unsubscribe
            UsageEvent.create(action, UsageEvent.EventCategory.push_message)
                    .set(UsageEvent.CommonEventData.type, type)
                    .submit()
            true
        }
        return preference
    }

    /**
     * Lists one entry per connected service that has a settings class. The whole account category
     * is removed when no configured service has such a class.
     */
    private fun loadAccountPreferences() {
        // collect the services that have a settings class
        var services: ArrayList<ConfigService>? = null
        for (service in flipboardManager.configServices) {
            // The class name is "flipboard.settings." plus the id with its first letter
            // upper-cased, so id "abc" gives "flipboard.settings.Abc". A service counts only if
            // Class.forName finds that class.
            val className = Format.format("flipboard.settings.%s%s", service.id.substring(0, 1).toUpperCase(),
                    service.id.substring(1))
            try {
                Class.forName(className)
                if (services == null) {
                    services = ArrayList<ConfigService>()
                }
                services.add(service)
            } catch (e: ClassNotFoundException) {
                // skip services without settings screen
            }

        }

        val category = findPreference("pref_cat_account_settings") as PreferenceCategory
        if (services == null || services.isEmpty()) {
            val preferenceScreen = findPreference("preference_screen_general") as PreferenceScreen
            preferenceScreen.removePreference(category)
        } else {

            for (service in services) {
                // skip Flipboard service
                if ("flipboard" == service.id) {
                    // The service with id "flipboard" is skipped even when its class exists, and
                    // the next line skips services the user has no account for.
                    continue
                }
                // Only the services the user connected are listed.
                val account = flipboardManager.user.getAccount(service.id) ?: continue
                val loggedInItem = FLPreference(parentActivity)
                loggedInItem.isPersistent = false
                loggedInItem.title = service.name
                loggedInItem.summary = account.userService.screenname
                loggedInItem.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    val intent = Intent(settingsActivity, ServiceSettingsActivity::class.java)
                    intent.putExtra("account_name", service.name)
                    intent.putExtra("account_image", account.userService.profileImageUrl)
                    intent.putExtra("account_username", account.userService.screenname)
                    intent.putExtra("account_id", service.id)
                    // onActivityResult handles request code 5 and restarts the settings activity
                    // on RESULT_OK.
                    startActivityForResult(intent, 5)
                    true
                }
                loggedInItem.setIcon(ServiceIconDrawable(service.icon))
                category.addPreference(loggedInItem)
            }
        }
    }

    /**
     * Adds one checkbox per log name. A click flips that log's enabled flag, shows the new state
     * on the box and persists it in Log.logPrefs.
     */
    private fun loadLogPreferences() {
        val category = findPreference("pref_cat_key_configure_logs") as PreferenceCategory
        for (name in Log.allNames()) {
            val pref = FLCheckBoxPreference(parentActivity)
            pref.key = name
            pref.title = name
            pref.isChecked = Log.getLog(name).enabled
            pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val log = Log.getLog(name)
                val shouldEnable = !log.enabled
                pref.isChecked = shouldEnable
                if (log.enabled != shouldEnable) {
                    log.enabled = shouldEnable
                    val prefs = Log.logPrefs
                    val editor = prefs.edit()
                    // An enabled log is stored as true under its tag. Disabling deletes the key
                    // instead of storing false.
                    if (shouldEnable) {
                        editor.putBoolean(log.tag, true)
                    } else {
                        editor.remove(log.tag)
                    }
                    editor.apply()
                    Log.log(Log.Level.DEBUG, Format.format("%s: logging %s", log.tag, if (log.enabled) "on" else "off"))
                }
                true
            }
            category.addPreference(pref)
        }
    }

    /**
     * This is the entry point for the dialog listener classes. The key must exist on the current
     * screen, because updateSummary takes a non-null Preference.
     */
    internal fun updatePreferenceSummary(key: String) {
        updateSummary(findPreference(key))
    }

    /**
     * Computes summaries from app state, not from a changed value, so it is called on bind, on
     * resume and after dialogs. Keys not listed leave the summary as it is. The branches for the
     * template and the two overrides set the summary themselves and return early.
     */
    private fun updateSummary(preference: Preference) {
        var summary: String? = null
        when (preference.key) {

            "pref_read_later" -> {

                val user = flipboardManager.user
                val readLaterSummary = StringBuilder()
                // Joins the names of the read-later services the user has accounts for, giving for
                // example "A, B", or uses the "none" string when there are none.
                for (service in ServiceConfigStore.getReadLaterServices()) {
                    val account = user.getAccount(service.id)
                    if (account != null) {
                        if (readLaterSummary.length > 0) {
                            readLaterSummary.append(", ")
                        }
                        readLaterSummary.append(service.name)
                    }
                }
                if (readLaterSummary.length == 0) {
                    readLaterSummary.append(resources.getString(AppResources.StringRes.settings_read_later_none))
                }
                summary = readLaterSummary.toString()
            }

            "pref_international_content_guides" -> {

                val currentEdition = flipboardManager.currentEdition
                summary = when {
                    currentEdition != null -> currentEdition.displayName
                    else -> resources.getString(AppResources.StringRes.settings_content_guide_none)
                }
            }

            "pref_muted_sources" -> {

                // The count is the muted authors plus the muted source domains. A count of one
                // uses the singular format, more uses the plural format, and zero uses the "none"
                // string.
                val state = flipboardManager.user.createUserState().state
                var count = 0
                if (state.data != null) {
                    if (state.data.mutedAuthors != null) {
                        count += state.data.mutedAuthors.size
                    }
                    count += state.data.mutedSourceDomains.size
                }
                if (count > 0) {
                    summary = Format.format(
                            resources
                                    .getString(if (count == 1)
                                        AppResources.StringRes.settings_muted_authors_singular_format
                                    else
                                        AppResources.StringRes.settings_muted_authors_plural_format), count)
                } else {
                    summary = resources.getString(AppResources.StringRes.settings_muted_authors_none)
                }
            }

            "pref_widget_updates" -> {
                val widgetManager = FlipboardWidgetManager.getInstanceOrThrow()
                val interval = widgetManager.updateInterval
                when {
                    // An interval above 36000000 reads as daily, any positive value up to that as
                    // hourly, and zero or below as never.
                    interval > 36000000L -> summary = resources.getString(AppResources.StringRes.widget_config_daily)
                    interval > 0 -> summary = resources.getString(AppResources.StringRes.widget_config_hourly)
                    else -> summary = resources.getString(AppResources.StringRes.widget_config_never)
                }
            }

            "pref_reduce_data" -> when (FlipboardManager.instanceStatic.networkManager.mobileDataSetting) {
                "enabled" -> summary = getString(AppResources.StringRes.settings_mobile_data_enabled)
                "ondemand_video_only" -> summary = getString(AppResources.StringRes.settings_mobile_data_not_load_video_but_load_image)
                "ondemand" -> summary = getString(AppResources.StringRes.settings_mobile_data_not_load_video_and_image)
                "disabled" -> summary = getString(AppResources.StringRes.settings_mobile_data_disabled)
            }

            "pref_content_cache" -> {
                // The defaults are "external" and "128MB", so an unset cache gives "<external
                // label>, 128MB".
                val location = prefs.getString("cache_location", "external")
                val sizeLimit = prefs.getString("cache_size", "128MB")
                var summaryString: String? = (if ("external" == location)
                    resources.getString(AppResources.StringRes.settings_content_cache_external)
                else
                    resources.getString(AppResources.StringRes.settings_content_cache_internal))
                summaryString += ", " + sizeLimit

                summary = summaryString
            }

            "locale_override" -> {
                // Shows "System Provided" while no override is stored.
                summary = prefs.getString("locale_override", "System Provided")
            }

            "override_rss_html" -> {
                // Without a stored override, shows the config's template URL, or a localhost
                // placeholder when the config has none.
                summary = prefs.getString("override_rss_html",
                        if (ServiceConfig.shared().FeedTemplateHTMLURLString != null)
                            ServiceConfig.shared().FeedTemplateHTMLURLString
                        else
                            "http://localhost/template.html"
                )
            }

            "pref_key_force_section_template" -> {
                // Reads the companion's forcedSectionTemplate, which showSectionTemplateDialog
                // sets.
                preference.summary = if (forcedSectionTemplate == null) "Not forced" else forcedSectionTemplate!!.name
                return
            }

            "pref_about" -> {
                // Shows the app title string, the version name and the build number, for example
                // "<title> 4.2.1, 1234".
                summary = Format.format("%s %s, %d", getString(AppResources.StringRes.flipboard_app_title), FlipboardManager.versionName, FlipboardManager.buildNumber)
            }

            "ad_override" -> {
                // Both override keys return early, so an unset value reads "Not overridden" and
                // not an empty summary.
                summary = prefs.getString("ad_override", null)
                preference.summary = if (summary != null) summary else "Not overridden"
                return
            }
            "order_override" -> {
                summary = prefs.getString("order_override", null)
                preference.summary = if (summary != null) summary else "Not overridden"
                return
            }
            else -> return
        }
        preference.summary = summary
    }

    /**
     * Handles taps by preference key. Branches that return true consume the tap. All other keys
     * fall through to false, including branches that open a dialog without returning. The numbers
     * passed to IntentLauncher.openSettings match the sectionKey branches in onCreate.
     */
    override fun onPreferenceTreeClick(preferenceScreen: PreferenceScreen, preference: Preference): Boolean {
        when (preference.key) {
            "pref_help" -> {
                HelpshiftHelper.showSupport(settingsActivity)
                return true
            }

            "pref_authorize_web_login" -> {
                IntentLauncher.openWebLogin(settingsActivity, null, "settings")
                return true
            }

            "pref_edit_profile" -> {
                startActivity(Intent(parentActivity, UpdateAccountActivity::class.java))
                return true
            }

            "pref_accounts" -> {
                startActivity(GenericFragmentActivity.createIntent(parentActivity,
                        getString(AppResources.StringRes.your_accounts),
                        2, "settings"))
                return true
            }

            "pref_sign_in" -> {
                // Sign in and sign up differ only in the first flag, true here and false below.
                // Both use request code 6 and signInResultListener.
                AccountLoginActivity.launch(this.settingsActivity, true, false, "settings", 6, false,
                        signInResultListener)
                return true
            }

            "pref_sign_up" -> {
                AccountLoginActivity.launch(this.settingsActivity, false, false, "settings", 6, false,
                        signInResultListener)
                return true
            }

            "pref_sign_out" -> {
                AlertDialogBuilder(parentActivity)
                        .setTitle(Format.format(getString(AppResources.StringRes.confirm_sign_out_title_format), "Example"))
                        .setPositiveButton(AppResources.StringRes.sign_out, DialogInterface.OnClickListener { _, _ ->
                            flipboardManager.logout2(settingsActivity)
                        })
                        .setNegativeButton(AppResources.StringRes.cancel_button, null)
                        .setMessage(AppResources.StringRes.confirm_sign_out_msg_flipboard)
                        .show()

                return true
            }

            "pref_international_content_guides" -> {
                // Uses the cached guide when there is one. Otherwise it subscribes on an IO thread
                // and shows the dialog on the main thread once the callback emits the guide.
                val guide = contentGuide
                if (guide != null) {
                    showContentGuideDialog(guide.editions)
                } else {
                    createContentGuideObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : DefaultSubscriber<ConfigContentGuide>() {
                                override fun onNext(configContentGuide: ConfigContentGuide) {
                                    showContentGuideDialog(configContentGuide.editions)
                                }
                            })
                }
                return true
            }

            "pref_notification_settings" -> {
                IntentLauncher.openSettings(parentActivity, 1, null)
                return true
            }

            "pref_muted_sources" -> {
                startActivityForResult(Intent(parentActivity, MuteActivity::class.java), 4)
                return true
            }

            "pref_advanced" -> {
                IntentLauncher.openSettings(parentActivity, 2, null)
                return true
            }

            "pref_content_cache" -> {
                IntentLauncher.openSettings(parentActivity, 3, null)
                return true
            }

            "pref_content_cache_clear" -> {
                AlertDialogBuilder(parentActivity)
                        .setTitle(AppResources.StringRes.settings_content_cache)
                        .setMessage(AppResources.StringRes.settings_content_cache_confirm)
                        .setNegativeButton(AppResources.StringRes.cancel_button, null)
                        .setPositiveButton(AppResources.StringRes.ok_button, DialogInterface.OnClickListener { _, _ ->
                            ShareHelper.resetCaches()
                            showRestartDialog()
                        })
                        .show()

                return true
            }

            "pref_widget_updates" -> {
                val widgetManager = FlipboardWidgetManager.getInstanceOrThrow()
                val interval = widgetManager.updateInterval
                val prefs = FlipboardWidgetManager.getWidgetPrefs(parentActivity)
                // A stored interval of -1 is rewritten as 0 in the widget preferences before the
                // dialog opens.
                if (interval == -1L) {
                    prefs.edit().putInt("widget_updates", 0).apply()
                }
                // The checked row is 0 for an interval of zero or below, 2 for 7200000 or more,
                // and 1 for anything in between.
                val sel = if (interval <= 0) 0 else if (interval <= 0 || interval >= 7200000L) 2 else 1

                val builder = AlertDialogBuilder(parentActivity)
                        .setTitle(AppResources.StringRes.widget_config_title)
                builder.setSingleChoiceItems(builder.context.resources.getTextArray(AppResources.ArrayRes.pref_widget_updates),
                        sel, WidgetUpdateListener(this, prefs, widgetManager))
                        .show()

            }

            "pref_reduce_data" -> {
                val arrayId = AppResources.ArrayRes.pref_data_usage
                val dataUsage = resources.getStringArray(arrayId)

                var check = -1
                // The rows are ordered enabled 0, ondemand_video_only 1, ondemand 2, disabled 3.
                // An unknown setting leaves check at -1, so no row is checked.
                when (FlipboardManager.instanceStatic.networkManager.mobileDataSetting) {
                    "disabled" -> check = 3
                    "enabled" -> check = 0
                    "ondemand" -> check = 2
                    "ondemand_video_only" -> check = 1
                }

                AlertDialogBuilder(parentActivity)
                        .setTitle(AppResources.StringRes.settings_mobile_data)
                        .setSingleChoiceItems(dataUsage, check, DataUsageListener(this))
                        .show()

            }


            "pref_fetch_for_offline" -> {
                ArticleListener(settingsActivity, flipboardManager.user.sections).show()
            }

            "pref_tools" -> {
                IntentLauncher.openSettings(parentActivity, 4, null)
            }

            "pref_key_labs" -> {
                IntentLauncher.openSettings(parentActivity, 5, null)
            }

            "pref_key_experiments" -> {
                IntentLauncher.openSettings(parentActivity, 7, null)
            }

            "pref_key_ads" -> {
                IntentLauncher.openSettings(parentActivity, 8, null)
            }

            "pref_key_requests_log" -> {
                startActivity(GenericFragmentActivity.createIntent(parentActivity, "Request Log",
                        3, "settings"))
            }

            "pref_key_configure_logs" -> {
                IntentLauncher.openSettings(parentActivity, 6, null)
            }

            "pref_key_changelog" -> {
                // Shows the bundled changelog asset in a WebView inside a dialog.
                val webView = WebView(settingsActivity)
                webView.loadUrl("file:///android_asset/changelog.html")
                AlertDialogBuilder(settingsActivity)
                        .setTitle("Changelog")
                        .setView(webView)
                        .setPositiveButton("Done", null)
                        .show()

            }

            "server_baseurl" -> {
                showServerBaseUrlDialog()
            }

            "app_version_value" -> {
                // The field holds only the numeric part of the stored version. The suffix after it
                // is kept in fPostfix and given to AppVersionSaveListener.
                val editView = View.inflate(activity, AppResources.LayoutRes.basic_edittext_dialog, null)
                val editText = editView.findViewById<FLEditText>(AppResources.IdRes.edit_text)
                editText.setHint(AppResources.StringRes.enter_app_version)
                editText.setRawInputType(InputType.TYPE_CLASS_PHONE)
                editText.keyListener = DigitsKeyListener.getInstance("0123456789.")
                var postfix = ""
                // appVersionPattern splits "4.2.1-override-beta" into "4.2.1", "-override" and
                // "-beta". For "4.2.1" the third group is null and postfix stays empty. A stored
                // value that does not match leaves the field empty.
                val matcher = PreferencesFragment.appVersionPattern.matcher(prefs.getString("app_version_value", appVersion))
                if (matcher.matches()) {
                    val version = matcher.group(1)
                    editText.setText(version)
                    editText.setSelection(version!!.length)
                    postfix = matcher.group(3) ?: ""
                }
                val fPostfix = postfix
                AlertDialogBuilder(parentActivity)
                        .setTitle(AppResources.StringRes.pref_app_version_value)
                        .setView(editView)
                        .setPositiveButton(AppResources.StringRes.done_button, AppVersionSaveListener(this, editText, fPostfix))
                        .setNegativeButton(AppResources.StringRes.cancel_button, null)
                        .setNeutralButton(AppResources.StringRes.default_button, AppVersionDefaultListener(this))
                        .setButtonColor(AppResources.ColorRes.brand_red)
                        .show()
            }

            "flipmag_proxy_server" -> {
                val proxyEditView = View.inflate(activity, AppResources.LayoutRes.basic_edittext_dialog, null)
                val proxyEditText = proxyEditView.findViewById<FLEditText>(AppResources.IdRes.edit_text)
                proxyEditText.setHint(AppResources.StringRes.enter_url)
                proxyEditText.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_VARIATION_URI)
                val defaultProxyServer = "https://cdn.api.example/mag-beta/mag"
                proxyEditText.setText(prefs.getString("flipmag_proxy_server", defaultProxyServer))
                AlertDialogBuilder(parentActivity)
                        .setTitle(AppResources.StringRes.pref_flipmag_proxy_host)
                        .setView(proxyEditView)
                        .setPositiveButton(AppResources.StringRes.done_button, ProxyServerSaveListener(this, proxyEditText))
                        .setNegativeButton(AppResources.StringRes.cancel_button, null)
                        .setNeutralButton(AppResources.StringRes.default_button, ProxyServerResetListener(this))
                        .setButtonColor(AppResources.ColorRes.brand_red)
                        .show()
            }

            "adserver_baseurl" -> {
                showAdServerDialog()
            }

            "ad_override" -> {
                val adOverrideEditView = View.inflate(activity, AppResources.LayoutRes.basic_edittext_dialog, null)
                val adOverrideEditText = adOverrideEditView.findViewById<FLEditText>(AppResources.IdRes.edit_text)
                adOverrideEditText.setHint(AppResources.StringRes.internal_ad_override)
                // Shows a number keyboard only; AdOverrideSaveListener still stores the value as
                // text.
                adOverrideEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER)
                adOverrideEditText.setText(prefs.getString("ad_override", null))
                AlertDialogBuilder(parentActivity)
                        .setTitle(AppResources.StringRes.internal_ad_override)
                        .setView(adOverrideEditView)
                        .setPositiveButton(AppResources.StringRes.confirm_button, AdOverrideSaveListener(this, adOverrideEditText))
                        .setNegativeButton(AppResources.StringRes.cancel_button, null)
                        .setNeutralButton(AppResources.StringRes.default_button, AdOverrideResetListener(this))
                        .show()
            }
            "order_override" -> {
                val orderOverrideEditView = View.inflate(activity, AppResources.LayoutRes.basic_edittext_dialog, null)
                val orderOverrideEditText = orderOverrideEditView.findViewById<FLEditText>(AppResources.IdRes.edit_text)
                orderOverrideEditText.setHint(AppResources.StringRes.internal_order_override)
                orderOverrideEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER)
                orderOverrideEditText.setText(prefs.getString("order_override", null))
                AlertDialogBuilder(parentActivity)
                        .setTitle(AppResources.StringRes.internal_order_override)
                        .setView(orderOverrideEditView)
                        .setPositiveButton(AppResources.StringRes.confirm_button, OrderOverrideSaveListener(this, orderOverrideEditText))
                        .setNegativeButton(AppResources.StringRes.cancel_button, null)
                        .setNeutralButton(AppResources.StringRes.default_button, OrderOverrideResetListener(this))
                        .show()
            }

            "dfp_ad_unit_id_override" -> {
                showDfpAdUnitDialog()
            }

            "locale_override" -> {
                showLocaleDialog()
            }

            "override_rss_html" -> {
                val editView = View.inflate(activity, AppResources.LayoutRes.basic_edittext_dialog, null)
                val editText = editView.findViewById<FLEditText>(AppResources.IdRes.edit_text)
                editText.setHint(AppResources.StringRes.enter_url)
                editText.setText(prefs.getString("override_rss_html", ""))
                editText.hint = "http://localhost/template.html"
                AlertDialogBuilder(parentActivity)
                        .setTitle(AppResources.StringRes.pref_rss_html_location)
                        .setView(editView)
                        .setPositiveButton(AppResources.StringRes.ok_button, RssHtmlSaveListener(this, editText))
                        .setNeutralButton(AppResources.StringRes.default_button, RssHtmlResetListener(this, editText))
                        .setNegativeButton(AppResources.StringRes.cancel_button, null)
                        .show()
            }
            "pref_key_crash" -> {
                // Throws on purpose from the tap handler to produce a test crash.
                throw RuntimeException("Test crash")
            }
            "pref_key_update_prompt" -> {
                ServiceAlerts.showUpdateDialog(settingsActivity)
            }
            "pref_key_rate_me" -> {
                HappyUserTracker.setPending()
                settingsActivity.messageView.showWithIcon(0, resources.getString(AppResources.StringRes.show_rate_me_message))
            }

            "pref_key_force_section_template" -> {
                showSectionTemplateDialog()
            }

            "pref_key_wipe_40_onboarding_state" -> {
                OnboardingPrefs.reset()
            }
            "pref_key_wipe_persistent_hints_usage" -> {
                LocalUsageStore.getInstance().clearAll()
                settingsActivity.messageView.showSuccess(Format.format("Persistent Hints usage cleared!"))
            }
            "pref_key_enable_group_notification", "pref_key_enable_rainbow_underline_in_home" -> {
                showRestartDialog()
            }
        }
        return false
    }

    /**
     * Returns true to accept the new value for the two keys handled here; any other key is
     * rejected with false.
     */
    override fun onPreferenceChange(preference: Preference, value: Any): Boolean {
        when (preference.key) {
            "fullscreen" -> {
                // Applies or clears fullscreen on the settings window at once, before the value is
                // stored.
                if (value as Boolean) {
                    settingsActivity.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                } else {
                    settingsActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
                return true
            }
            "pref_key_autoplay_video_in_feeds" -> {
                // Logs a toggle_on event for both states; only the type label shows whether
                // autoplay is now always or never.
                val feedsAutoplay = if (value as Boolean)
                    resources.getString(AppResources.StringRes.autoplay_video_always)
                else
                    resources.getString(AppResources.StringRes.autoplay_video_never)
                UsageEvent.create(UsageEvent.EventAction.toggle_on, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.type, feedsAutoplay)
                        .submit()
                return true
            }
            else -> return false
        }
    }

    /**
     * Attaches summaryUpdater and runs it once with the stored string, or "" when unset, so the
     * summary is right on first display. This first call is why summaryUpdater checks initialized
     * and serviceSettingsResumed.
     */
    private fun bindPreference(preference: Preference) {
        preference.onPreferenceChangeListener = summaryUpdater
        summaryUpdater.onPreferenceChange(preference, prefs.getString(preference.key, ""))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request 5 comes from the service settings screen. An OK result restarts settings, and no
        // summary is refreshed.
        when (requestCode) {
            5 -> {
                if (resultCode == Activity.RESULT_OK) {
                    settingsActivity.restartActivity()
                }
                return
            }
        }

        // Result code 10 refreshes the read-later summary whatever the request was. Otherwise
        // request code 2 refreshes the content cache summary and request code 4 refreshes the
        // muted sources summary.
        if (resultCode == 10) {
            updatePreferenceSummary("pref_read_later")
        } else if (requestCode == 2) {
            updatePreferenceSummary("pref_content_cache")
        } else if (requestCode == 4) {
            // mute preferences
            updatePreferenceSummary("pref_muted_sources")
        }
    }

    /**
     * Shows a single-choice dialog over the editions. The checked row is the last edition flagged
     * current, or row 0 when none is flagged.
     */
    internal fun showContentGuideDialog(editions: List<ConfigEdition>) {
        var displayNames = arrayOfNulls<CharSequence>(editions.size)
        var checkedItem = 0
        for (i in editions.indices) {

            val edition = editions[i]

            // save displayName
            if (edition.displayName != null) {
                displayNames[i] = edition.displayName
            } else {
                displayNames[i] = ""
            }

            // find current checked item
            if (edition.currentEdition) {
                checkedItem = i
            }
        }

        // Taken before any click, so the listener can clear the old edition's flag.
        val currentEdition = editions[checkedItem]

        AlertDialogBuilder(parentActivity)
                .setTitle(AppResources.StringRes.settings_content_guide_title)
                .setSingleChoiceItems(displayNames, checkedItem, DialogInterface.OnClickListener { dialog, item ->

                    val newEdition = editions[item]

                    // update current edition as selected content guide
                    currentEdition.currentEdition = false
                    newEdition.currentEdition = true

                    // clear caches
                    settingsActivity.sectionCache.clear()

                    // save selected content guide to prefs
                    val language = newEdition.language
                    val locale = newEdition.locale
                    val editor = FlipboardManager.sharedPreferences.edit()
                    // Choosing the system default sentinel removes both stored keys. Any other
                    // edition stores its language and locale.
                    if (language == "language_system" && locale == "locale_system") {
                        editor.remove("content_guide_language").remove("content_guide_locale")
                    } else {
                        editor.putString("content_guide_language", language).putString("content_guide_locale", locale)
                    }
                    editor.apply()
                    // Refreshes the watched guide file while holding the remoteFiles lock. A
                    // missing entry is skipped. The user state and the current edition are then
                    // refreshed too.
                    synchronized(flipboardManager.remoteFiles) {
                        flipboardManager.remoteFiles["contentGuide.json"]?.refresh()
                    }
                    flipboardManager.user.refreshState()
                    flipboardManager.selectCurrentEdition(editions)

                    // update the summary
                    updatePreferenceSummary("pref_international_content_guides")

                    // finish when this screen was opened just for the content guide dialog
                    if (openedWithDialogKey) {
                        settingsActivity.setResult(Activity.RESULT_OK)
                        settingsActivity.finish()
                    }

                }).show()
    }

    /**
     * With BackpressureMode.NONE items go straight to the subscriber. The callback emits at most
     * one guide and then completes or fails.
     */
    private fun createContentGuideObservable(): Observable<ConfigContentGuide> {
        return Observable.create(ContentGuideObservable(this), Emitter.BackpressureMode.NONE)
    }

    /**
     * Server picker. The list holds the stored custom URLs, the defaults and the custom label,
     * sorted. The checked row is the stored host, or none (-1) when the host is not in the list.
     * Done saves a changed choice; Reset restores the default host and empties the custom list.
     */
    internal fun showServerBaseUrlDialog() {
        val baseUrls = prefs.getStringSet("server_base_urls", HashSet<String>()) as HashSet<String>
        baseUrls.addAll(PreferencesFragment.defaultServerUrls)
        val host = prefs.getString("server_baseurl", "https://prod.api.example")
        val current = baseUrls.toTypedArray()

        // One extra slot at the end takes the custom label before the sort.
        val array = Arrays.copyOf(current, current.size + 1)
        array[array.size - 1] = getString(AppResources.StringRes.custom)

        Arrays.sort(array)
        val selected = Arrays.asList(*array).indexOf(host)

        AlertDialogBuilder(parentActivity)
                .setTitle(AppResources.StringRes.pref_server_host)
                .setSingleChoiceItems(array, selected, DialogInterface.OnClickListener { dialog, which ->
                    if (which == 0) {
                        // A tap on row 0 closes the list and opens a URL entry dialog, prefilled
                        // with a template and the cursor placed after the scheme.
                        // ServerUrlAddListener adds the entered URL to the custom set.
                        dialog.dismiss()
                        val editView = View.inflate(activity, AppResources.LayoutRes.basic_edittext_dialog, null)
                        val editText = editView.findViewById<FLEditText>(AppResources.IdRes.edit_text)
                        editText.setHint(AppResources.StringRes.enter_url)
                        editText.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_VARIATION_URI)
                        editText.setText("https://.api.example")
                        editText.setSelection("https://".length)
                        AlertDialogBuilder(parentActivity)
                                .setTitle(AppResources.StringRes.settings_server_baseurl_title)
                                .setView(editView)
                                .setPositiveButton(AppResources.StringRes.add_button, ServerUrlAddListener(this, editText))
                                .setNegativeButton(AppResources.StringRes.cancel_button, null)
                                .setOnDismissListener(ServerUrlDismissListener(this))
                                .show()

                    }
                })
                .setPositiveButton(AppResources.StringRes.done_button, DialogInterface.OnClickListener { dialog, which ->
                    val idx = (dialog as FLAlertDialog).selectedItemPosition
                    val selectedUrl = array[idx]!!
                    // Nothing is saved and no restart is offered when the chosen row equals the
                    // stored host. Otherwise the merged set, defaults included, is saved with its
                    // size.
                    if (selectedUrl != host) {
                        prefs.edit()
                                .putString("server_baseurl", selectedUrl)
                                .putStringSet("server_base_urls", baseUrls)
                                .putInt("server_base_urls_size", baseUrls.size)
                                .apply()

                        // The summary is updated by hand, because writing through prefs.edit does
                        // not call the preference's change listener.
                        summaryUpdater.onPreferenceChange(findPreference("server_baseurl"), selectedUrl)
                        showRestartDialog()
                    }
                })
                .setNegativeButton(AppResources.StringRes.cancel_button, null)
                .setNeutralButton(AppResources.StringRes.reset_button, DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    prefs.edit()
                            .putString("server_baseurl", "https://prod.api.example")
                            .putStringSet("server_base_urls", HashSet<String>())
                            .putInt("server_base_urls_size", 0)
                            .apply()
                    summaryUpdater.onPreferenceChange(findPreference("server_baseurl"), "https://prod.api.example")
                    showRestartDialog()
                })
                .setButtonColor(AppResources.ColorRes.brand_red)
                .show()
    }

    /**
     * Saves the version string, shows it as the summary and offers a restart.
     */
    internal fun setAppVersionValue(value: String) {
        prefs.edit().putString("app_version_value", value).apply()
        summaryUpdater.onPreferenceChange(findPreference("app_version_value"), value)
        showRestartDialog()
    }

    /**
     * Same flow as showServerBaseUrlDialog, but over the ad server URLs. It uses
     * AdServerUrlAddListener for new entries and adServerDefaultUrl for Reset.
     */
    internal fun showAdServerDialog() {
        val baseUrls = prefs.getStringSet("ad_server_base_urls", HashSet<String>()) as HashSet<String>
        baseUrls.addAll(PreferencesFragment.defaultAdServerUrls)
        val host = prefs.getString("adserver_baseurl", "https://ads.example")
        val current = baseUrls.toTypedArray()

        val array = Arrays.copyOf(current, current.size + 1)
        array[array.size - 1] = getString(AppResources.StringRes.custom)

        Arrays.sort(array)
        val selected = Arrays.asList(*array).indexOf(host)

        AlertDialogBuilder(parentActivity)
                .setTitle(AppResources.StringRes.pref_ad_server)
                .setSingleChoiceItems(array, selected, DialogInterface.OnClickListener { dialog, which ->
                    if (which == 0) {
                        dialog.dismiss()
                        val editView = View.inflate(activity, AppResources.LayoutRes.basic_edittext_dialog, null)
                        val editText = editView.findViewById<FLEditText>(AppResources.IdRes.edit_text)
                        editText.setHint(AppResources.StringRes.enter_url)
                        editText.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_VARIATION_URI)
                        editText.setText("http://.api.example")
                        editText.setSelection("http://".length)
                        AlertDialogBuilder(parentActivity)
                                .setTitle(AppResources.StringRes.settings_server_baseurl_title)
                                .setView(editView)
                                .setPositiveButton(AppResources.StringRes.add_button, AdServerUrlAddListener(this, editText))
                                .setNegativeButton(AppResources.StringRes.cancel_button, null)
                                .setOnDismissListener(AdServerUrlDismissListener(this))
                                .show()

                    }
                })
                .setPositiveButton(AppResources.StringRes.done_button, DialogInterface.OnClickListener { dialog, which ->
                    val idx = (dialog as FLAlertDialog).selectedItemPosition
                    val selectedUrl = array[idx]!!
                    if (selectedUrl != host) {
                        prefs.edit()
                                .putString("adserver_baseurl", selectedUrl)
                                .putStringSet("ad_server_base_urls", baseUrls)
                                .putInt("ad_server_base_urls_size", baseUrls.size)
                                .apply()
                        summaryUpdater.onPreferenceChange(findPreference("adserver_baseurl"), selectedUrl)
                        showRestartDialog()
                    }
                })
                .setNegativeButton(AppResources.StringRes.cancel_button, null)
                .setNeutralButton(AppResources.StringRes.reset_button, DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    prefs.edit()
                            .putString("adserver_baseurl", PreferencesFragment.adServerDefaultUrl)
                            .putStringSet("ad_server_base_urls", HashSet<String>())
                            .putInt("ad_server_base_urls_size", 0)
                            .apply()
                    summaryUpdater.onPreferenceChange(findPreference("adserver_baseurl"), PreferencesFragment.adServerDefaultUrl)
                    showRestartDialog()
                })
                .setButtonColor(AppResources.ColorRes.brand_red)
                .show()
    }

    /**
     * Ad unit picker. The list holds the stored ids plus the defaults in set order, unsorted, with
     * "(No Override)" and the custom label as the last two rows. The checked row is the stored
     * override, or none (-1) when nothing is stored.
     */
    internal fun showDfpAdUnitDialog() {
        val dfpAdUnits = prefs.getStringSet("dfp_ad_unit_id_set", HashSet<String>()) as HashSet<String>
        dfpAdUnits.addAll(PreferencesFragment.defaultDfpAdUnitIds)
        val current = dfpAdUnits.toTypedArray<String>()

        val array = Arrays.copyOf(current, current.size + 2)
        array[array.size - 2] = "(No Override)"
        array[array.size - 1] = getString(AppResources.StringRes.custom)

        val host = prefs.getString("dfp_ad_unit_id_override", null)
        val selected = Arrays.asList(*array).indexOf(host)

        AlertDialogBuilder(parentActivity)
                .setTitle(AppResources.StringRes.pref_ad_unit_id_override)
                .setSingleChoiceItems(array, selected, DialogInterface.OnClickListener { dialog, which ->
                    if (which == array.size - 1) {
                        // The last row opens an entry dialog prefilled with a unit path.
                        // DfpUnitIdAddListener adds the entered id to the stored set.
                        dialog.dismiss()
                        val editView = View.inflate(activity, AppResources.LayoutRes.basic_edittext_dialog, null)
                        val editText = editView.findViewById<FLEditText>(AppResources.IdRes.edit_text)
                        editText.setHint(AppResources.StringRes.enter_dfp_unit_id)
                        editText.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_VARIATION_URI)
                        editText.setText("/NETWORK_ID_1/")
                        editText.setSelection(editText.text.length)
                        AlertDialogBuilder(parentActivity)
                                .setTitle(AppResources.StringRes.enter_dfp_unit_id)
                                .setView(editView)
                                .setPositiveButton(AppResources.StringRes.add_button, DfpUnitIdAddListener(this, editText))
                                .setNegativeButton(AppResources.StringRes.cancel_button, null)
                                .setOnDismissListener(DfpUnitIdDismissListener(this))
                                .show()
                    }
                })
                .setPositiveButton(AppResources.StringRes.done_button, DialogInterface.OnClickListener { dialog, which ->
                    val idx = (dialog as FLAlertDialog).selectedItemPosition
                    var selectedUnitId = array[idx]!!
                    if (selectedUnitId != host) {
                        // The second-to-last row clears the override; summaryUpdater then gets ""
                        // as the value.
                        if (idx == array.size - 2) {
                            selectedUnitId = ""
                            prefs.edit().putString("dfp_ad_unit_id_override", null).apply()
                        } else {
                            prefs.edit().putString("dfp_ad_unit_id_override", selectedUnitId).apply()
                        }
                        summaryUpdater.onPreferenceChange(findPreference("dfp_ad_unit_id_override"), selectedUnitId)
                    }
                })
                .setNegativeButton(AppResources.StringRes.cancel_button, null)
                .setNeutralButton(AppResources.StringRes.reset_button, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    // Reset clears both the override and the custom id set.
                    prefs.edit()
                            .putString("dfp_ad_unit_id_override", null)
                            .putStringSet("dfp_ad_unit_id_set", HashSet<String>())
                            .putInt("dfp_ad_unit_id_set_size", 0)
                            .apply()
                    summaryUpdater.onPreferenceChange(findPreference("dfp_ad_unit_id_override"), "")
                })
                .setButtonColor(AppResources.ColorRes.brand_red)
                .show()
    }

    /**
     * Locale picker over localeOptions. A stored locale found in the list selects its row. A
     * stored locale not in the list is shown as an extra first row and selected, so "xx_YY" gives
     * ["xx_YY", "System Provided", "en_US", ...].
     */
    internal fun showLocaleDialog() {
        var selectedLocale = prefs.getString("locale_override", null)
        var selectedIndex = 0
        // The loop starts at 1, so "System Provided" is never matched here, and index 0 also
        // stands for no match.
        for (i in 1 until PreferencesFragment.localeOptions.size) {
            if (PreferencesFragment.localeOptions[i] == selectedLocale) {
                selectedIndex = i
            }
        }

        var options: Array<String> = PreferencesFragment.localeOptions
        if (selectedIndex == 0 && selectedLocale != null && selectedLocale != PreferencesFragment.localeOptions[0]) {
            // Builds a list one entry longer than localeOptions, filled with empty strings. The
            // next lines put the stored locale in slot 0 and copy localeOptions in after it.
            options = arrayOfNulls<String>(PreferencesFragment.localeOptions.size + 1).mapIndexed { index, s -> s ?: "" }.toTypedArray()

            options[0] = selectedLocale
            System.arraycopy(PreferencesFragment.localeOptions, 0, options, 1, PreferencesFragment.localeOptions.size)
        }
        val fOptions = options

        AlertDialogBuilder(parentActivity)
                .setTitle(AppResources.StringRes.pref_locale_override)
                .setSingleChoiceItems(options, selectedIndex, DialogInterface.OnClickListener { dialog, which ->
                    val newLocale = fOptions[which]
                    // The custom row opens a free-text dialog whose Cancel button reopens this
                    // list.
                    if ("Custom..." == newLocale) {
                        dialog.dismiss()
                        val editView = View.inflate(activity, AppResources.LayoutRes.basic_edittext_dialog, null)
                        val editText = editView.findViewById<FLEditText>(AppResources.IdRes.edit_text)
                        editText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                        editText.setHint("en_US")
                        editText.setText(selectedLocale)
                        AlertDialogBuilder(parentActivity)
                                .setTitle("Enter a locale:")
                                .setView(editView)
                                .setPositiveButton(AppResources.StringRes.ok_button, DialogInterface.OnClickListener { _, _ ->
                                    var loc = editText.text.toString().trim { it <= ' ' }.replace(" ", "")
                                    if (loc.isEmpty()) {
                                        prefs.edit().remove("locale_override").apply()
                                    } else {
                                        // An empty entry removes the override. A bare language is
                                        // doubled into language_COUNTRY, so "fr" becomes "fr_FR";
                                        // a value that already has an underscore is stored as
                                        // typed, minus spaces.
                                        val parts = loc.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                                        if (parts.size == 1) {
                                            loc = parts[0] + "_" + parts[0].toUpperCase()
                                        }
                                        prefs.edit().putString("locale_override", loc).apply()
                                    }
                                    editText.setText(loc)
                                    updatePreferenceSummary("locale_override")
                                    showRestartDialog()
                                })
                                .setNegativeButton(AppResources.StringRes.cancel_button, DialogInterface.OnClickListener { _, _ -> showLocaleDialog() })
                                .show()
                        return@OnClickListener
                    }

                    // "System Provided" deletes the override. Every other row is stored as it is,
                    // including a prepended stored value.
                    if ("System Provided" == newLocale) {
                        prefs.edit().remove("locale_override").apply()
                    } else {
                        prefs.edit().putString("locale_override", newLocale).apply()
                    }
                    updatePreferenceSummary("locale_override")
                    showRestartDialog()
                })
                .show()
    }

    /**
     * Row 0 is "Not forced", and rows 1 to n map to availableTemplates2[which - 1]. The choice is
     * kept only in the companion's forcedSectionTemplate; nothing here writes it to preferences.
     */
    private fun showSectionTemplateDialog() {
        val selections = arrayOfNulls<String>(FlipboardManager.instanceStatic.availableTemplates2.size + 1)
        selections[0] = "Not forced"
        var i = 0
        for (template in FlipboardManager.instanceStatic.availableTemplates2) {
            selections[++i] = template.name
        }

        AlertDialogBuilder(parentActivity)
                .setTitle(AppResources.StringRes.pref_force_section_template)
                .setItems(selections, DialogInterface.OnClickListener { _, which ->
                    if (which == 0) {
                        forcedSectionTemplate = null
                    } else {
                        forcedSectionTemplate = FlipboardManager.instanceStatic.availableTemplates2[which - 1]
                    }
                    updatePreferenceSummary("pref_key_force_section_template")
                })
                .show()
    }

    /**
     * Offers an immediate restart through LaunchActivity; "Later" only closes the dialog.
     */
    internal fun showRestartDialog() {
        AlertDialogBuilder(parentActivity)
                .setMessage(AppResources.StringRes.restart_dialog_text)
                .setNegativeButton(AppResources.StringRes.restart_dialog_button_later, null)
                .setPositiveButton(AppResources.StringRes.restart_dialog_button_ok, DialogInterface.OnClickListener { _, _ ->
                    FlipboardManager.restartApp(parentActivity, Intent(parentActivity, LaunchActivity::class.java))
                }).show()
    }

    /**
     * Rx create action. On each subscription it looks up the "contentGuide.json" watched file once
     * and registers a ContentGuideFetchCallback bound to that subscription's emitter. An already
     * registered listener is kept, and the new emitter is not attached until onDestroy clears the
     * fields.
     */
    internal class ContentGuideObservable(val fragment: PreferencesFragment) : Action1<Emitter<ConfigContentGuide>> {
        override fun call(emitter: Emitter<ConfigContentGuide>) {
            // register callback
            val remoteFiles = fragment.flipboardManager.remoteFiles
            if (fragment.contentGuideFetcher == null) {
                fragment.contentGuideFetcher = remoteFiles["contentGuide.json"]
            }

            // Only register a new listener if the old one has been removed.
            if (fragment.contentGuideFetchListener == null) {
                val listener = ContentGuideFetchCallback(this, emitter)
                fragment.contentGuideFetchListener = listener
                // The !! requires that remoteFiles contains "contentGuide.json".
                fragment.contentGuideFetcher!!.addListener(listener)
            }
        }
    }

    companion object {

        /**
         * True when the VM's maximum heap is above 63 MiB (66060288 bytes). The advanced section
         * uses it to decide whether to offer GIF animation.
         */
        @JvmStatic
        val hasLargeHeap = Runtime.getRuntime().maxMemory() > 63 * 1024 * 1024

        /**
         * Held only in memory; nothing in this fragment saves it.
         */
        @JvmStatic
        var forcedSectionTemplate: SectionPageTemplate? = null

        /**
         * Read in the general section, where an empty list disables the matching labs or
         * experiments entry.
         */
        private val labPreferenceKeys = arrayOf("always_allow_rotation", "pref_key_test_activity_lab", "pref_key_hidden_comments_test")

        private val experimentPreferenceKeys = arrayOf("pref_key_first_launch_experiment_override", "pref_key_new_toc_experiment_override", "pref_key_wipe_persistent_hints_usage", "pref_key_briefing_layout_experiment_override")

        /**
         * Matches a version number, an optional repeated "-override" and then any suffix starting
         * with a dash.
         */
        private val appVersionPattern = Pattern.compile("([0-9\\.]+)(-override)*(-.*)*")

        /**
         * These default sets are merged into the stored custom sets each time the pickers open, so
         * the defaults always appear in the lists.
         */
        private val defaultServerUrls = HashSet(Arrays.asList("https://prod.api.example", "https://bogus.api.example", "https://gumby.api.example", "https://china.api.example", "https://staging.api.example"))

        private val defaultAdServerUrls = HashSet(Arrays.asList("https://ad-beta.api.example", "https://ads.example"))

        private val defaultDfpAdUnitIds = HashSet(Arrays.asList("/NETWORK_ID_2/adx_mraid_300x600", "/NETWORK_ID_2/adx_mraid_300x250", "/NETWORK_ID_1/adx_native_test", "/NETWORK_ID_1/testing/static_fsa", "/NETWORK_ID_1/testing/static_fsa_multilink", "/NETWORK_ID_1/testing/cinemaloop_vertical", "/NETWORK_ID_1/testing/cinemaloop_horizontal", "/NETWORK_ID_1/briefing/testing", "/6499/example/native", "/6499/example/native-video", "/6499/example/native-backfill"))

        val defaultPreferenceValue: String = Integer.toString(2)

        /**
         * showLocaleDialog treats the first and last entries specially; every other entry is
         * stored as picked.
         */
        private val localeOptions = arrayOf("System Provided", "en_US", "en_UK", "en_AU", "en_CA", "fr_FR", "de_DE", "es_ES", "it_IT", "nl_NL", "ja_JP", "zh_CN", "zh_TW", "zh_HK", "ko_KR", "pt_BR", "pt_PT", "Custom...")

        val adServerDefaultUrl: String
            get() {
                return "https://ads.example"
            }

        /**
         * Puts the section key and the optional dialog key into the arguments. A null dialog key
         * makes onCreate open nothing.
         */
        @JvmStatic
        fun newInstance(sectionKey: Int, dialogKey: String?): PreferencesFragment {
            val fragment = PreferencesFragment()
            val args = Bundle(1)
            args.putInt("pref_section_key", sectionKey)
            args.putString("pref_dialog", dialogKey)
            fragment.arguments = args
            return fragment
        }

        val appVersion: String
        internal val appVersionBase: String
        /**
         * appVersionBase is the numeric part of versionName, so "4.2.1-beta" gives "4.2.1".
         */
        init {
            appVersion = FlipboardManager.versionName
            val matcher = PreferencesFragment.appVersionPattern.matcher(PreferencesFragment.appVersion)
            matcher.matches()
            appVersionBase = matcher.group(1)
        }
    }
}
