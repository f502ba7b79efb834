package flipboard.model

import flipboard.json.BaseModel

/**
 * A VAST video ad as the content API hands it over inside a promoted item, already in JSON form.
 */
class Vast : BaseModel() {
    var ad: VastAd? = null
}
