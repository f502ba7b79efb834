package flipboard.model

import flipboard.json.BaseModel

/**
 * The ad of a VAST document: its impression URLs and creatives.
 */
class VastAd : BaseModel() {
    var impression: List<String>? = null
    var creatives: List<Creative>? = null
}
