package flipboard.model

/**
 * A clickable item that an ad promotes: it behaves as the item and reports clicks to the ad.
 */
class NativeAdItem(
    val item: ValidClickableItem,
    val flintAd: Ad,
    val clickValue: String?,
    val clickTrackingUrls: List<String>
) : ValidClickableItem(item.type, item.core, item.author, item.sourceUrl)
