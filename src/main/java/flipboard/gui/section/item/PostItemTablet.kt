/*
 * A tablet feed item that shows a post's title, excerpt, image, image attribution, source
 * attribution and flip and overflow buttons in one of six arrangements. bindItem fills the
 * children from a Section and FeedItem and stores the item; it must run before the first measure,
 * because onMeasure reads the item through getItem and an unset lateinit property throws.
 * onMeasure chooses a Layout from the content size, the image's original dimensions, mustFullBleed
 * and oneUp, stores it in the layout field, then sets colors and margins and measures the
 * children. onLayout positions the children using that same stored layout, so each branch in
 * onLayout relies on the sizes and margins its matching branch in onMeasure set.
 */
package flipboard.gui.section.item

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.res.AppResources
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.findView
import flipboard.gui.getColor
import flipboard.gui.getDimension
import flipboard.gui.setAllMargins
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.SectionCoverHelper
import flipboard.gui.section.SectionItemMenus
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section
import flipboard.toolbox.ViewUtils
import flipboard.util.ContextUtil
import flipboard.util.ShareHelper

/**
 * Custom view group that measures and places its inflated children by hand instead of relying on
 * the XML layout's own arrangement.
 */
class PostItemTablet(context: Context) : MarginViewGroup(context), ItemView {
    /**
     * When true and a usable image exists, onMeasure skips the size-based choice and picks
     * FULL_BLEED, or FULL_BLEED_ONE_UP if oneUp is also set.
     */
    var mustFullBleed: Boolean = false
    /**
     * Read only when mustFullBleed applies; set through setOneUp.
     */
    private var oneUp = false
    /**
     * Set by bindItem and read by getItem and onMeasure; reading it before the first successful
     * bind throws.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Children looked up by id through the findView delegate in the layout that init inflates into
     * this group.
     */
    private val excerptTextView: FLStaticTextView by findView(AppResources.IdRes.item_post_tablet_excerpt)
    private val imageView: FLMediaViewGroup by findView(AppResources.IdRes.item_post_tablet_image)
    private val imageAttributionTextView: TextView by findView(AppResources.IdRes.item_post_tablet_image_attribution)
    private val titleTextView: TextView by findView(AppResources.IdRes.item_post_tablet_title)
    private val buttonsContainerView: ViewGroup by findView(AppResources.IdRes.item_post_tablet_buttons_container)
    private val flipButton: FLChameleonImageView by findView(AppResources.IdRes.item_post_tablet_flip_button)
    private val overflowButton: FLChameleonImageView by findView(AppResources.IdRes.item_post_tablet_overflow_button)
    private val attributionView: AttributionTablet by findView(AppResources.IdRes.item_post_tablet_attribution)
    /**
     * Spacing used as the margin between elements and subtracted before the width is split into
     * two columns.
     */
    private val gap: Int by getDimension(AppResources.Dimen.item_space_mini)
    private val colorTitle: Int by getColor(AppResources.ColorRes.black)
    /**
     * The white title color is used only in FULL_BLEED, where the title sits on the darkened
     * image.
     */
    private val colorTitleInverted: Int by getColor(AppResources.ColorRes.white)

    /**
     * Given to the image group so that tapping the image runs this view's own click handling, as
     * if the whole item were tapped.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            performClick()
        }
    }
    /**
     * Long presses on the image are forwarded the same way, returning whatever this view's
     * long-click handling returns.
     */
    private val longClickListener = object : View.OnLongClickListener {
        override fun onLongClick(view: View): Boolean {
            return performLongClick()
        }
    }

    /**
     * Chosen in onMeasure and read back in onLayout; each value has one branch in each method.
     */
    private enum class Layout {
        /**
         * No usable image: only the text elements and buttons are laid out.
         */
        NO_IMAGE,

        /**
         * The image covers the item and the attribution, title and buttons are placed over its bottom edge.
         */
        FULL_BLEED,

        /**
         * Full-width image with the title, attribution and buttons placed below it.
         */
        FULL_BLEED_ONE_UP,

        /**
         * The image is on top, with the title, buttons, attribution and excerpt below it.
         */
        IMAGE_TOP,

        /**
         * The image is on the right below the title row, and the excerpt flows around it.
         */
        IMAGE_RIGHT,

        /**
         * The image takes the full height on the right, with the text on the left.
         */
        IMAGE_RIGHT_FULL_HEIGHT;
    }

    /**
     * Overwritten on every measure; onLayout always uses the value from the most recent onMeasure.
     */
    private var layout: Layout = Layout.NO_IMAGE

    /**
     * Inflates the children into this group and gives it equal padding on all four sides.
     */
    init {
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.item_post_tablet, this)

        val space = resources.getDimensionPixelSize(AppResources.Dimen.item_space)
        setPadding(space, space, space, space)
        // The full-bleed layouts place the image at (0, 0) and size it to the full width, inside
        // the padding, so children must not be clipped to the padding.
        clipToPadding = false
    }

    fun setOneUp(continueToOneUp: Boolean) {
        oneUp = continueToOneUp
    }

    /**
     * Does nothing if either argument is null, so an earlier item, or none at all, stays bound.
     */
    override fun bindItem(section: Section?, feedItem: FeedItem?) {
        if (section == null || feedItem == null) {
            return
        }
        this.feedItem = feedItem

        // The text direction comes from the item's language and is applied to the group and to
        // both text views, so START and END gravities in onLayout follow it.
        val textJustification = ShareHelper.getTextDirection(feedItem.language)
        layoutDirection = textJustification
        titleTextView.layoutDirection = textJustification
        excerptTextView.layoutDirection = textJustification

        ViewUtils.setText(titleTextView, feedItem.strippedTitle)

        // use the strippedExcerpt if we can, but fallback to using the primary item's plain text if not
        val excerpt = feedItem.strippedExcerptText ?: feedItem.primaryItem.plainText
        // A blank excerpt hides the view. Otherwise the author or source is put in front with a
        // bullet: "News" and "Text" give "News • Text".
        if (excerpt.isNullOrBlank()) {
            excerptTextView.visibility = View.GONE
        } else {
            val authorName = SectionCoverHelper.getAuthorOrSource(section, feedItem)
            val excerptText = if (!authorName.isNullOrBlank()) {
                "$authorName \u2022 $excerpt"
            } else {
                excerpt
            }

            excerptTextView.setTextAndJustification(excerptText, feedItem.language)
            excerptTextView.visibility = View.VISIBLE
        }

        // The croppable image list is used when it is not empty, and the single available image
        // otherwise. Setting VISIBLE here is the only place that shows the image again after an
        // IMAGE_RIGHT measure has hidden it.
        val image = feedItem.availableImage
        if (image != null) {
            val badImages = feedItem.getCroppableImages(4)
            FLMediaViewGroup.setImagesWithListeners(imageView, if (badImages.isEmpty()) listOf(image) else badImages, clickListener, longClickListener)
            imageView.visibility = View.VISIBLE
            ViewUtils.setText(imageAttributionTextView, feedItem.imageAttribution?.toUpperCase())
        } else {
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.bind(section, feedItem)

        // The flip button appears only for items whose link can be shared. The overflow listener
        // captures this bind's section and item, so each bind replaces it.
        flipButton.visibility = if (feedItem.canShareLink) View.VISIBLE else View.GONE
        overflowButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                SectionItemMenus.showItemOverflowMenuSimple(ContextUtil.getActivity(this@PostItemTablet), overflowButton, feedItem, section)
            }
        })
    }

    /**
     * Throws if bindItem has never stored an item.
     */
    override fun getItem(): FeedItem {
        return feedItem
    }

    /**
     * Only position 0 is handled; it attaches the listener to the flip button. Every other
     * position is ignored.
     */
    override fun setClickListener(position: Int, onClickListener: View.OnClickListener) {
        flipButton.takeIf { position == 0 }?.setOnClickListener(onClickListener)
    }

    /**
     * Reports the flag alone; onMeasure can still choose NO_IMAGE when the item has no usable
     * image.
     */
    override fun isFullBleed(): Boolean = mustFullBleed

    /**
     * Returns false without touching the padding.
     */
    override fun applyTopPadding(topPadding: Int) = false

    override fun getView(): PostItemTablet = this

    /**
     * Picks the layout, sizes the title and measures the children for the chosen layout. It always
     * reports the full spec sizes, whatever the spec modes are.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec)
        val maxContentWidth = maxWidth - paddingLeft - paddingRight
        val maxContentHeight = maxHeight - paddingTop - paddingBottom
        val density = resources.displayMetrics.density
        // Converted to dp so the thresholds below do not depend on screen density: 900 px of
        // content at density 2 is 450 dp.
        val maxContentWidthDp = maxContentWidth / density
        val maxContentHeightDp = maxContentHeight / density
        val titleTextLength = titleTextView.text.length

        // The title size depends on the available space and on the title length.
        val titleSize = when {
            // The small size wins whenever any of its conditions holds. For example, 450 × 400 dp
            // with a 40-character title gives the normal size, 600 × 400 dp with a 50-character
            // title gives the large size, and any title longer than 100 characters gives the small
            // size.
            maxContentWidthDp < 300 || maxContentHeightDp < 271 || titleTextLength > 100 -> AppResources.Dimen.section_post_title_small_tablet
            maxContentWidthDp > 500 && maxContentHeightDp > 271 && titleTextLength < 60 -> AppResources.Dimen.section_post_title_large
            else -> AppResources.Dimen.section_post_title_normal_tablet
        }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleSize).toFloat())

        val image: Image? = getItem().availableImage

        // Any non-positive size or image dimension leads to NO_IMAGE, which also keeps the
        // divisions by these values below from dividing by zero.
        if (maxContentWidth <= 0 || maxContentHeight <= 0 || image == null || image.original_width <= 0 || image.original_height <= 0) {
            // Without a usable image or space, use the "no image" layout.
            layout = Layout.NO_IMAGE
        } else {
            if (mustFullBleed) {
                layout = if (oneUp) {
                    Layout.FULL_BLEED_ONE_UP
                } else {
                    Layout.FULL_BLEED
                }
            } else {
                // isImageWideEnough holds when the content area's width-to-height ratio is more
                // than twice the image's. A 1000 × 400 area (2.5) with an 800 × 1000 image (0.8)
                // gives 3.125, so the result is IMAGE_RIGHT_FULL_HEIGHT.
                val aspectRatio = image.original_width.toFloat() / image.original_height
                val coverAspectRatio = maxContentWidth.toFloat() / maxContentHeight.toFloat()
                val isImageWideEnough = coverAspectRatio / aspectRatio > 2f
                // Height (in dp) left below the image when it is scaled to the full content width.
                val heightBelowImageDp = (maxContentHeight.toFloat() - image.original_height * maxContentWidth / image.original_width.toFloat()) / density
                // For example, an 800 × 1200 px area at density 1 with a 1600 × 900 image scales
                // the image to 450 px high and leaves 750 dp below it. The image is also wider
                // than it is tall and wider than a third of the content width, so the result is
                // IMAGE_TOP.
                val hasRoomBelowImage = heightBelowImageDp > 240

                val goodTopImageSize = image.original_width > image.original_height
                val imageSufficientlyWide: Boolean = image.original_width.toFloat() > maxContentWidth.toFloat() / 3

                layout = if (hasRoomBelowImage && goodTopImageSize && imageSufficientlyWide) {
                    Layout.IMAGE_TOP
                } else {
                    if (isImageWideEnough) Layout.IMAGE_RIGHT_FULL_HEIGHT else Layout.IMAGE_RIGHT
                }
            }
        }

        // Reset margins to 0; each layout sets the ones it needs.
        getMarginParams(titleTextView).setMargins(0, 0, 0, 0)
        // Only these three margins are reset, so margins from an earlier layout do not carry over;
        // the image's and the attributions' margins are left as they are.
        getMarginParams(excerptTextView).setMargins(0, 0, 0, 0)
        getMarginParams(buttonsContainerView).setMargins(0, 0, 0, 0)
        // Resets the excerpt's wrap block to the full width with zero height, so there is no
        // block; only IMAGE_RIGHT sets a real block afterwards.
        excerptTextView.setBlockLayout(FLStaticTextView.BlockType.TOP_RIGHT, maxContentWidth, 0)

        when (layout) {
            PostItemTablet.Layout.NO_IMAGE -> {
                attributionView.setInverted(false)
                ShareHelper.initChameleonButton(flipButton, false, false)
                ShareHelper.initChameleonButton(overflowButton, false, false)

                titleTextView.setTextColor(colorTitle)

                // The left margin keeps the buttons apart from the title, which shares their row.
                getMarginParams(buttonsContainerView).setAllMargins(gap, 0, 0, 0)
                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // The title takes the width left next to the buttons
                measureChildWithMargins(titleTextView, widthMeasureSpec, buttonsContainerView.widthWithMargins, heightMeasureSpec, 0)

                measureChildWithMargins(attributionView, widthMeasureSpec, heightMeasureSpec)

                // The excerpt gets the space that's left
                val usedHeight = buttonsContainerView.heightWithMargins.coerceAtLeast(titleTextView.heightWithMargins) + attributionView.heightWithMargins
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
            }
            PostItemTablet.Layout.FULL_BLEED -> {
                // The darkening foreground, the inverted attribution and the white title keep the
                // text readable over the image.
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, AppResources.ColorRes.image_foreground_darkening))
                attributionView.setInverted(true)
                ShareHelper.initChameleonButton(flipButton, true, false)
                ShareHelper.initChameleonButton(overflowButton, true, false)

                titleTextView.setTextColor(colorTitleInverted)

                getMarginParams(excerptTextView).topMargin = gap
                getMarginParams(buttonsContainerView).setAllMargins(gap, 0, 0, gap)

                // The image spans the full width and up to 4/5 of the height.
                val width = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY)
                val height = MeasureSpec.makeMeasureSpec(maxHeight * 4 / 5, MeasureSpec.AT_MOST)
                imageView.measureWithMargins(width, height, 0)

                measureChildWithMargins(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)

                // The excerpt goes below the image and its attribution.
                val imageContainerHeight = imageView.heightWithMargins + imageAttributionTextView.heightWithMargins
                // The excerpt has the exact content width, and the image block plus the bottom
                // padding are passed as height already used.
                val excerptWidth = MeasureSpec.makeMeasureSpec(maxContentWidth, MeasureSpec.EXACTLY)
                val excerptHeight = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                excerptTextView.measureWithMargins(excerptWidth, excerptHeight, imageContainerHeight + paddingBottom)

                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // The attribution is measured without the buttons' width, because both sit in one
                // row on the image's bottom edge.
                measureChildWithMargins(attributionView, widthMeasureSpec, buttonsContainerView.widthWithMargins, heightMeasureSpec, 0)
                measureChildWithMargins(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }
            PostItemTablet.Layout.FULL_BLEED_ONE_UP -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, AppResources.ColorRes.image_foreground_darkening))
                attributionView.setInverted(false)
                ShareHelper.initChameleonButton(flipButton, true, false)
                ShareHelper.initChameleonButton(overflowButton, true, false)

                titleTextView.setTextColor(colorTitle)

                // The gaps separate the title from the image above it, the excerpt from the image
                // attribution, and the buttons from the image's bottom edge.
                getMarginParams(titleTextView).topMargin = gap
                getMarginParams(excerptTextView).topMargin = gap
                getMarginParams(buttonsContainerView).bottomMargin = gap

                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // The text elements use half of the content width.
                val insetWidth = (maxContentWidth - gap) / 2
                val insetWidthSpec = MeasureSpec.makeMeasureSpec(insetWidth, MeasureSpec.EXACTLY)

                attributionView.measureWithMargins(insetWidthSpec, heightMeasureSpec, 0)
                var usedHeight = 0 + attributionView.heightWithMargins

                titleTextView.measureWithMargins(insetWidthSpec, heightMeasureSpec, usedHeight)
                usedHeight += titleTextView.heightWithMargins

                // The image is measured with the attribution and title heights already used, at
                // the exact full width including padding.
                imageView.measureWithMargins(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), heightMeasureSpec, usedHeight)

                // The image attribution and excerpt get the height left below the image.
                val bottomHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight - (imageView.heightWithMargins) - paddingBottom, MeasureSpec.AT_MOST)
                imageAttributionTextView.measureWithMargins(insetWidthSpec, bottomHeightSpec, 0)
                excerptTextView.measureWithMargins(insetWidthSpec, bottomHeightSpec, imageAttributionTextView.heightWithMargins)
            }
            PostItemTablet.Layout.IMAGE_TOP -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                ShareHelper.initChameleonButton(flipButton, false, false)
                ShareHelper.initChameleonButton(overflowButton, false, false)

                titleTextView.setTextColor(colorTitle)

                getMarginParams(titleTextView).topMargin = gap
                // The buttons get a left gap from the title and a top gap from the row above them.
                getMarginParams(buttonsContainerView).setAllMargins(gap, gap, 0, 0)

                // The image takes the full content width and up to 3/5 of the content height.
                val width = MeasureSpec.makeMeasureSpec(maxContentWidth, MeasureSpec.EXACTLY)
                // A content height of 600 allows the image at most 360.
                val height = MeasureSpec.makeMeasureSpec(maxContentHeight * 3 / 5, MeasureSpec.AT_MOST)
                imageView.measureWithMargins(width, height, 0)

                measureChildWithMargins(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                val imageTotalHeight = imageView.heightWithMargins + imageAttributionTextView.heightWithMargins
                // usedHeight adds up each row in the order onLayout stacks them, so each later
                // child gets only the height that is left.
                var usedHeight = imageTotalHeight

                // The attribution goes under the image.
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                usedHeight += attributionView.heightWithMargins

                // The buttons get their natural size; the title takes the width left next to them.
                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, buttonsContainerView.widthWithMargins, heightMeasureSpec, usedHeight)
                usedHeight += buttonsContainerView.heightWithMargins.coerceAtLeast(titleTextView.heightWithMargins)

                // The excerpt gets the leftover space, under everything else.
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
            }
            PostItemTablet.Layout.IMAGE_RIGHT -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                ShareHelper.initChameleonButton(flipButton, false, false)
                ShareHelper.initChameleonButton(overflowButton, false, false)

                titleTextView.setTextColor(colorTitle)

                getMarginParams(buttonsContainerView).setAllMargins(gap, 0, 0, 0)

                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                var usedHeight = 0

                measureChildWithMargins(attributionView, widthMeasureSpec, heightMeasureSpec)
                usedHeight += attributionView.heightWithMargins

                // The title takes the width left next to the buttons.
                measureChildWithMargins(titleTextView, widthMeasureSpec, buttonsContainerView.widthWithMargins, heightMeasureSpec, usedHeight)
                usedHeight += buttonsContainerView.heightWithMargins.coerceAtLeast(titleTextView.heightWithMargins)

                // The image fits into half of the width and the height left, keeping its aspect ratio.
                var imageSize = (maxContentWidth - gap) / 2
                var imageHeight = maxContentHeight - usedHeight
                val imageAspectRatioCover = imageSize.toFloat() / imageHeight.toFloat()

                // The non-null assertion holds because this layout is chosen only in the branch
                // where the image was found to be non-null.
                val imageAspectRatio = image!!.aspectRatio()

                // With 496 px wide and 600 px high available, the ratio is about 0.83. An image
                // ratio of 1.5 gives 496 × 330; a ratio of 0.5 gives 300 × 600; a ratio of 0.15
                // gives 90 px, which is under 120, so the image is hidden.
                if (imageAspectRatio >= imageAspectRatioCover) {
                    // Width is the max size available; height keeps the aspect ratio.
                    imageHeight = (imageSize.toFloat() / imageAspectRatio).toInt()
                } else {
                    // Height is the max size available; width keeps the aspect ratio.
                    imageSize = (imageHeight.toFloat() * imageAspectRatio).toInt()
                    if (imageSize < 120) {
                        // Too narrow to show: hide the image and its attribution.
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }
                imageView.measureWithMargins(MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY), 0)
                val imageTotalWidth = imageView.widthWithMargins
                val imageTotalHeight = imageView.heightWithMargins
                // The image attribution goes under the image.
                imageAttributionTextView.measureWithMargins(MeasureSpec.makeMeasureSpec(imageTotalWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxContentHeight, MeasureSpec.AT_MOST), usedHeight + imageTotalHeight)

                // The excerpt flows around the image block at the top right.
                excerptTextView.setBlockLayout(FLStaticTextView.BlockType.TOP_RIGHT, maxContentWidth - (gap + imageTotalWidth), if (imageView.visibility == View.GONE) 0 else imageTotalHeight + imageAttributionTextView.heightWithMargins)
                // The excerpt is measured over the full width from below the title row; the block
                // is what keeps its lines clear of the image.
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
            }
            PostItemTablet.Layout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, AppResources.ColorRes.image_foreground_darkening))
                attributionView.setInverted(false)
                ShareHelper.initChameleonButton(flipButton, true, false)
                ShareHelper.initChameleonButton(overflowButton, true, false)

                titleTextView.setTextColor(colorTitle)

                // The top and right margins inset the buttons from the image's top-end corner,
                // where onLayout places them.
                getMarginParams(buttonsContainerView).setAllMargins(0, gap, gap, 0)
                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // The image gets up to half of the content width and the full content height.
                val imageSize = (maxContentWidth - gap) / 2
                val imageWidth = MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.AT_MOST)
                val imageHeight = MeasureSpec.makeMeasureSpec(maxContentHeight, MeasureSpec.AT_MOST)
                // The image attribution goes under the image, so measure it first.
                imageAttributionTextView.measureWithMargins(imageWidth, imageHeight, 0)
                imageView.measureWithMargins(imageWidth, imageHeight, imageAttributionTextView.heightWithMargins)
                // Remeasure the attribution to the image's width.
                imageAttributionTextView.measureWithMargins(MeasureSpec.makeMeasureSpec(imageView.widthWithMargins, MeasureSpec.AT_MOST), imageHeight, 0)

                // The text elements go to the left of the image, stacked vertically.
                var top = 0
                // Each text element gets the content width minus the image's width and the gap.
                val width = imageView.widthWithMargins + gap
                measureChildWithMargins(attributionView, widthMeasureSpec, width, heightMeasureSpec, top)
                top += attributionView.heightWithMargins
                measureChildWithMargins(titleTextView, widthMeasureSpec, width, heightMeasureSpec, top)
                top += titleTextView.heightWithMargins
                measureChildWithMargins(excerptTextView, widthMeasureSpec, width, heightMeasureSpec, top)
            }
        }

        setMeasuredDimension(maxWidth, maxHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val padLeft = paddingLeft
        val padTop = paddingTop
        // These are the right and bottom edges of the content area in this view's own coordinates,
        // not widths.
        val layoutWidth = right - left - paddingRight
        val layoutHeight = bottom - top - paddingBottom

        when (layout) {
            PostItemTablet.Layout.NO_IMAGE -> {
                // The title and buttons share the first row.
                val top1 = padTop + titleTextView.layoutVerticalTop(padTop, padLeft, layoutWidth, Gravity.START)
                        .coerceAtLeast(buttonsContainerView.layoutVerticalTop(padTop, padLeft, layoutWidth, Gravity.END))
                val top2 = top1 + attributionView.layoutVerticalTop(top1, padLeft, layoutWidth, Gravity.CENTER_HORIZONTAL)
                excerptTextView.layoutVerticalTop(top2, padLeft, layoutWidth, Gravity.CENTER_HORIZONTAL)
            }
            PostItemTablet.Layout.FULL_BLEED -> {
                val imageMeasuredHeight = imageView.measuredHeight
                // The image starts at the view's corner, ignoring padding, to match its full-width
                // measure.
                imageView.layout(0, 0, imageView.measuredWidth, imageMeasuredHeight)
                // The attribution and buttons sit on the image's bottom edge, with the title above them.
                val titleBottom = imageMeasuredHeight - attributionView.layoutVerticalBottom(imageMeasuredHeight, padLeft, layoutWidth, Gravity.START)
                        .coerceAtLeast(buttonsContainerView.layoutVerticalBottom(imageMeasuredHeight, padLeft, layoutWidth, Gravity.END))
                titleTextView.layoutVerticalBottom(titleBottom, padLeft, layoutWidth, Gravity.START)
                // The image attribution and excerpt go below the image.
                val top1 = imageMeasuredHeight + imageAttributionTextView.layoutVerticalTop(imageMeasuredHeight, padLeft, layoutWidth, Gravity.END)
                excerptTextView.layoutVerticalTop(top1, padLeft, layoutWidth, Gravity.CENTER_HORIZONTAL)
            }
            PostItemTablet.Layout.FULL_BLEED_ONE_UP -> {
                val imageMeasuredHeight = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageMeasuredHeight)

                // The buttons sit on the image's bottom edge. The title and then the attribution
                // stack below the image on the start side, and the image attribution and the
                // excerpt stack on the end side, giving two half-width columns.
                buttonsContainerView.layoutVerticalBottom(imageMeasuredHeight, padLeft, layoutWidth, Gravity.END)
                val titleTop = titleTextView.layoutVerticalTop(imageMeasuredHeight, padLeft, layoutWidth, Gravity.START) + imageMeasuredHeight
                attributionView.layoutVerticalTop(titleTop, padLeft, layoutWidth, Gravity.START)

                val textBodyTop = imageMeasuredHeight + imageAttributionTextView.layoutVerticalTop(imageMeasuredHeight, padLeft, layoutWidth, Gravity.END)
                excerptTextView.layoutVerticalTop(textBodyTop, padLeft, layoutWidth, Gravity.END)
            }
            PostItemTablet.Layout.IMAGE_TOP -> {
                // The image goes at the top.
                val imageBottom = padTop + imageView.layoutVerticalTop(padTop, padLeft, layoutWidth, Gravity.CENTER_HORIZONTAL)
                val attributionBottom = imageBottom + imageAttributionTextView.layoutVerticalTop(imageBottom, padLeft, layoutWidth, Gravity.END)
                // The title and buttons share a row.
                val itemBottom = attributionBottom + titleTextView.layoutVerticalTop(attributionBottom, padLeft, layoutWidth, Gravity.START)
                        .coerceAtLeast(buttonsContainerView.layoutVerticalTop(attributionBottom, padLeft, layoutWidth, Gravity.END))
                val textBodyTop = itemBottom + attributionView.layoutVerticalTop(itemBottom, padLeft, layoutWidth, Gravity.CENTER_HORIZONTAL)
                // The body goes under everything else.
                excerptTextView.layoutVerticalTop(textBodyTop, padLeft, layoutWidth, Gravity.CENTER_HORIZONTAL)
            }
            PostItemTablet.Layout.IMAGE_RIGHT -> {
                // The title and buttons on the top
                val textBodyTop = padTop + titleTextView.layoutVerticalTop(padTop, padLeft, layoutWidth, Gravity.START)
                        .coerceAtLeast(buttonsContainerView.layoutVerticalTop(padTop, padLeft, layoutWidth, Gravity.END))
                val imageBottom = textBodyTop + attributionView.layoutVerticalTop(textBodyTop, padLeft, layoutWidth, Gravity.CENTER_HORIZONTAL)
                excerptTextView.layoutVerticalTop(imageBottom, padLeft, layoutWidth, Gravity.CENTER_HORIZONTAL)
                // The image and its attribution go on the right.
                val contentTop = imageBottom + imageView.layoutVerticalTop(imageBottom, padLeft, layoutWidth, Gravity.END)
                imageAttributionTextView.layoutVerticalTop(contentTop, padLeft, layoutWidth, Gravity.END)
            }
            PostItemTablet.Layout.IMAGE_RIGHT_FULL_HEIGHT -> {
                // The title, attribution and excerpt are stacked on the left.
                val headerBottom = titleTextView.layoutVerticalTop(padTop, padLeft, layoutWidth, Gravity.START) + padTop
                val textBodyTop = headerBottom + attributionView.layoutVerticalTop(headerBottom, padLeft, layoutWidth, Gravity.START)
                excerptTextView.layoutVerticalTop(textBodyTop, padLeft, layoutWidth, Gravity.START)

                // The image goes on the top right, its attribution at the bottom right.
                imageView.layoutVerticalTop(padTop, padLeft, layoutWidth, Gravity.END)
                imageAttributionTextView.layoutVerticalBottom(layoutHeight, padLeft, layoutWidth, Gravity.END)
                buttonsContainerView.layoutVerticalTop(padTop, padLeft, layoutWidth, Gravity.END)
            }
        }
    }

    companion object {

        /**
         * Throws a ClassCastException if a child's layout params are not margin params; the
         * measuring code depends on every child having them.
         */
        private fun getMarginParams(child: View): ViewGroup.MarginLayoutParams {
            return child.layoutParams as ViewGroup.MarginLayoutParams
        }
    }
}
