package flipboard.model

/**
 * A row of the search suggestions: a header, or a search to run, of the trending or the recent
 * kind.
 */
class SuggestedSearchItem(val itemText: String, val isHeaderTitle: Boolean, val type: Int) {
    companion object {
        const val TYPE_TRENDING = 0
        const val TYPE_RECENT = 1
    }
}
