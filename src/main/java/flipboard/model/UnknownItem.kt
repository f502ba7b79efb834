package flipboard.model

/**
 * An item of a type the app does not know, which can still open its source URL.
 */
class UnknownItem(core: ItemCore, url: String) : ValidClickableItem(FeedItem.TYPE_UNKNOWN, core, null, url)
