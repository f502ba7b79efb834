package flipboard.model

/**
 * An album of images; albumUrl is its source page.
 */
class AlbumItem(core: ItemCore, albumUrl: String) : ValidClickableItem(FeedItem.TYPE_ALBUM, core, null, albumUrl)
