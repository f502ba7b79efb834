/*
 * Shows an album item as the pictures of its child items inside a padded FLMediaViewGroup.
 * bindItem collects each child's available image, skipping children that have none, and hands the
 * list to the group with no listeners.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.gui.FLMediaViewGroup
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * An album: the pictures of its items side by side.
 */
class AlbumItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), ItemView {
    private val imagesView = FLMediaViewGroup(context)
    private lateinit var item: FeedItem

    init {
        val space = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(space, space, space, space)
        addView(imagesView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        // A null child list gives an empty image list instead of failing.
        val images = item.items?.mapNotNull { it.availableImage } ?: emptyList()
        FLMediaViewGroup.setImagesWithListeners(imagesView, images, null, null)
    }

    override fun getItem(): FeedItem = item

    override fun getView(): View = this

    override fun setClickListener(index: Int, listener: View.OnClickListener) {
    }

    /**
     * The padding set in init keeps the album inset, so it reports that it is not full bleed.
     */
    override fun isFullBleed(): Boolean = false

    override fun applyTopPadding(topPadding: Int): Boolean = false
}
