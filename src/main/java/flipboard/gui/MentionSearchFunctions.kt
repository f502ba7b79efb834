package flipboard.gui

import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1

/**
 * Turns a profile search response into its result items, over all its categories.
 */
class ProfileMapper : Func1<SearchResultStream?, Observable<SearchResultItem>> {
    override fun call(stream: SearchResultStream?): Observable<SearchResultItem> {
        val items = stream?.searchResultCategories.orEmpty().flatMap { it.searchResultItems.orEmpty() }
        return Observable.from(items)
    }
}

/**
 * Key by which mention suggestions are told apart: the same user found twice is shown once.
 */
class ResultTransform : Func1<SearchResultItem, String?> {
    override fun call(item: SearchResultItem): String? = item.userid
}

/**
 * Records the "@name" searched for on a suggestion; picking it replaces what is typed by then
 * (FLMentionEditText.convertSelectionToString).
 */
class SearchTermHandler(private val searchTerm: String) : Action1<SearchResultItem> {
    override fun call(item: SearchResultItem) {
        item.searchTerm = searchTerm
    }
}

/**
 * Shows the suggestions found for sequence, unless the text has changed since (currentSequence
 * gives the text the latest search was started for).
 */
class SearchResultsHandler(private val field: FLMentionEditText, private val sequence: CharSequence,
                           private val currentSequence: () -> CharSequence?) : Action1<List<SearchResultItem>> {
    override fun call(items: List<SearchResultItem>) {
        if (currentSequence() === sequence) {
            field.setSearchResults(items)
        }
    }
}
