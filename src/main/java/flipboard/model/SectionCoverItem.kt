package flipboard.model

/**
 * The cover of a section, shown at its top; image is set only when it has a usable URL.
 */
class SectionCoverItem(
    core: ItemCore,
    val title: String,
    val image: Image?,
    val description: String?,
    author: AuthorCore
) : ValidItem(FeedItem.TYPE_SECTION_COVER, core, author)
