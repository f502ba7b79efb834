/*
 * Lays out up to four images as a tiled album inside one view. bindImages turns the image list
 * into FLMediaView children and picks a table of fractional rectangles: one or two images show
 * only the first, three use a top or left split, and four or more use a 2x2 grid. onMeasure and
 * onLayout turn those fractions into pixels and leave a margin between neighbouring tiles.
 * Children can come from a shared ReusablePool and are reset and given back to it on the next
 * bind.
 */
package flipboard.gui

import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.flip.FlipPageUtils
import flipboard.model.Image
import flipboard.res.AppResources
import flipboard.toolbox.ReusablePool
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.filter.BooleanFilter
import flipboard.util.ImageManager

class FLMediaViewGroup : ViewGroup, BooleanFilter {

    /**
     * The gap between neighbouring tiles. Each tile gives up half of it on every inner edge.
     */
    private val margin: Int
    private val images = ArrayList<Image>()
    private val mediaViews = ArrayList<FLMediaView>()
    private val placeholderDrawable: Drawable
    /**
     * Rectangles in fractions of the group's size, one per tile and in the same order as
     * mediaViews. An empty list leaves the previous value in place.
     */
    private var layoutRects: Array<RectF> = arrayOf()
    /**
     * Copied onto each child only when bindImages creates it. Changes after binding do not reach
     * children that already exist.
     */
    var active: Boolean = false

    constructor(context: Context) : super(context) {
        margin = resources.getDimensionPixelSize(AppResources.Dimen.section_item_album_photo_margin)
        placeholderDrawable = ViewUtils.getDrawable(context, AppResources.ColorRes.lightgray_background)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        margin = resources.getDimensionPixelSize(AppResources.Dimen.section_item_album_photo_margin)
        placeholderDrawable = ViewUtils.getDrawable(context, AppResources.ColorRes.lightgray_background)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        margin = resources.getDimensionPixelSize(AppResources.Dimen.section_item_album_photo_margin)
        placeholderDrawable = ViewUtils.getDrawable(context, AppResources.ColorRes.lightgray_background)
    }

    /**
     * Without a pool, old children are only removed and dropped. With a pool, each child is
     * cleared of listeners, foreground and media state before it is recycled.
     */
    fun bindImages(images: List<Image>, l: OnClickListener?, ll: OnLongClickListener?, mediaPool: ReusablePool?) {
        removeAllViews()

        if (mediaPool != null) {
            for (mediaView in mediaViews) {
                mediaView.setOnClickListener(null)
                mediaView.isClickable = false
                mediaView.setOnLongClickListener(null)
                mediaView.isLongClickable = false
                mediaView.setForeground(null)
                mediaView.clear()
                mediaPool.recycle(mediaView)
            }
        }
        mediaViews.clear()
        this.images.clear()
        if (!images.isEmpty()) {
            val max = when (images.size) {
                // Fake out the case where one and two items are present to cause them to show up as a single-item layout
                1, 2 -> 1
                // Otherwise, up to 4 items
                else -> Math.min(images.size, 4)
            };
            this.images.addAll(images.subList(0, max))
            layoutRects = when (max) {
                1 -> SINGLE_LAYOUT
                // The first image's orientation picks the split. Example: a landscape first image
                // gets the full-width top half, and the other two share the bottom half.
                3 -> if (this.images[0].isLandscape) {
                    THREE_LAYOUT_TOP
                } else {
                    THREE_LAYOUT_LEFT
                }
                else -> QUAD_LAYOUT
            }
        }

        for (i in this.images.indices) {
            var mediaView: FLMediaView? = null
            if (mediaPool != null) {
                // Takes the first FLMediaView found in the pool and removes it, so it cannot be
                // given out twice.
                mediaView = mediaPool.items.filterIsInstance<FLMediaView>().firstOrNull()?.also {
                    mediaPool.items.remove(it)
                }
            }
            if (mediaView == null) {
                mediaView = FLMediaView(context)
            }
            mediaView.setForeground(ViewUtils.getDrawable(context, AppResources.Drawable2.rich_item_white_selector))
            if (l != null) {
                mediaView.setOnClickListener(l)
            }
            if (ll != null) {
                mediaView.setOnLongClickListener(ll)
            }

            addView(mediaView)
            mediaViews.add(mediaView)

            val image = this.images[i]
            if (image.noCrop()) {
                mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            }

            mediaView.setMediaSize(image.original_width, image.original_height)
            FlipPageUtils.setActive(mediaView, active)

            if (image.hasValidUrl()) {
                // images[i] and this.images[i] are the same item, because the stored list is a
                // prefix of the argument list.
                val loader = ImageManager.with(context).withImage(images[i])
                // The grey placeholder is used only for images without dominant colours.
                if (image.dominantColors.size == 0) {
                    loader.placeholder3(placeholderDrawable)
                }
                loader.into(mediaView)
            } else {
                // Images without a valid URL show their local drawable instead of loading.
                mediaView.setDrawable(image.drawable)
            }
        }
    }

    fun setMediaViewGroupForeground(foreground: Drawable?) {
        for (v in mediaViews) {
            v.setForeground(foreground)
        }
    }

    /**
     * A single tile measures itself with the group's specs, so its aspect ratio sets the group's
     * size. Several tiles split the spec sizes no matter what the spec mode is.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val itemCount = mediaViews.size
        if (itemCount == 1) {
            val v = mediaViews[0]
            v.measure(widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(v.measuredWidth, v.measuredHeight)
        } else {
            val totalWidth = MeasureSpec.getSize(widthMeasureSpec)
            val totalHeight = MeasureSpec.getSize(heightMeasureSpec)

            val halfMargin = margin / 2

            for (i in 0..itemCount - 1) {
                val rect = layoutRects[i]
                // Example: width 1000, margin 10, tile from 0.5 to 1.0. That gives 500 minus 5 for
                // the inner left edge, so 495. The exact 0f and 1f comparisons work because the
                // layout constants hold exact fractions.
                var width = totalWidth * rect.width()
                if (rect.left != 0f) {
                    width -= halfMargin.toFloat()
                }
                if (rect.right != 1f) {
                    width -= halfMargin.toFloat()
                }

                var height = totalHeight * rect.height()
                if (rect.top != 0f) {
                    height -= halfMargin.toFloat()
                }
                if (rect.bottom != 1f) {
                    height -= halfMargin.toFloat()
                }
                mediaViews[i].measure(MeasureSpec.makeMeasureSpec(width.toInt(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height.toInt(), MeasureSpec.EXACTLY))
            }

            setMeasuredDimension(totalWidth, totalHeight)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val totalWidth = r - l
        val totalHeight = b - t

        val halfMargin = margin / 2

        for (i in images.indices) {
            val rect = layoutRects[i]
            // Inner edges move in by half a margin. Example: the right tile starts at 1000*0.5+5 =
            // 505 and its 495 width ends at 1000, leaving a 10px gap from the left tile, which
            // ends at 495.
            val x: Int = if (rect.left == 0f) 0 else (totalWidth * rect.left + halfMargin).toInt()
            val y: Int = if (rect.top == 0f) 0 else (totalHeight * rect.top + halfMargin).toInt()
            val imageView = mediaViews[i]
            imageView.layout(x, y, x + imageView.measuredWidth, y + imageView.measuredHeight)
        }
    }

    override fun onActiveChanged(value: Boolean): Boolean {
        active = value
        return value
    }

    companion object {
        private val SINGLE_LAYOUT = arrayOf(RectF(0f, 0f, 1f, 1f))
        private val THREE_LAYOUT_LEFT = arrayOf(RectF(0f, 0f, 0.5f, 1f), RectF(0.5f, 0f, 1f, 0.5f), RectF(0.5f, 0.5f, 1f, 1f))
        private val THREE_LAYOUT_TOP = arrayOf(RectF(0f, 0f, 1f, 0.5f), RectF(0f, 0.5f, 0.5f, 1f), RectF(0.5f, 0.5f, 1f, 1f))
        private val QUAD_LAYOUT = arrayOf(RectF(0f, 0f, 0.5f, 0.5f), RectF(0.5f, 0f, 1f, 0.5f), RectF(0f, 0.5f, 0.5f, 1f), RectF(0.5f, 0.5f, 1f, 1f))

        /**
         * Binds with no pool, so earlier children are not recycled. A null list makes the !! throw
         * a NullPointerException.
         */
        @JvmStatic fun setImagesWithListeners(mediaGroup: FLMediaViewGroup, images: List<Image>?, l: View.OnClickListener?, ll: View.OnLongClickListener?) {
            mediaGroup.bindImages(images!!, l, ll, null)
        }
    }
}
