package flipboard.model

/**
 * A single image, with the ad metrics to report when a promoted image is expanded.
 */
class ImageItem(core: ItemCore, url: String, private val metricValues: AdMetricValues?) : ValidClickableItem(FeedItem.TYPE_IMAGE, core, null, url) {
    fun getAdMetricValues(): AdMetricValues? = metricValues
}
