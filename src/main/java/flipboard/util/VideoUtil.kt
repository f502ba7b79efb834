package flipboard.util

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Various helpers for determining how a FeedItem should be handled
 */
object VideoUtil {
    /**
     * Autoplay is off while data saver is active, or off Wi-Fi when mobile data is set to
     * "ondemand_video_only"; otherwise it follows the user preference, which is on when unset.
     */
    @JvmStatic
    val isAutoplayEnabled: Boolean
        get() = !FlipboardManager.instance.networkManager.isDataSaverActive && !(!FlipboardManager.instance.networkManager.isWifi && FlipboardManager.instance.networkManager.mobileDataSetting == "ondemand_video_only") && FlipboardManager.instance.defaultPreferences.getBoolean("pref_key_autoplay_video_in_feeds", true)

    /**
     * Video type that should be used to play a FeedItem
     */
    enum class VideoType {
        EMBEDDED_WEBVIEW,
        NATIVE,
        YOUTUBE_API,
        YOUTUBE_APP,
        YOUTUBE_WEBVIEW,
        WEBVIEW
    }

    /**
     * Determines the video type that should be used to play a FeedItem.
     *
     * @param item The FeedItem to evaluate.
     */
    @JvmStatic
    fun getVideoType(item: FeedItem): VideoType {
        // Uses sourceURL when videoSiteURL is null, and throws if both are null.
        val videoUrl: String = item.videoSiteURL ?: item.sourceURL!!
        // An h264 URL or a ".mp4" suffix marks the item as playable natively.
        val videoTypeStr = if (item.h264URL != null || videoUrl.endsWith(".mp4")) {
            "h264"
        } else {
            "video"
        }
        return when {
            // Order matters: embed HTML wins even over mp4 items, and native playback is chosen
            // before the YouTube check.
            item.videoEmbedHTML != null -> VideoType.EMBEDDED_WEBVIEW
            "h264" == videoTypeStr -> VideoType.NATIVE
            videoUrl.contains("youtube.com") -> {
                // YouTube availability code: 1 plays in the app, 2 through the API, anything else in a web view
                when (YouTubeHelper.getAvailability()) {
                    1 -> VideoType.YOUTUBE_APP

                    2 -> VideoType.YOUTUBE_API

                    else -> VideoType.YOUTUBE_WEBVIEW
                }
            }
            else -> VideoType.WEBVIEW
        }
    }

    @JvmStatic
    fun getVideoTypeName(videoType: VideoType): String {
        // This when is exhaustive, so a new VideoType will not compile until it has a name here.
        return when (videoType) {
            VideoType.EMBEDDED_WEBVIEW -> "embedded_webview"
            VideoType.NATIVE -> "native"
            VideoType.YOUTUBE_API -> "youtubeApi"
            VideoType.YOUTUBE_APP -> "youtubeApp"
            VideoType.YOUTUBE_WEBVIEW -> "youtubeWebview"
            VideoType.WEBVIEW -> "webview"
        }
    }
}
