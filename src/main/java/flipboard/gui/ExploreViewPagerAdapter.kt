/*
 * Supplies the explore ViewPager with one page per entry of tabItems; each page is a ListView
 * driven by a fresh ExploreTabAdapter. destroyItem detaches a page view and parks it in the
 * RecycleBin, and instantiateItem takes a parked view back before inflating a new one. Each view's
 * tag holds its ExploreTabViewHolder, which remembers the list instance shown so getItemPosition
 * can find the page again. Only page 0's adapter is kept, for auto-scroll. The companion builds
 * drawer items from ConfigSections and merges neighbouring bricks into dual or triple rows.
 */
package flipboard.gui

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.DualBrick
import flipboard.model.TripleBrick
import flipboard.res.R
import flipboard.toolbox.RecycleBin

class ExploreViewPagerAdapter(
        /**
         * 需要使用activity来创建view
         */
        private val activity: FlipboardActivity) : PagerAdapter() {
    /**
     * Holds detached page views keyed by ExploreTabViewHolder::class; every pooled view carries a
     * holder tag.
     */
    private val viewPool = RecycleBin<Any>(1, 3)
    /**
     * One item list per page. After notifyDataSetChanged, pages are re-placed through
     * getItemPosition, which matches lists by identity, so a page whose list is swapped for a new
     * instance is recreated.
     */
    var tabItems: List<List<Any>> = emptyList()
    /**
     * Read at the same positions as tabItems, so it must be at least as long or getPageTitle
     * throws.
     */
    var titles: List<String> = emptyList()
    /**
     * Adapter of page 0 only; null while that page is not instantiated.
     */
    private var currentAdapter: ExploreTabAdapter? = null

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position].toUpperCase()
    }

    override fun getCount(): Int {
        return tabItems.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val cachedView = viewPool.remove(ExploreTabViewHolder::class, View::class.java)
        val view: View
        val viewHolder: ExploreTabViewHolder
        if (cachedView == null) {
            val itemView = LayoutInflater.from(activity).inflate(
                    R.layout.fragment_discovery_explore_tab_list_view, container, false)
            viewHolder = ExploreTabViewHolder(itemView)
            itemView.tag = viewHolder
            view = itemView
        } else {
            view = cachedView
            viewHolder = cachedView.tag as ExploreTabViewHolder
        }
        // A new adapter is made even for a pooled view, so nothing from its previous page carries
        // over.
        val adapter = ExploreTabAdapter(activity)
        viewHolder.listView.adapter = adapter
        if (position == 0) {
            currentAdapter = adapter
        }
        val items = tabItems[position]
        // Records the list instance so getItemPosition can map this view back to its page.
        viewHolder.items = items
        adapter.setItems(items)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        container.removeView(view)
        val viewHolder = view.tag as ExploreTabViewHolder
        // Cleared before pooling so the parked view matches no page in getItemPosition.
        viewHolder.items = null
        viewPool.add(ExploreTabViewHolder::class, obj)
        // Cleared only when the first page is destroyed, so scrolling control is lost until
        // position 0 is instantiated again.
        if (position == 0) {
            currentAdapter = null
        }
    }

    override fun getItemPosition(obj: Any): Int {
        val viewHolder = (obj as View).tag as ExploreTabViewHolder
        val items = viewHolder.items
        // Compares by reference: with tabItems [A, B], a view holding B yields 1, but if B is
        // replaced by an equal copy the result is POSITION_NONE.
        for (i in tabItems.indices) {
            if (tabItems[i] === items) {
                return i
            }
        }
        return PagerAdapter.POSITION_NONE
    }

    /**
     * Both calls do nothing when page 0 is not instantiated or its adapter has no autoScrollPager.
     */
    fun startScrolling() = currentAdapter?.autoScrollPager?.startAutoScroll(2000)

    fun stopScrolling() = currentAdapter?.autoScrollPager?.stopAutoScroll()

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    private class ExploreTabViewHolder(itemView: View) {
        val listView: ListView = itemView.findViewById(R.id.explore_tab_list_view)
        var items: List<Any>? = null
    }

    companion object {
        /**
         * Works in place. Each itemType 4 section with a brick gets a DualBrick or TripleBrick,
         * and following sections with the same perRow are absorbed as extra columns, then skipped
         * and removed at the end. For perRow [2, 2, 2], the first gets the second as child, the
         * second is removed, and the third becomes a DualBrick alone. [3, 3, 3, 3] gives one full
         * triple and one lone TripleBrick.
         */
        fun <T : ContentDrawerListItem> groupBricks(list: List<T>): List<T> {
            val itemsToRemove = mutableListOf<T>()

            var lastSubhead: String? = null
            var iterator = 0
            while (iterator < list.size) {
                val item = list[iterator]
                val nextItem = if (iterator + 1 < list.size) list[iterator + 1] else null
                if (item.itemType == 4) {
                    val configSection = item as ConfigSection
                    val configBrick = configSection.brick
                    if (configBrick != null) {
                        when (configBrick.perRow) {
                            2 -> {
                                val dualBrick = DualBrick()
                                dualBrick.setBrick(configBrick)
                                if (nextItem?.itemType == 4) {
                                    val next = nextItem as ConfigSection
                                    val nextConfigBrick = next.brick
                                    if (nextConfigBrick != null && nextConfigBrick.perRow == 2) {
                                        dualBrick.childBrick = nextConfigBrick
                                        dualBrick.childBrick.section = next
                                        itemsToRemove.add(nextItem)
                                        iterator++
                                    }
                                }
                                configSection.brick = dualBrick
                            }
                            3 -> {
                                val tripleBrick = TripleBrick()
                                tripleBrick.setBrick(configBrick)
                                if(nextItem?.itemType == 4) {
                                    val next = nextItem as ConfigSection
                                    val nextConfigBrick = next.brick
                                    if (nextConfigBrick != null && nextConfigBrick.perRow == 3) {
                                        tripleBrick.secondColumn = nextConfigBrick
                                        tripleBrick.secondColumn.section = next
                                        itemsToRemove.add(nextItem)
                                        iterator++
                                    }
                                }
                                // Read after the possible increment. If the second column was not
                                // taken, this is the same next item, which fails the same check,
                                // so a third column is filled only after a second.
                                val next2Item = if (iterator + 1 < list.size) list[iterator + 1] else null
                                if(next2Item?.itemType == 4) {
                                    val next = next2Item as ConfigSection
                                    val nextConfigBrick = next.brick
                                    if (nextConfigBrick != null && nextConfigBrick.perRow == 3) {
                                        tripleBrick.thirdColumn = nextConfigBrick
                                        tripleBrick.thirdColumn.section = next
                                        itemsToRemove.add(next2Item)
                                        iterator++
                                    }
                                }
                                configSection.brick = tripleBrick
                            }
                        }
                    }
                    // Blanks a subhead equal to the last one kept, so subheads [a, a, b, a] become
                    // [a, null, b, a]; absorbed sections are never checked.
                    if (lastSubhead != null && lastSubhead == configSection.subhead) {
                        configSection.subhead = null
                    } else {
                        lastSubhead = configSection.subhead
                    }
                }
                if (item.itemType == 3 && item.children != null) {
                    // Children are grouped in place, so the returned list is not needed.
                    groupBricks(item.children)
                }
                iterator++
            }
            (list as MutableCollection<T>).removeAll(itemsToRemove)
            return list
        }

        @JvmStatic
        fun buildDrawerItems(sections: List<ConfigSection>): List<ContentDrawerListItem> {
            val itemList = mutableListOf<ContentDrawerListItem>()
            val sectionMap = LinkedHashMap<String?, MutableList<ConfigSection>>()
            for (section in sections) {
                val subhead = section.subhead
                val subheadSections = sectionMap[subhead] ?: mutableListOf<ConfigSection>().also {
                    sectionMap[subhead] = it
                }
                subheadSections.add(section)
            }
            sectionMap.remove("")?.let { topSections ->
                val bricks = mutableListOf<ConfigSection>()
                for (topSection in topSections) {
                    topSection.brick ?: continue
                    bricks.add(topSection)
                }
                // bricks is a fresh mutable list, as the cast at the end of groupBricks requires.
                if (bricks.isNotEmpty()) itemList.addAll(groupBricks(bricks))
            }
            for (title in arrayOf("Sections", "Publishers")) {
                sectionMap.remove(title)?.let { sections ->
                    val livingSections = mutableListOf<ConfigSection>()
                    for (section in sections) {
                        section.remoteid ?: continue
                        livingSections.add(section)
                    }
                    if (livingSections.isNotEmpty()) {
                        itemList.add(ContentDrawerListItemHeader(title.toUpperCase(), null))
                        itemList.addAll(livingSections)
                    }
                }
            }
            for ((subhead, sections) in sectionMap) {
                val livingSections = mutableListOf<ConfigSection>()
                for (section in sections) {
                    section.remoteid ?: continue
                    livingSections.add(section)
                }
                if (livingSections.isNotEmpty()) {
                    if (subhead != null && subhead.isNotEmpty()) {
                        itemList.add(ContentDrawerListItemHeader(subhead.toUpperCase(), null))
                    }
                    itemList.addAll(livingSections)
                }
            }
            return itemList
        }
    }
}
