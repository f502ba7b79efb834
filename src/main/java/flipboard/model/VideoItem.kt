package flipboard.model

/**
 * A video, either on YouTube or at a URL that plays directly.
 */
abstract class VideoItem(
    core: ItemCore,
    sourceUrl: String,
    val title: String,
    val image: Image?,
    author: AuthorCore
) : ValidClickableItem(FeedItem.TYPE_VIDEO, core, author, sourceUrl)

class VideoYoutubeItem(
    core: ItemCore,
    title: String,
    image: Image?,
    author: AuthorCore,
    sourceUrl: String
) : VideoItem(core, sourceUrl, title, image, author)

/**
 * A video whose h264Url the app plays itself.
 */
class VideoUrlItem(
    core: ItemCore,
    sourceUrl: String,
    title: String,
    image: Image?,
    author: AuthorCore,
    val h264Url: String
) : VideoItem(core, sourceUrl, title, image, author)
