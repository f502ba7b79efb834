package flipboard.model

import flipboard.json.BaseModel

/**
 * One encoding of a VAST video: its URI, MIME type, bitrate (kbit/s) and size in pixels.
 */
class MediaFile : BaseModel() {
    var uri: String? = null
    var type: String? = null
    var bitrate: Int = 0
    var width: Int = 0
    var height: Int = 0
}
