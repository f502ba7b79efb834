/*
 * Shows a link to another section as a picture with a large white title pinned to its bottom.
 * bindItem uses the linked section's own image and title. It falls back to the item's image and
 * stripped title when the item has no section link. setIsFullBleed switches the outer padding
 * between none and item_space, and isFullBleed reports that same flag.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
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
 * A link to a bundle, a section that gathers other sections: its picture with its title and
 * description over it.
 */
class BundleItemView(context: Context) : FrameLayout(context), ItemView {
    private val imageView = FLMediaView(context)
    private val titleView = TextView(context)
    private val space = resources.getDimensionPixelSize(R.dimen.item_space)
    private lateinit var item: FeedItem
    private var fullBleed = false

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        titleView.setTextColor(Color.WHITE)
        titleView.textSize = 22f
        titleView.setPadding(space, space, space, space)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Starts inset by item_space, which matches fullBleed starting as false.
        setPadding(space, space, space, space)
    }

    fun setIsFullBleed(fullBleed: Boolean) {
        this.fullBleed = fullBleed
        val padding = if (fullBleed) 0 else space
        setPadding(padding, padding, padding, padding)
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        val link = item.section
        // The fallback also applies when the link exists but has no image of its own.
        ImageManager.with(context).withImage(link?.image ?: item.availableImage).into(imageView)
        titleView.text = link?.title ?: item.strippedTitle
    }

    override fun getItem(): FeedItem = item

    override fun getView(): View = this

    override fun setClickListener(index: Int, listener: View.OnClickListener) {
    }

    override fun isFullBleed(): Boolean = fullBleed

    override fun applyTopPadding(topPadding: Int): Boolean = false
}
