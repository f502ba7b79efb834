package flipboard.service

import android.content.SharedPreferences
import flipboard.model.FeedItem

/**
 * Kotlin shorthands for starting section updates through [SectionUpdater].
 */
fun refreshSection(section: Section, wasAutoRefresh: Boolean): Boolean = SectionUpdater.refreshSection(section, wasAutoRefresh)

fun refreshSections(sections: Collection<Section>, wasAutoRefresh: Boolean): Boolean = SectionUpdater.refreshSections(sections, wasAutoRefresh)

/** Refreshes the section together with the pinned sections, which the server puts up front. */
fun updateSection(section: Section, wasAutoRefresh: Boolean, pins: List<Section>? = null): Boolean =
        SectionUpdater.refreshSection(section, wasAutoRefresh, extraSections = pins)

fun loadMoreItems(section: Section) = SectionUpdater.loadMore(section)

/** The item an activity item (a like, a flip) is about, or null for other items. */
fun unwrapActivityItem(item: FeedItem): FeedItem? = if (item.isActivityItem()) item.refersTo else null

fun sharedPreferences(): SharedPreferences = FlipboardManager.getDefaultPreferences()
