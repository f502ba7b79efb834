package flipboard.model

import flipboard.json.BaseModel

/**
 * A viewability verification script that an ad asks to run: the vendor, the script URL and the
 * parameters the script is given.
 */
class VendorVerification : BaseModel() {
    var vendor: String? = null
    var url: String? = null
    var params: String? = null
}
