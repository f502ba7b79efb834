package flipboard.model

import flipboard.json.BaseModel

/**
 * One ad unit of AdHints: its network type (e.g. "dfp"), unit id and targeting key-values.
 */
class AdUnit : BaseModel() {
    var type: String? = null
    var unit_id: String? = null
    var kvs: Map<String, Any>? = null
}
