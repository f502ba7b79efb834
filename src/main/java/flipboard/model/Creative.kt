package flipboard.model

import flipboard.json.BaseModel

/**
 * A creative of a VAST ad; only linear (video) creatives are used.
 */
class Creative : BaseModel() {
    var linear: Linear? = null
}
