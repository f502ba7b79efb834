package flipboard.gui.search

import flipboard.model.SearchResultItem

/**
 * A row of a search results tab. [viewType] picks the row layout in SearchResultAdapter.
 */
abstract class ResultItem(val viewType: Int)

class TopicTagResultItem(val searchResultItem: SearchResultItem) : ResultItem(0)

class MagazineResultItem(val searchResultItem: SearchResultItem) : ResultItem(1)

class GeneralResultItem(val searchResultItem: SearchResultItem) : ResultItem(2)

/**
 * Loads more results of a category in place. [moreResult] is the see-more key the server gave the
 * category.
 */
class MoreResultItem(val category: String, val title: String, val moreResult: String) : ResultItem(3) {
    val isSocial = category == "social"
    /** The name the social more row is logged under. */
    val socialId: String? = if (isSocial) category else null
}

/**
 * Switches to the tab of a category.
 */
class MoreNavigateResultItem(val category: String, val title: String) : ResultItem(4)

class HeaderResultItem(val title: String, val showSeparator: Boolean) : ResultItem(5)

/**
 * Shown on a tab that has no results.
 */
class LoadingRow : ResultItem(6)

/**
 * Shown while a tab's results load.
 */
class PlaceholderRow : ResultItem(8)

/**
 * Shown after the last story while more stories load.
 */
class EmptyStateRow : ResultItem(10)
