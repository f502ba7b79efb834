package flipboard.gui.search

import com.google.firebase.perf.metrics.Trace
import flipboard.model.SearchResultItem
import flipboard.toolbox.EventBus
import flipboard.toolbox.usage.UsageEvent

/**
 * The search screen's event bus and its usage logging.
 */
object SearchHelper {
    sealed class SearchEvent {
        /** The stored recent searches changed. */
        class RecentSearchesUpdatedEvent : SearchEvent()

        /** Typeahead results for a typed query arrived. */
        class SearchResultsEvent(val query: String, val results: List<SearchResultItem>) : SearchEvent()
    }

    val eventBus = EventBus<SearchEvent>()

    /**
     * Maps the feed type of a result to the category of the tab that lists it.
     */
    fun tabCategoryMap(): Map<String, String> = mapOf(
            SearchResultItem.FEED_TYPE_TOPIC to "topic",
            SearchResultItem.FEED_TYPE_MAGAZINE to "magazine",
            SearchResultItem.FEED_TYPE_KEYWORD_SEARCH to "story",
            "profile" to "profile")

    fun logSearchOpen() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search).submit()
    }

    fun logTabTap(enteredText: String, lastQuery: String, action: String) {
        logSearchEvent(enteredText, lastQuery, action)
    }

    fun logSearchEvent(enteredText: String?, lastQuery: String?, action: String) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.search_term, lastQuery?.takeIf { it.isNotEmpty() } ?: enteredText)
                .set(UsageEvent.CommonEventData.method, action)
                .submit()
    }

    /**
     * Logs a finished search and stops its trace.
     *
     * @param topResult 1 when the results held a top result
     * @param success 1 when the search succeeded
     */
    fun logSearch(query: String, lastQuery: String, totalResults: Int, action: String, topResult: Int, navFrom: String,
                  timeSpent: Long, success: Int, trace: Trace?) {
        trace?.stop()
        UsageEvent.create(UsageEvent.EventAction.search, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.search_term, query.ifEmpty { lastQuery })
                .set(UsageEvent.CommonEventData.method, action)
                .set(UsageEvent.CommonEventData.number_items, totalResults)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.time_spent, timeSpent)
                .set(UsageEvent.CommonEventData.success, success)
                .submit()
    }

    fun logItemClicked(enteredText: String, lastQuery: String, type: Int, item: SearchResultItem, secondaryTabNavigation: Int,
                       tab: String, timeToClick: Long) {
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.search_term, lastQuery.ifEmpty { enteredText })
                .set(UsageEvent.CommonEventData.target_id, item.remoteid)
                .set(UsageEvent.CommonEventData.type, item.feedType)
                .set(UsageEvent.CommonEventData.nav_from, tab)
                .set(UsageEvent.CommonEventData.time_spent, timeToClick)
                .submit()
    }
}
