package flipboard.model

import flipboard.json.BaseModel

/**
 * Tracking URLs of a VAST creative, by playback event.
 */
class Tracking : BaseModel() {
    var start: List<String>? = null
    var firstQuartile: List<String>? = null
    var midpoint: List<String>? = null
    var thirdQuartile: List<String>? = null
    var complete: List<String>? = null
    var pause: List<String>? = null
    var fullscreen: List<String>? = null
}
