/*
 * Renders a pagebox as a vertical list: a title, then one row per suggested section built by
 * pageboxEntryView. setPagebox clears and rebuilds the children on every call, and bindItem only
 * records the feed item. pageboxEntryView is shared with the grid form. It lays each entry out as
 * a picture and a title that open the linked section when tapped.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * A pagebox shown as a list: its title, then one row per section it suggests. A row opens its
 * section.
 */
class PageboxList(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ItemView, SidebarItem {
    private val space = resources.getDimensionPixelSize(R.dimen.item_space)
    private var item: FeedItem? = null

    init {
        orientation = VERTICAL
        setPadding(space, space, space, space)
    }

    override fun setPagebox(pagebox: SidebarGroup) {
        removeAllViews()
        val title = TextView(context)
        title.textSize = 18f
        title.text = pagebox.title
        addView(title)
        for (entry in pagebox.items) {
            addView(pageboxEntryView(context, entry, false, space))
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

/**
 * One suggested section of a pagebox: its picture and title, opening the section when tapped. Grid
 * entries put the title under the picture, list rows beside it.
 */
internal fun pageboxEntryView(context: Context, entry: FeedItem, grid: Boolean, space: Int): View {
    val layout = LinearLayout(context)
    layout.orientation = if (grid) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
    layout.gravity = if (grid) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
    // Half of item_space sits above and below each entry, so two neighbouring entries are one full
    // space apart.
    layout.setPadding(0, space / 2, 0, space / 2)
    // Example: an item_space of 16px gives an 80px square picture.
    val imageSize = space * 5
    val image = FLMediaView(context)
    layout.addView(image, LinearLayout.LayoutParams(imageSize, imageSize))
    // Like the title below, this uses the linked section's own data and falls back to the item's.
    ImageManager.with(context).withImage(entry.section?.image ?: entry.availableImage).into(image)
    val title = TextView(context)
    title.text = entry.section?.title ?: entry.strippedTitle
    // Left padding is added only in the row form, where the title sits beside the picture.
    title.setPadding(if (grid) 0 else space, 0, 0, 0)
    layout.addView(title)
    layout.setOnClickListener {
        // An entry with no section link does nothing when tapped.
        entry.section?.let { SectionNavigator.ofLink(it, null, null).launch(context, "pagebox") }
    }
    return layout
}
