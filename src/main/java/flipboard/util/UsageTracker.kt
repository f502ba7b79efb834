package flipboard.util

import android.content.Context
import flipboard.model.Ad
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events of the first-launch, sign-in and board creation screens. Events of a first launch
 * go to the firstlaunch category, the others to general.
 */
object UsageTracker {

    private fun category(firstLaunch: Boolean) =
            if (firstLaunch) UsageEvent.EventCategory.firstlaunch else UsageEvent.EventCategory.general

    /** A sign-in page was entered. */
    @JvmStatic
    fun log(firstLaunch: Boolean, pageName: String, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, category(firstLaunch))
                .set(UsageEvent.CommonEventData.type, pageName)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    /** A sign-in method was picked. */
    @JvmStatic
    fun log(firstLaunch: Boolean, navFrom: String?, method: AccountHelper.SignInMethod) {
        UsageEvent.create(UsageEvent.EventAction.login, category(firstLaunch))
                .set(UsageEvent.CommonEventData.target_id, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    /**
     * The sign-in screen was left on pageName, with success 1 after signing in or signing up and 0
     * otherwise. The method tells an existing account (and signing in) from a new one.
     */
    @JvmStatic
    fun log(firstLaunch: Boolean, loginFlow: Boolean, pageName: String, navFrom: String?, signInMethod: AccountHelper.SignInMethod?,
            existingAccount: Boolean, credential: AccountHelper.UserCredential?, success: Int) {
        val method = if (existingAccount || (signInMethod == null && loginFlow)) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user
        val event = UsageEvent.create(UsageEvent.EventAction.exit, category(firstLaunch))
                .set(UsageEvent.CommonEventData.type, pageName)
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, success)
        if (signInMethod != null) {
            event.set(UsageEvent.CommonEventData.target_id, signInMethod)
        }
        if (credential != null && credential.smartLockUsed) {
            event.set(UsageEvent.CommonEventData.target_type, if (credential.savedCredential) "saved_credential" else "sign_in_hint")
        }
        event.submit()
    }

    /** The kind of user outside of a first launch. */
    @JvmStatic
    fun methodData(): UsageEvent.MethodEventData =
            if (FlipboardManager.instance.user.isLoggedIn()) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.anonymous_user

    @JvmStatic
    fun isOffline(context: Context): Boolean = !FlipboardManager.instance.networkManager.isConnected()

    /** Counts a showing of a first-launch screen under "app_view_count". */
    @JvmStatic
    fun track(context: Context) {
        val prefs = FlipboardManager.defaultPreferences
        prefs.edit().putInt("app_view_count", prefs.getInt("app_view_count", 0) + 1).apply()
    }

    @JvmStatic
    fun trackFirstLaunchComplete() {
        UsageEvent.create(UsageEvent.EventAction.complete, UsageEvent.EventCategory.firstlaunch).submit()
    }

    /** A board creation event, to which the caller adds its data before submitting it. */
    @JvmStatic
    fun create(action: UsageEvent.EventAction): UsageEvent =
            UsageEvent.create(action, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, "board_creation")

    /** Board creation started, for the section (and its root topic) the board is made from. */
    @JvmStatic
    fun trackStart(sectionId: String?, rootTopicId: String?, navFrom: String?) {
        create(UsageEvent.EventAction.enter)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.target_id, rootTopicId)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    @JvmStatic
    fun getAdType(ad: Ad): String? = ad.ad_type
}

typealias BoardCreationUsage = UsageTracker
