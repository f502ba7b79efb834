package flipboard.usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events of social actions; see [UsageTracker].
 */
object UsageEvents {
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem?, target: String?): UsageEvent =
            UsageTracker.createEvent(category, action, section, item, target)

    /** A tap on the flip button of an item in a kind of section. */
    @JvmStatic
    fun createFlipTap(feedType: String?, navFrom: String?): UsageEvent =
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.item)
                    .set(UsageEvent.CommonEventData.type, feedType)
                    .set(UsageEvent.CommonEventData.target_type, "flip")
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
}
