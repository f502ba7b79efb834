/*
 * Builds an article post from the item core, author and post core, copying the post core's title,
 * excerpt, AMP URL, images and videos into read-only properties; type defaults to
 * FeedItem.TYPE_POST, and RoundupItem passes FeedItem.TYPE_ROUNDUP.
 */
package flipboard.model

/**
 * An article post.
 */
open class PostItem(
    core: ItemCore,
    articleUrl: String,
    author: AuthorCore,
    postCore: PostItemCore,
    type: String = FeedItem.TYPE_POST
) : ValidClickableItem(type, core, author, articleUrl) {
    val title: String = postCore.title
    val excerpt: String? = postCore.excerpt
    val ampUrl: String? = postCore.ampUrl
    val images: List<Image>? = postCore.images
    val videos: List<VideoItem>? = postCore.videos
}
