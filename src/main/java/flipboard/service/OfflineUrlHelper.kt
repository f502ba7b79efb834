package flipboard.service

import flipboard.model.FeedItem

/**
 * Collects the URLs an item needs to be shown offline.
 */
object OfflineUrlHelper {
    /**
     * The item's image URLs and those of its children; with includeArticle also the article URL.
     */
    @JvmStatic
    fun collectUrls(item: FeedItem, includeArticle: Boolean): List<String> {
        val urls = LinkedHashSet<String>()
        collect(item, includeArticle, urls)
        return urls.toList()
    }

    private fun collect(item: FeedItem, includeArticle: Boolean, urls: MutableSet<String>) {
        item.availableImage?.let { image ->
            (image.largeURL ?: image.mediumURL ?: image.smallURL)?.let { urls.add(it) }
        }
        if (includeArticle) {
            item.sourceURL?.let { urls.add(it) }
        }
        item.items?.forEach { collect(it, includeArticle, urls) }
    }
}
