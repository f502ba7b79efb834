/*
 * Describes one image that can have up to four sized URLs, a thumbnail and a video, and answers
 * layout questions from its original dimensions and a comma-separated hints string. The non-null
 * size URLs are gathered once into a list ordered from small to large. That list drives URL
 * choice, validity and cover checks. Hints are searched on demand for flags, a focus point and
 * dominant colors. getBestFitUrl estimates each size's pixel dimensions from the original ones and
 * picks the smallest size that covers the requested area on the current display.
 */
package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import flipboard.json.BaseModel
import flipboard.toolbox.ArrayHashUtil
import flipboard.toolbox.DisplayUtil

class Image(
        val smallURL: String? = null,
        val mediumURL: String? = null,
        val largeURL: String? = null,
        val xlargeURL: String? = null,
        val thumbnailURL: String? = null,
        val videoURL: String? = null
) : BaseModel() {
    var canSaveImage: Boolean = true
    var original_height: Int = 0
    var original_width: Int = 0
    var attribution: String? = null
    @Transient
    var drawable: Drawable? = null
    var original_features: String? = null
    var original_hints: String? = null
    @Transient
    private var scaledDimensionsCalculated: Boolean = false
    @Transient
    private var smallWidth = -1
    @Transient
    private var smallHeight = -1
    @Transient
    private var mediumWidth = -1
    @Transient
    private var mediumHeight = -1
    @Transient
    private var largeWidth = -1
    @Transient
    private var largeHeight = -1

    /**
     * True at a width-to-height ratio of 1.6 or more, e.g. 1600x1000; false when either dimension
     * is zero, because aspectRatio then returns 0.
     */
    val isLandscape: Boolean
        get() = this.aspectRatio() >= 1.6f

    val smallestUrl: String?
        get() = smallestAvailableUrl

    val largestAvailableUrl: String?
        get() = sortedAvailableImages.lastOrNull()?.first

    val smallestAvailableUrl: String?
        get() = sortedAvailableImages.firstOrNull()?.first

    /**
     * Prefers the medium URL, then large, then small; xlarge is never returned here, so an image
     * with only xlargeURL yields null.
     */
    val image: String?
        get() {
            if (this.mediumURL != null) {
                return this.mediumURL
            } else if (this.largeURL != null) {
                return this.largeURL
            } else if (this.smallURL != null) {
                return this.smallURL
            }
            return null
        }

    // The focus point is stored in the hints as "focus-<x>-<y>" in original pixels.
    @Transient
    var focus: PointF? = null
        get() {
            // Once parsed, the point is cached; when there is no focus entry or its numbers fail
            // to parse, it stays null and the hints are scanned again on each read.
            if (field != null) {
                return field
            }
            val hints = this.original_hints ?: return null
            val featureIndex = hints.indexOf("focus-")
            if (featureIndex >= 0) {
                try {
                    // Example: hints "focus-300-200,graphic" with an original size of 600x400 put
                    // mid at the dash before 200 and comma right after it, so x=300, y=200 and the
                    // stored point is (0.5, 0.5), a fraction of the original size.
                    val mid = hints.indexOf('-', "focus-".length + featureIndex)
                    val comma = hints.indexOf(',', mid + 1)
                    val x = Integer.valueOf(hints.substring(featureIndex + 6, mid)).toInt()
                    val y = Integer.valueOf(hints.substring(mid + 1, if (comma < 0) hints.length else comma)).toInt()
                    field = PointF(x.toFloat() / this.original_width.toFloat(), y.toFloat() / this.original_height.toFloat())
                } catch (ignored: NumberFormatException) {
                }

            }
            return field
        }
        private set

    @delegate:Transient
    private val sortedAvailableImages: List<Pair<String, Size>> by lazy {
        val availableImage = { url: String?, size: Size -> if (url != null) Pair(url, size) else null }
        listOfNotNull(
                availableImage(smallURL, Size.S),
                availableImage(mediumURL, Size.M),
                availableImage(largeURL, Size.L),
                availableImage(xlargeURL, Size.XL)
        )
    }

    // The dominant colors are stored in the hints as "domcolor-<hex>-<hex>..." without the leading '#'.
    @delegate:Transient
    val dominantColors: IntArray by lazy {
        val hints = original_hints ?: return@lazy IntArray(0)
        val start = hints.indexOf("domcolor-")
        if (start < 0) return@lazy IntArray(0)
        var end = hints.indexOf(",", start)
        if (end == -1) end = hints.length
        // Example: "domcolor-ff0000-00ff00,tiny" is cut at the comma into ff0000 and 00ff00, which
        // are parsed as #ff0000 and #00ff00; empty pieces left by a trailing dash are dropped.
        val textColors = hints.substring(start + "domcolor-".length, end).split("-".toRegex()).dropLastWhile { it.isEmpty() }

        IntArray(textColors.size) { Color.parseColor("#" + textColors[it]) }

    }

    fun hasValidDimensions(): Boolean {
        return this.original_width > 0 && this.original_height > 0
    }

    val numPixels: Int
        get() = this.original_width * this.original_height

    val isGraphic: Boolean
        get() {
            val hints = this.original_hints ?: return false
            return hints.contains("graphic")
        }

    fun noCrop(): Boolean {
        if (this.original_hints == null) return false
        return if (this.original_hints!!.contains("nocrop")) true else false
    }

    val isStill: Boolean
        get() {
            if (this.original_hints == null) return false
            return if (this.original_hints!!.contains("still")) true else false
        }

    /**
     * Full bleed is allowed when there are no hints at all, and blocked when graphic, tiny or
     * nocrop appears anywhere in them as a substring.
     */
    fun canShowFullBleed(): Boolean {
        val hints = this.original_hints ?: return true
        return !hints.contains("graphic") && !hints.contains("tiny") && !hints.contains("nocrop")
    }

    val isValid: Boolean
        get() = hasValidUrl() || drawable != null

    fun hasValidUrl(): Boolean {
        return sortedAvailableImages.isNotEmpty()
    }

    enum class Size {
        NA, S, M, L, XL
    }

    /**
     * NA when no URL exists, so canShowOnCover is true only if an M, L or XL URL is present.
     */
    private val largestAvailableSize: Size
        get() = sortedAvailableImages.lastOrNull()?.second ?: Size.NA

    fun canShowOnCover(): Boolean {
        return largestAvailableSize > Size.S
    }

    val urls: List<String>
        get() = sortedAvailableImages.map { it.first }

    fun aspectRatio(): Float {
        return if (this.original_width > 0 && this.original_height > 0) this.original_width * 1.0f / this.original_height else 0.0f
    }

    /**
     * Walks the sizes from smallest up and returns the first that is large enough. An XL URL
     * always counts as large enough, so the fallback to the largest URL only matters when there is
     * no XL; the result is null when there are no URLs.
     */
    fun getBestFitUrl(desiredWidth: Int, desiredHeight: Int): String? {
        return sortedAvailableImages
                .firstOrNull { isSizeLargeEnough(it.second, desiredWidth, desiredHeight) }
                ?.first
                ?: largestAvailableUrl
    }

    /**
     * Desired pixels are turned into inches with the display density, then back into pixels at no
     * more than 210 per inch, so dense screens ask for fewer pixels. Example: 1000x600 requested
     * at 420 dpi on both axes needs 500x300, and a medium copy of a 1000x800 original, scaled to
     * 500x400, is large enough.
     */
    private fun isSizeLargeEnough(size: Size, desiredWidth: Int, desiredHeight: Int): Boolean {
        if (!scaledDimensionsCalculated) {
            initScaledDimensions()
        }
        val displayMetrics = DisplayUtil.displayMetrics
        val maximumUsedPixelsPerInch = Math.min(MAXIMUM_REQUIRED_PPI, displayMetrics.xdpi)
        val maximumUsedVerticalDensity = Math.min(MAXIMUM_REQUIRED_PPI, displayMetrics.ydpi)
        val widthPixelsForImage = (desiredWidth.toFloat() / displayMetrics.xdpi * maximumUsedPixelsPerInch).toInt()
        val heightPixelsForImage = (desiredHeight.toFloat() / displayMetrics.ydpi * maximumUsedVerticalDensity).toInt()
        return when (size) {
            Image.Size.S -> smallWidth >= widthPixelsForImage && smallHeight >= heightPixelsForImage
            Image.Size.M -> mediumWidth >= widthPixelsForImage && mediumHeight >= heightPixelsForImage
            Image.Size.L -> largeWidth >= widthPixelsForImage && largeHeight >= heightPixelsForImage
            else -> true
        }
    }

    /**
     * Fits the original into a square box with sides of 240, 500 and 1024 pixels for S, M and L,
     * keeping the aspect ratio, never upscaling, and rounding to the nearest pixel. For example,
     * 1000x800 gives a small factor of 0.24, so 240x192. This runs only once, so changing
     * original_width or original_height afterwards does not update the cached sizes.
     */
    private fun initScaledDimensions() {
        val resizeFactorSmall = Math.min(MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / this.original_width.toFloat(), MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / this.original_height.toFloat())
        if (resizeFactorSmall >= 1.0f) {
            this.smallWidth = this.original_width
            this.smallHeight = this.original_height
        } else {
            this.smallWidth = (this.original_width.toFloat() * resizeFactorSmall + 0.5f).toInt()
            this.smallHeight = (this.original_height.toFloat() * resizeFactorSmall + 0.5f).toInt()
        }
        val resizeFactorMedium = Math.min(MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / this.original_width.toFloat(), MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / this.original_height.toFloat())
        if (resizeFactorMedium >= 1.0f) {
            this.mediumWidth = this.original_width
            this.mediumHeight = this.original_height
        } else {
            this.mediumWidth = (this.original_width.toFloat() * resizeFactorMedium + 0.5f).toInt()
            this.mediumHeight = (this.original_height.toFloat() * resizeFactorMedium + 0.5f).toInt()
        }
        val resizeFactorLarge = Math.min(MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / this.original_width.toFloat(), MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / this.original_height.toFloat())
        if (resizeFactorLarge >= 1.0f) {
            this.largeWidth = this.original_width
            this.largeHeight = this.original_height
        } else {
            this.largeWidth = (this.original_width.toFloat() * resizeFactorLarge + 0.5f).toInt()
            this.largeHeight = (this.original_height.toFloat() * resizeFactorLarge + 0.5f).toInt()
        }
        scaledDimensionsCalculated = true
    }

    /**
     * Compares the dimensions, attribution, hints, features and the small, medium, large, xlarge
     * and thumbnail URLs; videoURL, canSaveImage and the transient fields play no part.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is Image) return false

        val image = o as Image?

        if (this.original_height != image!!.original_height) return false
        if (this.original_width != image.original_width) return false
        if (if (this.attribution != null) this.attribution != image.attribution else image.attribution != null) return false
        if (if (this.largeURL != null) this.largeURL != image.largeURL else image.largeURL != null) return false
        if (if (this.mediumURL != null) this.mediumURL != image.mediumURL else image.mediumURL != null) return false
        if (if (this.original_features != null) this.original_features != image.original_features else image.original_features != null)
            return false
        if (if (this.original_hints != null) this.original_hints != image.original_hints else image.original_hints != null) return false
        if (if (this.smallURL != null) this.smallURL != image.smallURL else image.smallURL != null) return false
        if (if (this.thumbnailURL != null) this.thumbnailURL != image.thumbnailURL else image.thumbnailURL != null) return false

        return !if (this.xlargeURL != null) this.xlargeURL != image.xlargeURL else image.xlargeURL != null
    }

    /**
     * Hashes exactly the ten fields that equals compares, so equal images hash alike; keep both
     * lists in step when adding fields.
     */
    override fun hashCode(): Int {
        val values = intArrayOf(this.smallURL?.hashCode() ?: 0, this.mediumURL?.hashCode() ?: 0, this.largeURL?.hashCode() ?: 0, this.xlargeURL?.hashCode() ?: 0, this.thumbnailURL?.hashCode() ?: 0, this.original_hints?.hashCode() ?: 0, this.original_features?.hashCode() ?: 0, this.attribution?.hashCode() ?: 0, this.original_width, this.original_height)
        return ArrayHashUtil.hash(*values)
    }

    companion object {
        private val MAXIMUM_IMAGE_DIMENSION_SMALL = 240
        private val MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500
        private val MAXIMUM_IMAGE_DIMENSION_LARGE = 1024
        /**
         * Density cap used by isSizeLargeEnough; displays denser than this are treated as having
         * this many pixels per inch.
         */
        private val MAXIMUM_REQUIRED_PPI = 210f
    }
}
