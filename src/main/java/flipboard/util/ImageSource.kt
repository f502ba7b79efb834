package flipboard.util

import android.graphics.PointF
import flipboard.model.Image

/** Where an [ImageManager] request gets its urls, size, placeholder colors and focus point. */
interface ImageSource {
    fun getUrl(width: Int, height: Int): String?
    fun getOriginalUrl(): String?
    fun isStill(): Boolean
    fun getWidth(): Int
    fun getHeight(): Int
    fun getColors(): IntArray
    fun getFocusPoint(): PointF?
}

/** An [ImageSource] over an [Image] from the content API. */
class ImageModelSource(private val image: Image) : ImageSource {
    override fun getUrl(width: Int, height: Int): String? = image.getBestFitUrl(width, height)
    override fun getOriginalUrl(): String? = image.largestAvailableUrl
    override fun isStill(): Boolean = image.isStill
    override fun getWidth(): Int = image.original_width
    override fun getHeight(): Int = image.original_height
    override fun getColors(): IntArray = image.dominantColors
    override fun getFocusPoint(): PointF? = image.focus
}
