/*
 * Renders a pagebox as a two-column grid: a title spanning both columns, then one entry per
 * suggested section flowing into the cells below. setPagebox rebuilds all children on each call.
 * bindItem only records the feed item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section

/**
 * A pagebox shown as a grid of two columns under its title, one cell per section it suggests. A
 * cell opens its section.
 */
class PageboxGrid(context: Context, attrs: AttributeSet?) : GridLayout(context, attrs), ItemView, SidebarItem {
    private val space = resources.getDimensionPixelSize(R.dimen.item_space)
    private var item: FeedItem? = null

    init {
        columnCount = 2
        setPadding(space, space, space, space)
    }

    override fun setPagebox(pagebox: SidebarGroup) {
        removeAllViews()
        val title = TextView(context)
        title.textSize = 18f
        title.text = pagebox.title
        // Row 0 with a column span of 2 makes the title take the whole first row.
        addView(title, LayoutParams(spec(0), spec(0, 2)))
        for (entry in pagebox.items) {
            // UNDEFINED positions let GridLayout fill cells left to right, row by row. Weight 1
            // splits each row's width equally between the columns.
            addView(pageboxEntryView(context, entry, true, space), LayoutParams(spec(UNDEFINED), spec(UNDEFINED, 1f)))
        }
    }

    override fun bindItem(section: Section?, item: FeedItem?) {
        this.item = item
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setClickListener(index: Int, listener: View.OnClickListener) {
    }

    override fun isFullBleed(): Boolean = false

    override fun applyTopPadding(topPadding: Int): Boolean = false
}
