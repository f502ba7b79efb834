/*
 * Shows an image or video item on phones as a picture filling the view, with its title pinned to
 * the bottom. Two flags, inverted and fullBleed, drive updateStyle. Full bleed removes the
 * item_space inset, and either flag turns the title white instead of black. Each setter restyles
 * at once, so the flags can be set before or after bindItem. The companion's canFullBleed forwards
 * to the item's own check, so callers can ask before they build the view.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * An image or video item on phones: the picture, with its title under it, or over it when the
 * item is full bleed.
 */
class ImageItemViewPhone(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), ItemView {
    private val imageView = FLMediaView(context)
    private val titleView = TextView(context)
    private val space = resources.getDimensionPixelSize(R.dimen.item_space)
    private lateinit var item: FeedItem
    private var inverted = false
    private var fullBleed = false

    /**
     * init does not call updateStyle. Until a setter runs, the view has no padding and the title
     * keeps TextView's default color.
     */
    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        titleView.setPadding(space, space, space, space)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        updateStyle()
    }

    fun setIsFullBleed(fullBleed: Boolean) {
        this.fullBleed = fullBleed
        updateStyle()
    }

    private fun updateStyle() {
        // Example: with a space of 16, there are 16px on every side when not full bleed and 0 when
        // full bleed.
        setPadding(if (fullBleed) 0 else space, if (fullBleed) 0 else space, if (fullBleed) 0 else space, if (fullBleed) 0 else space)
        titleView.setTextColor(if (inverted || fullBleed) Color.WHITE else Color.BLACK)
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        // The item is also stored as the view's tag, so it can be read back from the view itself.
        tag = item
        ImageManager.with(context).withImage(item.availableImage).into(imageView)
        val title = item.strippedTitle
        titleView.text = title
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun getItem(): FeedItem = item

    override fun getView(): View = this

    override fun setClickListener(index: Int, listener: View.OnClickListener) {
    }

    override fun isFullBleed(): Boolean = fullBleed

    override fun applyTopPadding(topPadding: Int): Boolean = false

    companion object {
        /**
         * Whether the item's picture is good enough to fill an area of the given size, as fractions
         * of the screen.
         */
        @JvmStatic
        fun canFullBleed(item: FeedItem, areaWidth: Float, areaHeight: Float): Boolean = item.canShowFullBleedImage(areaWidth, areaHeight)
    }
}
