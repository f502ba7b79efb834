/*
 * Lays out a post on phones by hand in one of four arrangements, chosen anew at each measure.
 * onMeasure asks LayoutSelector for the arrangement from the given size and the full-bleed and
 * gallery flags. It then turns the text white over a full-bleed image and measures the image and
 * text to fit. onLayout places the children for that same arrangement. The setters only store
 * flags that the next measure reads. bindItem must run before the first measure, because both read
 * the lateinit item. commonImageWidth lets the page share one image width across image-right
 * posts.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * A post on phones: its image, title, excerpt and attribution, arranged by [LayoutSelector] to
 * suit the space the page template gives it.
 */
class PostItemPhone(context: Context) : MarginViewGroup(context), ItemView {
    enum class Layout {
        /** No usable image: text only. */
        NO_IMAGE,
        /** The image fills the item and the title lies over its bottom. */
        FULL_BLEED,
        /** The image is on top, the text below it. */
        IMAGE_TOP,
        /** A small image on the right, the text on the left of it. */
        IMAGE_RIGHT
    }

    object LayoutSelector {
        /**
         * @param width the width of the item
         * @param height the height of the item
         * @param maxImageHeight the height the image may take at most
         * @param fullBleed whether the item may cover its area edge to edge
         * @param useSmallImage whether a large image would crowd the page
         * @param isGallery whether the images are shown as a gallery
         */
        @JvmStatic
        fun chooseLayout(width: Int, height: Int, maxImageHeight: Int, item: FeedItem, fullBleed: Boolean,
                         useSmallImage: Boolean, isGallery: Boolean): Layout {
            // The rules are tried in order. A missing image wins over everything, a gallery always
            // gets the image on top, then comes full bleed, then a small image on the right when
            // the item is short or the image would be short. Example: at width 600, a height of
            // 250 is below 300, so the result is IMAGE_RIGHT. A height of 400 with maxImageHeight
            // 200 is not below 200, so the result is IMAGE_TOP.
            val image = item.availableImage
            return when {
                image == null -> Layout.NO_IMAGE
                isGallery -> Layout.IMAGE_TOP
                fullBleed -> Layout.FULL_BLEED
                useSmallImage || height < width / 2 || maxImageHeight < width / 3 -> Layout.IMAGE_RIGHT
                else -> Layout.IMAGE_TOP
            }
        }
    }

    private val imageView = FLMediaView(context)
    private val titleView = TextView(context)
    private val excerptView = TextView(context)
    private val attributionView = TextView(context)
    private val space = resources.getDimensionPixelSize(R.dimen.item_space)
    private lateinit var item: FeedItem
    private var allowAutoPlay = false
    private var canFullBleed = false
    private var mustFullBleed = false
    private var galleryPost = false
    /**
     * Zero means no shared width was given. onMeasure then derives a width and keeps it.
     */
    private var imageWidth = 0

    /** How the parts are arranged, chosen at each measure. */
    var layout = Layout.NO_IMAGE
        private set

    /**
     * The width the image of an image-right layout would like; the page evens it out across such
     * items.
     */
    val commonImageWidth: Int
        get() = imageWidth

    init {
        titleView.textSize = 18f
        titleView.maxLines = 4
        titleView.ellipsize = TextUtils.TruncateAt.END
        excerptView.ellipsize = TextUtils.TruncateAt.END
        attributionView.maxLines = 1
        attributionView.ellipsize = TextUtils.TruncateAt.END
        addView(imageView)
        addView(titleView)
        addView(excerptView)
        addView(attributionView)
    }

    fun setAllowAutoPlay(allowAutoPlay: Boolean) {
        this.allowAutoPlay = allowAutoPlay
    }

    fun setCanFullBleed(canFullBleed: Boolean) {
        this.canFullBleed = canFullBleed
    }

    fun setMustFullBleed(mustFullBleed: Boolean) {
        this.mustFullBleed = mustFullBleed
    }

    fun setIsGalleryPost(galleryPost: Boolean) {
        this.galleryPost = galleryPost
    }

    fun setCommonImageWidth(width: Int) {
        imageWidth = width
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        titleView.text = item.strippedTitle
        titleView.visibility = if (item.strippedTitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        excerptView.text = item.strippedExcerptText
        excerptView.visibility = if (item.strippedExcerptText.isNullOrEmpty()) View.GONE else View.VISIBLE
        val attribution = SectionCoverHelper.getAuthorAttribution(context, section, item, 0, true, true, true)
        attributionView.text = attribution
        attributionView.visibility = if (attribution.isNullOrEmpty()) View.GONE else View.VISIBLE
        val image = item.availableImage
        if (image != null) {
            imageView.visibility = View.VISIBLE
            ImageManager.with(context).withImage(image).into(imageView)
        } else {
            imageView.visibility = View.GONE
        }
    }

    override fun getItem(): FeedItem = item

    override fun getView(): View = this

    override fun setClickListener(index: Int, listener: View.OnClickListener) {
    }

    override fun isFullBleed(): Boolean = layout == Layout.FULL_BLEED

    override fun applyTopPadding(topPadding: Int): Boolean = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // maxImageHeight is half the height and useSmallImage is always false here, so IMAGE_RIGHT
        // comes only from the item's proportions. Full bleed is requested when it is required, or
        // when it is allowed and the item's full-bleed check passes for a 1 by 1 area. It is never
        // requested for a gallery post.
        layout = LayoutSelector.chooseLayout(width, height, height / 2, item,
                (mustFullBleed || canFullBleed && item.canShowFullBleedImage(1f, 1f)) && !galleryPost, false, galleryPost)
        val inverted = layout == Layout.FULL_BLEED
        val textColor = if (inverted) Color.WHITE else Color.BLACK
        titleView.setTextColor(textColor)
        attributionView.setTextColor(textColor)
        // The excerpt is hidden over a full-bleed image. The visibility set in bindItem is
        // overwritten at every measure.
        excerptView.visibility = if (inverted || item.strippedExcerptText.isNullOrEmpty()) View.GONE else View.VISIBLE

        // The content width leaves item_space on each side.
        val contentWidth = width - 2 * space
        var textWidth = contentWidth
        when (layout) {
            Layout.FULL_BLEED -> imageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            Layout.IMAGE_TOP -> imageView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.EXACTLY))
            Layout.IMAGE_RIGHT -> {
                if (imageWidth <= 0) {
                    // Example: a width of 480 and a space of 16 give a content width of 448 and an
                    // image 149 wide. The value stays in imageWidth, so later measures and
                    // commonImageWidth reuse it even if the width changes.
                    imageWidth = contentWidth / 3
                }
                imageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY))
                // The text gets the rest minus a one-space gap: 448 - 149 - 16 = 283.
                textWidth = contentWidth - imageWidth - space
            }
            // The hidden image is still measured, at 0 by 0, so it has a defined size.
            Layout.NO_IMAGE -> imageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY))
        }
        // Clamped at 0, since a large shared image width could make the text width negative.
        val textSpec = MeasureSpec.makeMeasureSpec(Math.max(0, textWidth), MeasureSpec.EXACTLY)
        // Despite its name, this spec caps the text at the item's height.
        val unbounded = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        titleView.measure(textSpec, unbounded)
        attributionView.measure(textSpec, unbounded)
        excerptView.measure(textSpec, unbounded)
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        when (layout) {
            Layout.FULL_BLEED -> {
                imageView.layout(0, 0, width, height)
                var bottom = height - space
                // Stacks upward from the bottom: the attribution goes first, then the title above
                // it, with half a space between them.
                bottom -= layoutUp(attributionView, space, bottom)
                layoutUp(titleView, space, bottom)
            }
            Layout.IMAGE_TOP -> {
                imageView.layout(space, space, space + imageView.measuredWidth, space + imageView.measuredHeight)
                layoutText(space, imageView.bottom + space, height)
            }
            Layout.IMAGE_RIGHT -> {
                imageView.layout(width - space - imageView.measuredWidth, space, width - space, space + imageView.measuredHeight)
                layoutText(space, space, height)
            }
            Layout.NO_IMAGE -> layoutText(space, space, height)
        }
    }

    /**
     * Lays title, excerpt and attribution out from the top; the excerpt takes what space is left.
     */
    private fun layoutText(left: Int, top: Int, height: Int) {
        var y = top
        y += layoutDown(titleView, left, y, height)
        // The attribution is pinned to the bottom inset unless the title already reaches past that
        // point. In that case the attribution follows the title.
        val attributionTop = height - space - attributionView.measuredHeight
        if (excerptView.visibility != View.GONE) {
            // The excerpt is cut off where the attribution begins, so it takes only the space
            // between the two.
            excerptView.layout(left, y, left + excerptView.measuredWidth, Math.min(y + excerptView.measuredHeight, attributionTop))
        }
        layoutDown(attributionView, left, Math.max(y, attributionTop), height)
    }

    private fun layoutDown(view: View, left: Int, top: Int, height: Int): Int {
        if (view.visibility == View.GONE) {
            return 0
        }
        // The bottom is clamped to the item's height, so a tall view is cut off at the item's
        // edge.
        view.layout(left, top, left + view.measuredWidth, Math.min(top + view.measuredHeight, height))
        // Returns the height used plus half a space, which is the step to the next view's top. A
        // GONE view returns 0, so it takes no room.
        return view.measuredHeight + space / 2
    }

    private fun layoutUp(view: View, left: Int, bottom: Int): Int {
        if (view.visibility == View.GONE) {
            return 0
        }
        view.layout(left, bottom - view.measuredHeight, left + view.measuredWidth, bottom)
        return view.measuredHeight + space / 2
    }
}
