package flipboard.ads

import flipboard.model.Linear
import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

/** Reads the tracking urls, clicks and video files out of a VAST ad's first linear creative. */
object AdTrackingUtil {

    internal fun getLinear(vast: Vast?): Linear? = vast?.ad?.creatives?.firstOrNull()?.linear

    @JvmStatic
    fun getTrackingEvents(vast: Vast?): List<Tracking>? = getLinear(vast)?.trackingEvents

    @JvmStatic
    fun getClickTrackingUrls(vast: Vast?): List<String>? = getLinear(vast)?.videoClicks?.clickTracking

    @JvmStatic
    fun getClickThroughUrl(vast: Vast?): String? = getLinear(vast)?.videoClicks?.clickThrough

    /**
     * The file to play: of the MP4 files with a url (or of all files with a url when there is no
     * MP4), the one with the highest bitrate. Null without any.
     */
    @JvmStatic
    fun getMediaFileToPlay(mediaFiles: List<MediaFile>?): MediaFile? {
        val withUrl = mediaFiles?.filter { !it.uri.isNullOrEmpty() } ?: return null
        val mp4 = withUrl.filter { it.type == "video/mp4" }
        return (if (mp4.isEmpty()) withUrl else mp4).maxByOrNull { it.bitrate }
    }
}
