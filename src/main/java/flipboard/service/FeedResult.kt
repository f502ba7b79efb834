/*
 * Carries fetched feed items, whether they came from cache, and completeness.
 */
package flipboard.service

import flipboard.model.FeedItem

class FeedResult(resultItems: MutableList<FeedItem>, var fromCache: Boolean) {
    val items: MutableList<FeedItem> = resultItems
    var complete: Boolean = false
}
