/*
 * Builds a bracketed card on a black, padded background holding an optional image, a title, an
 * author row with avatar and byline, and a short excerpt. init inflates the layout before the
 * child views are looked up. setItem binds one FeedItem to those children. onMeasure then decides
 * what fits: the brackets, title and author row are always counted. The image is hidden if it does
 * not fit in what remains, and the subtitle gets whole leftover lines, at most three. onLayout
 * stacks the children top to bottom in the same order the measured heights were summed.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.resources.AppResources
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.toolbox.ViewUtils
import flipboard.util.buildByline
import flipboard.util.ImageManager
import kotlin.math.min

/** A box showing an image, title, styled author byline, and possibly an excerpt. Used for package links. */
class PackageCardView : MarginViewGroup {
    /**
     * This block has to come before the property declarations below. Kotlin runs initializers in
     * source order, so the findViewById calls need the inflated layout to already be in place.
     */
    init {
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.package_link_card, this)

        // Inset, and give it a black background
        setBackgroundColor(ViewUtils.getColor(context, AppResources.ColorRes.true_black))
        val padding = resources.getDimensionPixelSize(AppResources.Dimens.spacing_16)
        setPadding(padding, padding, padding, padding)
    }

    private val imageContainer = findViewById<View>(AppResources.IdRes.package_link_card_image_container)
    private val image = findViewById<FLMediaView>(AppResources.IdRes.package_link_card_image)
    private val topLeftBracket = findViewById<View>(AppResources.IdRes.package_link_card_top_left_bracket)
    private val title = findViewById<TextView>(AppResources.IdRes.package_link_card_title)
    private val authorRow = findViewById<View>(AppResources.IdRes.package_link_card_author_row)
    private val avatar = findViewById<FLMediaView>(AppResources.IdRes.package_link_card_avatar)
    private val author = findViewById<TextView>(AppResources.IdRes.package_link_card_author)
    private val subtitle = findViewById<TextView>(AppResources.IdRes.package_link_card_subtitle)
    private val bottomRightBracket = findViewById<View>(AppResources.IdRes.package_link_card_bottom_right_bracket)
    /**
     * Holds the last non-null item passed to setItem.
     */
    private var item: FeedItem? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun setItem(item: FeedItem?) {
        // A null item leaves whatever was bound before unchanged.
        if (item == null) return
        this.item = item
        val section = item.section
        // The image container is hidden when the item has no section or that section has no tile
        // image.
        val image = section?.tileImage
        if (image == null) {
            imageContainer.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageManager.with(context).withImage(image).into(this.image)
        }
        title.text = item.title
        val authorImage = item.authorImage
        if (authorImage == null) {
            avatar.visibility = View.GONE
        } else {
            avatar.visibility = View.VISIBLE
            ImageManager.with(context)
                    .circleCrop()
                    .placeholder(AppResources.Drawables.avatar_default)
                    .withImage(authorImage)
                    .into(avatar)
        }

        val white = ViewUtils.getColor(context, AppResources.ColorRes.white)
        // The byline is drawn in white, and tapping a linked section in it opens that section
        // through SectionNavigator with "layout" passed to launch.
        val sequence = item.buildByline(context, white, FlipboardManager.requireInstance().medium, true, { link: FeedSectionLink ->
            SectionNavigator.ofLink(link, null, null).launch(context, "layout")
        })
        ViewUtils.setText(author, sequence)
        ViewUtils.setText(subtitle, item.description)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // First measure the brackets, title and author row, which are the views that must fit
        var usedHeightWithMargins = 0
        measureChildView(topLeftBracket, widthMeasureSpec, heightMeasureSpec)
        usedHeightWithMargins += getHeightWithMargins(topLeftBracket)
        measureChildView(title, widthMeasureSpec, heightMeasureSpec)
        usedHeightWithMargins += getHeightWithMargins(title)
        measureChildView(authorRow, widthMeasureSpec, heightMeasureSpec)
        usedHeightWithMargins += getHeightWithMargins(authorRow)
        measureChildView(bottomRightBracket, widthMeasureSpec, heightMeasureSpec)
        usedHeightWithMargins += getHeightWithMargins(bottomRightBracket)

        /* Show the image only if it fits in the remaining space */
        val availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
        measureChildView(imageContainer, widthMeasureSpec, heightMeasureSpec)
        val imageHeight = getHeightWithMargins(imageContainer)
        // For example, with 600 px available, 350 px already used and a 300 px image, 300 > 250,
        // so the image is hidden. Nothing here makes it visible again; only setItem does.
        if (imageHeight > availableHeight - usedHeightWithMargins) {
            /* There isn't enough room for the image, so don't bother showing it */
            imageContainer.visibility = View.GONE
        } else {
            usedHeightWithMargins += imageHeight
        }

        /* Grant remaining space to the subtitle, if there is any */
        val lines = (availableHeight - usedHeightWithMargins) / subtitle.lineHeight
        if (lines <= 0) {
            subtitle.visibility = View.GONE
        } else {
            // Show at most three lines
            subtitle.maxLines = min(lines, 3)
            // measureChildWithMargins + getHeightWithMargins calculations take the margins into account
            measureChildWithMargins(subtitle, widthMeasureSpec, 0, heightMeasureSpec, usedHeightWithMargins)
            usedHeightWithMargins += getHeightWithMargins(subtitle)
        }
        // The height reported is the content actually used plus padding, not the spec size, so the
        // card can come out shorter than the space it was offered.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), paddingTop + usedHeightWithMargins + paddingBottom)
    }

    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Children span from the left padding to the width minus the right padding.
        val l = paddingLeft
        val r = right - left - paddingRight
        var y = paddingTop
        y += layoutVerticalTop(imageContainer, y, l, r, Gravity.CENTER_HORIZONTAL)
        // The top-left bracket sits left-aligned under the image, and the bottom-right bracket is
        // placed last, right-aligned, to close the frame.
        y += layoutVerticalTop(topLeftBracket, y, l, r, Gravity.LEFT)
        y += layoutVerticalTop(title, y, l, r, Gravity.LEFT)
        y += layoutVerticalTop(authorRow, y, l, r, Gravity.LEFT)
        y += layoutVerticalTop(subtitle, y, l, r, Gravity.LEFT)
        layoutVerticalTop(bottomRightBracket, y, l, r, Gravity.RIGHT)
    }
}
