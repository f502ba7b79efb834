package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.ColorUtil

/**
 * One page of a storyboard item that spans several pages, or of an image or video with text
 * overlays: the overlay the editor placed for this page, shown over the item's picture. The
 * overlay fades in while the page is the one shown.
 */
class CarouselPageView(context: Context) : FrameLayout(context), CarouselPage {
    private val overlayView = TextView(context)
    private var index = 0
    private var pageHeight = 0

    init {
        val space = resources.getDimensionPixelSize(R.dimen.item_space)
        overlayView.setPadding(space, space, space, space)
        overlayView.alpha = 0f
        addView(overlayView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * The page starts below the carousel header, at top, and fills the given height.
     */
    fun setPageBounds(top: Int, height: Int) {
        setPadding(paddingLeft, top, paddingRight, paddingBottom)
        pageHeight = height
        requestLayout()
    }

    /**
     * Which page of the item this is, counted from 0.
     */
    fun setIndex(index: Int) {
        this.index = index
    }

    fun bind(section: Section, item: FeedItem) {
        val overlay = item.overlayCustomizations?.getOrNull(index)
        if (overlay == null || overlay.text.isNullOrEmpty()) {
            overlayView.visibility = View.GONE
            return
        }
        overlayView.visibility = View.VISIBLE
        overlayView.text = overlay.text
        overlay.textColor?.let { overlayView.setTextColor(ColorUtil.parseColor(it)) }
        overlay.backgroundColor?.let { overlayView.setBackgroundColor(ColorUtil.parseColor(it)) }
        (overlayView.layoutParams as LayoutParams).gravity = when (overlay.position) {
            "top" -> Gravity.TOP
            "center" -> Gravity.CENTER_VERTICAL
            else -> Gravity.BOTTOM
        }
    }

    override fun setCarouselPageActive(active: Boolean) {
        overlayView.animate().alpha(if (active) 1f else 0f).start()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (pageHeight > 0) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(paddingTop + pageHeight, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
