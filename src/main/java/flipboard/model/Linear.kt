package flipboard.model

import flipboard.json.BaseModel

/**
 * A linear VAST creative: its duration ("HH:MM:SS"), media files, tracking events and clicks.
 */
class Linear : BaseModel() {
    var duration: String? = null
    var mediaFiles: List<MediaFile>? = null
    var trackingEvents: List<Tracking>? = null
    var videoClicks: VideoClicks? = null

    class VideoClicks : BaseModel() {
        var clickThrough: String? = null
        var clickTracking: List<String>? = null
    }
}
