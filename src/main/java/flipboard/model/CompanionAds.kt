package flipboard.model

import flipboard.json.BaseModel

/**
 * An ad that accompanies another ad. index places it: 0 or more goes in front of that sub-item of
 * a story board, -3 at the end of the story board, and the other negative values outside the
 * carousel (-2 before the item's page).
 */
class CompanionAds : BaseModel() {
    var companion_ad: Ad? = null
    var index: Int = 0

    val isOutsideCarousel: Boolean
        get() = index < 0 && index != -3
}
