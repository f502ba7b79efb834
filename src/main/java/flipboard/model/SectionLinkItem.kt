package flipboard.model

/**
 * An item that stands for a section; tapping it opens sectionLink.
 */
class SectionLinkItem(
    core: ItemCore,
    url: String,
    val title: String,
    val sectionLink: FeedSectionLink,
    val feedType: String,
    val image: Image?,
    author: AuthorCore
) : ValidClickableItem(FeedItem.TYPE_SECTION, core, author, url)
