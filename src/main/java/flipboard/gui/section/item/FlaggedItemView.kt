package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Stands in for an item that is hidden or can't be shown: the given layout, which holds a
 * removed_text label.
 */
class FlaggedItemView(context: Context, layoutRes: Int) : ItemView {
    private val view: View = LayoutInflater.from(context).inflate(layoutRes, null)
    private var item: FeedItem? = null

    override fun bindItem(section: Section?, item: FeedItem?) {
        this.item = item
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = view

    override fun setClickListener(index: Int, listener: View.OnClickListener?) {
    }

    override fun isFullBleed(): Boolean = false

    override fun applyTopPadding(topPadding: Int): Boolean = false
}
