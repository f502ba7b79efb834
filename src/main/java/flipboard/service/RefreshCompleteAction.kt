/*
 * Runs when a section's refresh stream completes; with a positive limit it stamps the refresh
 * time, saves the section and, for a manual refresh whose items form a prefix of the pre-refresh
 * list, emits SectionRefreshed.
 */
package flipboard.service

import flipboard.model.FeedItem
import rx.functions.Action0

internal class RefreshCompleteAction(private val limit: Int, private val section: Section, private val wasAutoRefresh: Boolean, private val previousItems: List<FeedItem>) : Action0 {
    override fun call() {
        if (limit > 0) {
            section.setLastRefreshTime(System.currentTimeMillis())
            Section.saveSection(section)
            if (!wasAutoRefresh && section.items == previousItems.take(section.items.size)) {
                Section.sectionEvents.emit(Section.SectionEvent.SectionRefreshed(section))
            }
        }
    }
}
