/*
 * Tracks one visit to a section and reports it as usage analytics. startSession records the start
 * time and sends an enter event to both the usage tracker and Firebase. pauseSession and
 * resumeSession add up paused time, and the caller pushes flip, tap and sub-activity totals
 * through the setters. trackItemDisplayed and onItemTapped report each item at most once per
 * visit, using the item sets in Values. endSession must follow startSession: it sends a viewed
 * event built from the active time and counters, then replaces the session with fresh Values.
 */
package flipboard.gui.section

import android.os.Bundle
import android.os.SystemClock
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.EventBus
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.Log

/**
 * When logSuccess is true, the viewed event carries a success flag, and reaching the end of the
 * feed sends an extra end_of_feed event.
 */
class SectionUsageTracker(private val logSuccess: Boolean = false) {

    /**
     * This holds the start of the open pause in elapsedRealtime milliseconds; 0 means no pause is
     * open, and resumeSession checks that before adding time.
     */
    private var pauseStartTime: Long = 0

    /**
     * endSession swaps in a new Values object, so counters and item sets never carry over into the
     * next visit.
     */
    var session = Values()
        private set

    /**
     * This is mutable state for a single visit, with times in elapsedRealtime milliseconds; the
     * item sets remove duplicates through FeedItem equality and hashing.
     */
    data class Values(
            var sessionStartTime: Long = 0,

            var pausedTime: Long = 0,

            var itemTappedCount: Int = 0,

            var flipCount: Int = 0,

            var subActivitiesTime: Long = 0,

            var reachedEndOfFeed: Boolean = false,

            var paused: Boolean = false,

            var sessionActive: Boolean = false
    ) {
        /**
         * An item in this set has already had a display_item event, so later calls for it are
         * ignored.
         */
        val displayedItems = HashSet<FeedItem>()

        val viewedItems = HashSet<FeedItem>()

        /**
         * The size of this set is reported as number_items, which differs from itemTappedCount
         * because that value comes from the caller.
         */
        val tappedItems = HashSet<FeedItem>()

        private val shownAds = HashSet<Ad>()
    }

    /**
     * This is foreground time, computed as elapsed since the start minus total paused time; for
     * example, a start at 10000, now at 70000 and 15000 paused gives 45000. It only reflects
     * pauses that have been closed by resumeSession.
     */
    private val activeTime: Long
        get() = SystemClock.elapsedRealtime() - session.sessionStartTime - session.pausedTime

    /**
     * The caller keeps running totals; these setters overwrite the stored values rather than
     * adding to them.
     */
    fun setFlipCount(flipCount: Int) {
        session.flipCount = flipCount
    }

    fun setTapCount(tapCount: Int) {
        session.itemTappedCount = tapCount
    }

    fun setSubActivitiesTime(subActivitiesTime: Long) {
        session.subActivitiesTime = subActivitiesTime
    }

    /**
     * Setting sessionActive lets pause and resume take effect; a restart resets the start time but
     * keeps any pausedTime already gathered.
     */
    fun startSession(section: Section, navFrom: String) {
        session.sessionActive = true
        session.sessionStartTime = SystemClock.elapsedRealtime()
        UsageTracker.createUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
                .set(UsageEvent.CommonEventData.nav_from, navFrom).submit(true)

        // Track launch of section in Firebase
        val firebaseAnalytics = FlipboardManager.instance.firebaseAnalytics
        // Title and feed type are only added to the Firebase bundle when they are non-null.
        val itemBundle = Bundle()
        itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, section.tocSection.remoteid)
        itemBundle.putString(FirebaseAnalytics.Param.SOURCE, navFrom)
        section.displayTitle?.let {
            itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, it)
        }
        section.tocSection.feedType?.let {
            itemBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, it)
        }
        firebaseAnalytics.logEvent("section_enter", itemBundle)
    }

    fun pauseSession() {
        if (session.sessionActive) {
            // A second pause before a resume moves the pause start forward, so only time from the
            // latest pause is later subtracted.
            pauseStartTime = SystemClock.elapsedRealtime()
            session.paused = true
        }
    }

    fun resumeSession() {
        if (session.sessionActive) {
            // Without this guard, a resume with no pause would subtract the raw elapsedRealtime
            // value.
            if (pauseStartTime > 0) {
                session.pausedTime += SystemClock.elapsedRealtime() - pauseStartTime
                pauseStartTime = 0
            }
            session.paused = false
        }
    }

    /**
     * Used for tracking display of each item in the Feed
     */
    fun trackItemDisplayed(section: Section, item: FeedItem, position: Int) {
        if (!session.displayedItems.contains(item)) {
            session.displayedItems.add(item)
            UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                    .set(UsageEvent.CommonEventData.partner_id, section.meta.partnerId)
                    .set(UsageEvent.CommonEventData.item_partner_id, item.partnerID)
                    .set(UsageEvent.CommonEventData.display_style, "story_roundup")
                    .set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
                    .set(UsageEvent.CommonEventData.view_count, position).submit(true)
        }
    }

    fun onItemTapped(section: Section, item: FeedItem, navFrom: String) {
        // Only the first tap on an item in a visit sends a tap event.
        if (!session.tappedItems.contains(item)) {
            session.tappedItems.add(item)
            UsageTracker.trackItemTapped(section, item, navFrom)

            // Log the rate-me alert if the item is a rate-me item
            if (item.isRateMe) {
                // The count lives in default preferences, so it carries across visits: a stored 2
                // is sent as 3, and then 3 is written back.
                val numberTimesShow = FlipboardManager.instance.defaultPreferences.getInt("rate_me_shown_count", 0) + 1
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert).set(UsageEvent.CommonEventData.type, "rate_app").set(UsageEvent.CommonEventData.number_items, numberTimesShow).submit()
                FlipboardManager.instance.defaultPreferences.edit().putInt("rate_me_shown_count", numberTimesShow).apply()
            }
        }
    }

    fun endSession(section: Section, navFrom: String) {
        // This closes an open pause so the paused interval is excluded from activeTime before it
        // is read below.
        if (session.paused) {
            resumeSession()
        }
        val event = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
        event.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
        event.set(UsageEvent.CommonEventData.partner_id, section.meta.partnerId)
        event.set(UsageEvent.CommonEventData.item_density_override, section.prominenceOverrideType)
        event.set(UsageEvent.CommonEventData.ad_type, section.subtitle)
        event.set(UsageEvent.CommonEventData.referring_section_id, section.description)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
        event.set(UsageEvent.CommonEventData.layout_time_spent, activeTime)
        event.set(UsageEvent.CommonEventData.tap_count, session.itemTappedCount)
        event.set(UsageEvent.CommonEventData.number_items, session.tappedItems.size)
        event.set(UsageEvent.CommonEventData.flip_count, session.flipCount)

        if (logSuccess) {
            event.set(UsageEvent.CommonEventData.success, if (session.reachedEndOfFeed) 1 else 0)
        }

        // Total time is the active time plus whatever sub-activity time the caller reported.
        val timeSpent = activeTime + session.subActivitiesTime

        // 43200000 ms is 12 hours. A total outside 0 to 12 hours is left off the event and logged,
        // but the event is still sent; for example, 3600000 plus 600000 gives 4200000, which is
        // sent.
        if (timeSpent <= 43200000L && timeSpent >= 0) {
            event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        } else {
            Log.main.info("time_spent in section is too high/low to be accurate")
        }

        // The paywall fields are only attached for subscription content services.
        if (Account.isSubscriptionService(section.contentServiceName)) {
            val user = FlipboardManager.instance.user
            val serviceName = section.contentServiceName
            event.set(UsageEvent.CommonEventData.partner_paywall_status, user.getEntitlementState(serviceName))
            event.set(UsageEvent.CommonEventData.partner_paywall_access_level, user.getSubscriptionLevel(serviceName))
        }

        event.submit(true)
        if (session.reachedEndOfFeed && logSuccess) {
            UsageTracker.createUsageEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section).set(UsageEvent.CommonEventData.method, "never_load_more").submit()
        }

        // The reset happens after submission, so both events above read this visit's values.
        session = Values()
    }

    companion object {
        @JvmField
        val listeners = EventBus<SectionEvent>()
    }
}
