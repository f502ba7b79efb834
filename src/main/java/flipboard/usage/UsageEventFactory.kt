/*
 * Passes each call to UsageTracker.createEvent, which takes an event from the shared pool and
 * fills in the section and item fields.
 */
package flipboard.usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events of the flip composer; see [UsageTracker].
 */
object UsageEventFactory {
    /**
     * The event comes back unsubmitted, so the caller adds its data and then calls submit.
     */
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem?, target: String?): UsageEvent =
            UsageTracker.createEvent(category, action, section, item, target)
}
