package flipboard.model

/**
 * A status update (e.g. a tweet): non-blank text with the sections it links to. It may have a
 * source URL.
 */
class StatusItem(
    core: ItemCore,
    val sourceUrl: String?,
    val text: String,
    val sectionLinks: List<FeedSectionLink>,
    author: AuthorCore,
    val style: String?
) : ValidItem(FeedItem.TYPE_STATUS, core, author)
