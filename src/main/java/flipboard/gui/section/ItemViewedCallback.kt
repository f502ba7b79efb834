/*
 * Reports how long an item was on screen when its service callback is released. The elapsed time
 * is posted to the section usage listeners under the section's remote id, and it is also submitted
 * as an item-viewed usage event.
 */
package flipboard.gui.section

import android.os.SystemClock
import flipboard.activities.FlipboardActivity
import flipboard.model.PostItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker

/**
 * Reports how long an item was viewed.
 */

internal class ItemViewedCallback(private val startTime: Long, private val section: Section, private val item: PostItem) : FlipboardActivity.ServiceCallback {
    override fun release() {
        // startTime must be taken from SystemClock.elapsedRealtime, so the difference is in
        // milliseconds.
        val timeSpent = SystemClock.elapsedRealtime() - startTime

        SectionUsageTracker.listeners.post(SectionEvent(section.tocSection.remoteid, timeSpent))

        UsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item.legacyItem, null).apply {
            // The method field is only added for post items, while time spent is always recorded.
            if (item.legacyItem.isPost) {
                set(UsageEvent.CommonEventData.method, UsageTracker.getMethod(item.legacyItem))
            }

            set(UsageEvent.CommonEventData.time_spent, timeSpent)
        }.submit()
    }
}
