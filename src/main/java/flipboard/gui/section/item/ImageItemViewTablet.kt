/*
 * Shows an image or video item on tablets as an inset picture with a caption anchored to the
 * bottom. bindItem uses the item's stripped title as the caption. Only when the title is null does
 * it take an author attribution from SectionCoverHelper. An empty result hides the caption.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * An image or video item on tablets: the picture over its caption and attribution.
 */
class ImageItemViewTablet(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), ItemView {
    private val imageView = FLMediaView(context)
    private val captionView = TextView(context)
    private lateinit var item: FeedItem

    init {
        val space = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(space, space, space, space)
        // Index 0 places the picture beneath the caption in drawing order.
        addView(imageView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        captionView.setPadding(0, space, 0, 0)
        addView(captionView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        tag = item
        ImageManager.with(context).withImage(item.availableImage).into(imageView)
        // The fallback applies only on null. An empty title stays empty and hides the caption
        // without trying the attribution.
        val caption = item.strippedTitle ?: SectionCoverHelper.getAuthorAttribution(context, section, item, 0, false, true, true)
        captionView.text = caption
        captionView.visibility = if (caption.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun getItem(): FeedItem = item

    override fun getView(): View = this

    override fun setClickListener(index: Int, listener: View.OnClickListener) {
    }

    override fun isFullBleed(): Boolean = false

    override fun applyTopPadding(topPadding: Int): Boolean = false
}
