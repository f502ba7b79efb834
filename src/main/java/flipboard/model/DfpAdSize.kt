package flipboard.model

import flipboard.json.BaseModel

/**
 * A banner size, in dp, that a DFP ad may be served in.
 */
class DfpAdSize(val width: Int, val height: Int) : BaseModel()
