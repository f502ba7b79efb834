package flipboard.usage

import android.content.Intent
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events of the detail view; see [UsageTracker].
 */
object UsageHelper {
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem?, target: String?): UsageEvent =
            UsageTracker.createEvent(category, action, section, item, target)

    @JvmStatic
    fun getMethod(item: FeedItem): String? = UsageTracker.getMethod(item)

    /** How an item is laid out: with an image or as text. */
    @JvmStatic
    fun getDisplayStyle(item: FeedItem): String = if (item.availableImage != null) "image" else "text"

    @JvmStatic
    fun logWidgetItemOpened(intent: Intent?, sectionId: String?, itemId: String?, item: FeedItem?) =
            UsageTracker.logIntentUsage(intent, sectionId, itemId, item)
}
