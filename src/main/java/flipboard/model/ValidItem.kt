package flipboard.model

/**
 * A feed item that passed the checks of toValidItem: the fields its kind needs are known to be
 * there. legacyItem is the FeedItem it was made from.
 */
abstract class ValidItem(val type: String, val core: ItemCore, val author: AuthorCore?) {
    val id: String
        get() = core.id
    val legacyItem: FeedItem
        get() = core.legacyItem
    val service: String?
        get() = core.service
    val dateCreated: Long?
        get() = core.dateCreated
    val contentQuality: String
        get() = core.contentQuality
    val displaySize: CustomizationsRenderHints.Size?
        get() = core.displaySize

    val authorDisplayName: String?
        get() = author?.authorDisplayName
    val authorSectionLink: FeedSectionLink?
        get() = author?.authorSectionLink
    val authorImage: Image?
        get() = author?.authorImage
    val authorUsername: String?
        get() = author?.authorUsername
}

/**
 * A valid item that opens its source URL when tapped.
 */
abstract class ValidClickableItem(type: String, core: ItemCore, author: AuthorCore?, val sourceUrl: String) : ValidItem(type, core, author)

/**
 * What every valid item has. dateCreated is null when the server gave none.
 */
class ItemCore(
    val id: String,
    val legacyItem: FeedItem,
    val service: String?,
    val dateCreated: Long?,
    val contentQuality: String,
    val displaySize: CustomizationsRenderHints.Size?
)

class AuthorCore(
    val authorDisplayName: String?,
    val authorSectionLink: FeedSectionLink?,
    val authorImage: Image?,
    val authorUsername: String?
)

/**
 * What posts and roundups have: a non-blank title, the excerpt, the AMP page, the images (the
 * cover first) and the inline videos.
 */
class PostItemCore(
    val title: String,
    val excerpt: String?,
    val ampUrl: String?,
    val images: List<Image>?,
    val videos: List<VideoItem>?
)
