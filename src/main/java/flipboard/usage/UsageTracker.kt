package flipboard.usage

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.util.AccountHelper

/**
 * Builds and sends the app's usage events: for sections and items, the login and first-launch
 * screens, and launches from notifications and widgets.
 */
object UsageTracker {
    private const val EXTRA_NAV_FROM = "flipboard.extra.navigating.from"

    /**
     * An event about a section and, optionally, one of its items. target names where an item went
     * (a share target, a service) when there is one.
     */
    @JvmStatic
    @JvmOverloads
    fun createEvent(category: EventCategory, action: EventAction, section: Section?, item: FeedItem? = null, target: String? = null): UsageEvent {
        val event = UsageEvent.create(action, category)
        if (section != null) {
            event.set(CommonEventData.section_id, section.tocSection.remoteid)
            event.set(CommonEventData.partner_id, section.meta.partnerId)
            event.set(CommonEventData.type, section.tocSection.feedType)
        }
        if (item != null) {
            event.set(CommonEventData.item_id, item.id)
            event.set(CommonEventData.item_type, item.type)
            event.set(CommonEventData.url, item.sourceURL)
            event.set(CommonEventData.item_partner_id, item.partnerID)
        }
        if (target != null) {
            event.set(CommonEventData.target_id, target)
        }
        return event
    }

    /** An event of the named action about a kind of section; used for menu actions. */
    @JvmStatic
    fun createEvent(feedType: String?, action: String): UsageEvent =
            UsageEvent.create(EventAction.valueOf(action), EventCategory.section).set(CommonEventData.type, feedType)

    @JvmStatic
    @JvmOverloads
    fun create(category: EventCategory, action: EventAction, section: Section?, item: FeedItem? = null, target: String? = null): UsageEvent =
            createEvent(category, action, section, item, target)

    @JvmStatic
    fun create(action: EventAction): UsageEvent = UsageEvent.create(action, EventCategory.general)

    @JvmStatic
    fun createUsageEvent(category: EventCategory, action: EventAction, section: Section?): UsageEvent =
            createEvent(category, action, section)

    /** A share of something from a kind of section. */
    @JvmStatic
    fun forSection(feedType: String?, navFrom: String?): UsageEvent =
            UsageEvent.create(EventAction.share, EventCategory.section)
                    .set(CommonEventData.type, feedType)
                    .set(CommonEventData.nav_from, navFrom)

    @JvmStatic
    fun trackItemTapped(section: Section, item: FeedItem, navFrom: String?) {
        createEvent(EventCategory.item, EventAction.enter, section, item).set(CommonEventData.nav_from, navFrom).submit()
    }

    @JvmStatic
    fun trackItemTappedAtPosition(section: Section, item: FeedItem, position: Int) {
        createEvent(EventCategory.item, EventAction.enter, section, item).set(CommonEventData.page_num, position).submit()
    }

    /** A tap on an item of a roundup (a group of similar stories) at the given index. */
    @JvmStatic
    fun recordRoundupTap(section: Section, item: FeedItem, index: Int) {
        createEvent(EventCategory.item, EventAction.enter, section, item)
                .set(CommonEventData.method, "roundup")
                .set(CommonEventData.page_num, index)
                .submit()
    }

    /** How an item is shown: its type, e.g. "post", "video" or "status". */
    @JvmStatic
    fun getUsageMethod(item: FeedItem): String? = item.type

    @JvmStatic
    fun getMethod(item: FeedItem): String? = getUsageMethod(item)

    @JvmStatic
    fun getAdType(ad: Ad?): String? = ad?.ad_type

    /** What an ad that led to a section is recorded as. */
    @JvmStatic
    fun getAdKey(ad: Ad?): String? = ad?.let { it.sub_type ?: it.ad_type }

    // Login and first launch

    /** The login screen showed a page. */
    @JvmStatic
    fun log(firstLaunch: Boolean, pageName: String?, navFrom: String?) {
        UsageEvent.create(EventAction.enter, category(firstLaunch))
                .set(CommonEventData.type, pageName)
                .set(CommonEventData.nav_from, navFrom)
                .submit()
    }

    /** A sign-in method was picked. */
    @JvmStatic
    fun log(firstLaunch: Boolean, navFrom: String?, method: AccountHelper.SignInMethod) {
        UsageEvent.create(EventAction.click, category(firstLaunch))
                .set(CommonEventData.method, method.name)
                .set(CommonEventData.nav_from, navFrom)
                .submit()
    }

    /** A login attempt ended; success is 1 for a login, 0 for an abandoned one. */
    @JvmStatic
    fun log(firstLaunch: Boolean, loginFlow: Boolean, pageName: String?, navFrom: String?, method: AccountHelper.SignInMethod?,
            existingAccount: Boolean, credential: AccountHelper.UserCredential?, success: Int) {
        UsageEvent.create(EventAction.login, category(firstLaunch))
                .set(CommonEventData.type, pageName)
                .set(CommonEventData.method, method?.name)
                .set(CommonEventData.target_type, if (existingAccount || loginFlow) "existing_user" else "new_user")
                .set(CommonEventData.nav_from, navFrom)
                .set(CommonEventData.success, success)
                .submit()
    }

    /** How the user came to the email page. */
    @JvmStatic
    fun methodData(): UsageEvent.MethodEventData =
            if (FlipboardManager.instance.user.hasNoFlipboardAccount()) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user

    @JvmStatic
    fun isOffline(context: Context): Boolean = !FlipboardManager.instance.networkManager.isConnected()

    @JvmStatic
    fun logDisplayed(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(EventAction.display, EventCategory.general).set(CommonEventData.type, type).set(CommonEventData.method, method).submit()
    }

    @JvmStatic
    fun logTapped(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(EventAction.tap_action, EventCategory.general).set(CommonEventData.type, type).set(CommonEventData.method, method).submit()
    }

    @JvmStatic
    fun onOnboardingComplete() {
        UsageEvent.create(EventAction.complete, EventCategory.firstlaunch).submit()
    }

    @JvmStatic
    fun trackFirstLaunchComplete() = onOnboardingComplete()

    /** A first-launch screen was shown. */
    @JvmStatic
    fun track(activity: Activity) {
        UsageEvent.create(EventAction.enter, EventCategory.firstlaunch).set(CommonEventData.type, activity.javaClass.simpleName).submit()
    }

    @JvmStatic
    fun onActivityResumed(activity: Activity) = track(activity)

    /** The app was opened from an intent (a notification, a widget) to a section or an item. */
    @JvmStatic
    fun logIntentUsage(intent: Intent?, sectionId: String?, itemId: String?, item: FeedItem?) {
        val navFrom = intent?.getStringExtra(EXTRA_NAV_FROM) ?: return
        UsageEvent.create(EventAction.enter, if (item != null || itemId != null) EventCategory.item else EventCategory.section)
                .set(CommonEventData.section_id, sectionId)
                .set(CommonEventData.item_id, itemId ?: item?.id)
                .set(CommonEventData.nav_from, navFrom)
                .submit()
    }

    private fun category(firstLaunch: Boolean) = if (firstLaunch) EventCategory.firstlaunch else EventCategory.general
}
