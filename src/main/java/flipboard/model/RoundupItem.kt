package flipboard.model

/**
 * A post that comes with similar stories from other sources.
 */
class RoundupItem(
    core: ItemCore,
    author: AuthorCore,
    postCore: PostItemCore,
    articleUrl: String
) : PostItem(core, articleUrl, author, postCore, FeedItem.TYPE_ROUNDUP)
