/*
 * Serves two fixed pages to a ViewPager. Page 0 is the members list and page 1 is the experts
 * list. Each ContributorList builds its RecyclerView and adapter once, and every instantiateItem
 * reuses that same view. Callers feed rows through addItems and hook onBottomReached to load more.
 */
package flipboard.gui.community

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.Commentary

/**
 * The two member lists of a group, as pages: its members and its experts. Each list asks for more
 * when its last row shows.
 */
class GroupJoinAdapter(private val activity: FlipboardActivity) : PagerAdapter() {
    /**
     * The string is handed to ContributorListAdapter. Both lists live as long as this adapter, so
     * their rows outlast any page that destroyItem removes.
     */
    val membersList = ContributorList(activity, "members")
    val expertsList = ContributorList(activity, "experts")

    /**
     * One scrolling list of contributors.
     */
    class ContributorList internal constructor(activity: FlipboardActivity, tab: String) {
        private val adapter = ContributorListAdapter(activity, tab)
        val recyclerView = RecyclerView(activity)
        var onBottomReached: (() -> Unit)? = null

        init {
            recyclerView.layoutManager = LinearLayoutManager(activity)
            recyclerView.adapter = adapter
            // The lambda reads onBottomReached when it fires, so a callback set after construction
            // still gets the event; while it is null nothing happens.
            adapter.onLastItemBound = { onBottomReached?.invoke() }
        }

        fun addItems(contributors: List<Commentary>?) {
            // A null list adds nothing.
            contributors?.let { adapter.addContributors(it) }
        }
    }

    override fun getCount() = 2

    override fun getPageTitle(position: Int): CharSequence =
            activity.getString(if (position == 0) R.string.community_group_members_tab else R.string.community_group_experts_tab)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Any position other than 0 means experts, matching getPageTitle.
        val view = if (position == 0) membersList.recyclerView else expertsList.recyclerView
        container.addView(view)
        // Returning the view itself as the page key is what lets isViewFromObject match by
        // identity.
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun isViewFromObject(view: View, item: Any) = view === item
}
