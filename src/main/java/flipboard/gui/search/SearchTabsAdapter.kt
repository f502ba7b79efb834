/*
 * Pager adapter for six fixed search tabs: a top tab at position 0, then story, topic, magazine,
 * profile and social results. Each page is a vertical RecyclerView with a SearchResultAdapter fed
 * from pages at that tab's index. The views of destroyed pages go into a recycle bin, and
 * instantiateItem reuses them. adapters maps each position that has a live page to its adapter, so
 * callers can reach the adapter of an on-screen tab. The companion maps category strings to tab
 * positions and back.
 */
package flipboard.gui.search

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.res.AppResources.StringRes
import flipboard.model.SearchResultItem
import flipboard.toolbox.RecycleBin

internal class SearchTabsAdapter(
        private val activity: FlipboardActivity,
        private val seeMoreSearch: (category: String, searchType: String, startFrom: Int) -> Unit,
        private val seeMoreNavigate: (category: String) -> Unit,
        private val seeMoreSocial: (query: String, startFrom: Int) -> Unit,
        private val onItemClickedInTab: (position: Int, item: SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (query: String) -> Unit,
        private val reachEndOfList: () -> Unit)
    : PagerAdapter() {

    /**
     * One entry per tab, indexed by position and starting empty. Callers must fill it before the
     * page is instantiated, because it is read only then.
     */
    val pages: MutableList<List<ResultItem?>> = MutableList(6) { listOf<ResultItem?>() }

    private val viewPool = RecycleBin<Class<*>>(1, 3)
    private val adapters = HashMap<Int, SearchResultAdapter>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // create or reuse recyclerview
        var recyclerView = viewPool.remove(RecyclerView::class.java, RecyclerView::class.java)
        if (recyclerView == null) {
            recyclerView = RecyclerView(activity)
            recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            // Reused views keep this adapter, so each pooled RecyclerView always carries a
            // SearchResultAdapter and the cast below holds.
            recyclerView.adapter = SearchResultAdapter(seeMoreSearch, seeMoreNavigate, seeMoreSocial, onItemClickedInTab, onSocialMoreItemClicked, reachEndOfList)
        }

        val adapter = recyclerView.adapter as SearchResultAdapter
        adapter.setItems(pages[position])
        // A reused view may still hold the scroll offset of the tab it last showed.
        recyclerView.scrollToPosition(0)
        adapters.put(position, adapter)
        container.addView(recyclerView)

        return recyclerView
    }

    /**
     * instantiateItem returns the RecyclerView itself, so a page's key and its view are the same
     * object.
     */
    override fun isViewFromObject(view: View, other: Any) = view === other

    /**
     * Must match the size of pages and the positions used in the title and category mappings.
     */
    override fun getCount() = 6

    override fun getPageTitle(position: Int): CharSequence {
        val pageTitle = when (position) {
            1 -> StringRes.articles
            2 -> StringRes.search_topics_tab
            3 -> StringRes.search_magazines_tab
            4 -> StringRes.search_people_tab
            5 -> StringRes.search_social_tab
            else -> StringRes.search_top_tab
        }
        return activity.resources.getString(pageTitle).toUpperCase()
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Once removed, getAdapter returns null for this position until the page is created again.
        adapters.remove(position)
        viewPool.add(RecyclerView::class.java, `object`)
        container.removeView(`object` as View)
    }

    fun getAdapter(position: Int) = adapters[position]

    companion object {
        /**
         * Position 0, the top tab, has no category, so unknown strings return -1 rather than a
         * valid tab.
         */
        fun tabPositionForCategory(category: String): Int {
            return when (category) {
                "story" -> 1
                "topic" -> 2
                "magazine" -> 3
                "profile" -> 4
                "social" -> 5
                else -> -1
            }
        }

        /**
         * Returns null for position 0 and for anything outside 1 to 5.
         */
        fun categoryForTab(position: Int): String? {
            return when (position) {
                1 -> "story"
                2 -> "topic"
                3 -> "magazine"
                4 -> "profile"
                5 -> "social"
                else -> null
            }
        }
    }
}
