package flipboard.model

import flipboard.json.BaseModel

/**
 * Ad placement hints of a section or an item: the ad units that may be requested for it.
 */
class AdHints : BaseModel() {
    var units: List<AdUnit>? = null
}
