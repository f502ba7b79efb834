/*
 * Backs a ListView with a mixed list of rows held in items, plus a loading row at the end that is
 * counted only while loading is set. getItemViewType sorts each position into one of four row
 * types. getView, isEnabled and getDrawerItem all follow that sorting, so it alone decides how a
 * position is drawn and whether it can be tapped. Every mutator calls notifyDataSetChanged so the
 * list asks again for counts and views. The carousel row's pager is kept in autoScrollPager, where
 * callers can reach it after that row was drawn.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.item.AutoScrollPager
import flipboard.model.CarouselCard
import flipboard.model.ConfigService
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.ContentDrawerListItemSection
import flipboard.util.ImageManager
import flipboard.util.IntentLauncher

/**
 * The rows of an explore or services list: headers, entries (sections, services, accounts), the
 * spotlight carousel and, while a further page loads, a loading row at the end. Tapping a section
 * opens it; other entries are left to the list's own click listener.
 */
class ExploreTabAdapter(private val activity: FlipboardActivity) : BaseAdapter() {
    /**
     * Rows in display order, of mixed types (entries, headers, carousel cards); setItems keeps
     * nulls out.
     */
    private val items = ArrayList<Any>()
    /**
     * While true, getCount reports one position past the end of items, and getItemViewType turns
     * that position into the loading row because items.getOrNull gives null there.
     */
    private var loading = false

    /** The spotlight carousel of this list, once its row was shown; null without one. */
    var autoScrollPager: AutoScrollPager? = null
        private set

    /**
     * Replaces all rows and drops nulls, e.g. [header, null, section] gives two rows.
     */
    fun setItems(newItems: List<*>) {
        items.clear()
        newItems.filterNotNullTo(items)
        notifyDataSetChanged()
    }

    /**
     * Appends after the last row, still ahead of any loading row, since that row is always counted
     * past items.
     */
    fun add(item: ContentDrawerListItem) {
        items.add(item)
        notifyDataSetChanged()
    }

    /** Shows the loading row at the end of the list. */
    fun startLoading() {
        loading = true
        notifyDataSetChanged()
    }

    fun stopLoading() {
        loading = false
        notifyDataSetChanged()
    }

    /** The entry at position, or null for the carousel and the loading row. */
    fun getDrawerItem(position: Int): ContentDrawerListItem? = items.getOrNull(position) as? ContentDrawerListItem

    /**
     * Example: 5 items while loading gives 6 positions, position 5 being the loading row.
     */
    override fun getCount() = items.size + if (loading) 1 else 0

    override fun getItem(position: Int): Any? = items.getOrNull(position)

    /**
     * An id is just the position, so it follows the slot and not the row that fills it.
     */
    override fun getItemId(position: Int) = position.toLong()

    /**
     * Must cover the four TYPE_ values, which stay below this count, so ListView can recycle each
     * row type on its own.
     */
    override fun getViewTypeCount() = 4

    /**
     * The carousel check comes first; item types 6 and 7 get the header row and anything else an
     * entry row.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items.getOrNull(position) ?: return TYPE_LOADING
        return when {
            item is CarouselCard -> TYPE_CAROUSEL
            item is ContentDrawerListItem && (item.itemType == 6 || item.itemType == 7) -> TYPE_HEADER
            else -> TYPE_ENTRY
        }
    }

    /**
     * Only entry rows are enabled, so headers, the carousel and the loading row never reach the
     * list's click listener.
     */
    override fun isEnabled(position: Int) = getItemViewType(position) == TYPE_ENTRY

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(activity)
        return when (getItemViewType(position)) {
            // The loading row has no data to bind, so a recycled view is used as it is.
            TYPE_LOADING -> convertView ?: inflater.inflate(R.layout.content_drawer_row_loading, parent, false)
            TYPE_CAROUSEL -> {
                // A recycled view for this type comes from an earlier carousel row; a new pager
                // takes the explore carousel height as its row height.
                val pager = convertView as? AutoScrollPager ?: AutoScrollPager(activity).apply {
                    layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.explore_carousel_height))
                }
                (items[position] as CarouselCard).sections?.takeIf { it.isNotEmpty() }?.let { pager.setCardSections(it) }
                // With a recycled view this is the pager now showing this row.
                autoScrollPager = pager
                pager
            }
            TYPE_HEADER -> {
                val view = convertView ?: inflater.inflate(R.layout.content_drawer_row_header, parent, false)
                val item = items[position]
                val title = view.findViewById<View>(R.id.title) as ItemView
                // Recycled header views may carry the guide switcher's listener, so other headers
                // clear it and stop being clickable.
                if (item is ContentDrawerListItemHeaderWithGuideSwitcher) {
                    title.setText(activity.getString(R.string.settings_content_guide_title))
                    view.setOnClickListener { IntentLauncher.openSettings(activity, 0, "pref_international_content_guides") }
                } else {
                    title.setText((item as ContentDrawerListItem).title)
                    view.setOnClickListener(null)
                    view.isClickable = false
                }
                view
            }
            else -> {
                val view = convertView ?: inflater.inflate(R.layout.content_drawer_row_default, parent, false)
                val item = items[position] as ContentDrawerListItem
                (view.findViewById<View>(R.id.title) as ItemView).setText(item.title ?: item.name)
                val description = view.findViewById<View>(R.id.toptext) as ItemView
                description.setText(item.description)
                // Collapsed when the description is null or empty.
                description.setVisibility(if (item.description.isNullOrEmpty()) View.GONE else View.VISIBLE)
                (view.findViewById<View>(R.id.bottomtext) as ItemView).setVisibility(View.GONE)
                (view.findViewById<View>(R.id.follow_button) as View).visibility = View.GONE
                val icon = view.findViewById<FLMediaView>(R.id.listview_icon)
                // An item that asks to hide its image shows no icon even when it has one.
                val iconUrl = if (item.hideImageURL()) null else item.icon
                if (iconUrl != null) {
                    icon.visibility = View.VISIBLE
                    val request = ImageManager.with(activity).withUrl(iconUrl)
                    // Only config services that ask for clipRound get a round crop.
                    if (item is ConfigService && item.clipRound) {
                        request.circleCrop()
                    }
                    request.into(icon)
                } else {
                    icon.visibility = View.GONE
                }
                // Rows are recycled, so a view that last showed a section would still open it
                // unless its listener is cleared and it stops being clickable.
                if (item is ContentDrawerListItemSection) {
                    view.setOnClickListener { SectionNavigator.fromDrawerItem(item).start(activity, "explore") }
                } else {
                    view.setOnClickListener(null)
                    view.isClickable = false
                }
                view
            }
        }
    }

    /**
     * Row types given out by getItemViewType, 0 to 3, below getViewTypeCount.
     */
    companion object {
        private const val TYPE_ENTRY = 0
        private const val TYPE_HEADER = 1
        private const val TYPE_CAROUSEL = 2
        private const val TYPE_LOADING = 3
    }
}
