/*
 * Builds the bottom navigation screen: one view flipper holding five page views and a row of tab
 * icons, one per page. Each page is a `NavItem` that pairs its index, its `TitledView` presenter
 * and its tab view holder. Tapping a tab goes through `selectPage` to `showPage`, which either
 * scrolls the shown page to the top or switches pages. Switching deactivates the old tab,
 * refreshes its presenter, activates the new tab and flips to the child whose position equals the
 * page index. `currentPage` is the only state shared between calls.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.ProfileContentPage
import flipboard.gui.board.ProfilePageView
import flipboard.gui.discovery.ExplorePresenter
import flipboard.gui.notifications.NotificationsSubTabs
import flipboard.gui.personal.TocPresenter

/**
 * This is the controller for the bottom nav.
 *
 * It handles the bottom nav interactions such as changing the page
 */
class BottomNavController(activity: FlipboardActivity, val homeCarouselPresenter: HomeCarouselPresenter, pageIndex: Int) {
    @SuppressLint("InflateParams")
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)
    private val viewFlipper: ViewFlipper = contentView.findViewById(R.id.bottom_nav_ui_view_flipper)
    private val bottomNav: ViewGroup = contentView.findViewById(R.id.bottom_nav_ui_bottom_nav)

    // Bottom Nav > Following
    private val tocPresenter = TocPresenter(activity, showHeader = false, postLayout = true)

    // Bottom Nav > Explore
    private val explorePresenter = ExplorePresenter(activity, viewFlipper)

    // Bottom Nav > Notifications
    val notificationsPresenter = NotificationsSubTabs(activity)

    // Bottom Nav > Profile
    private val profilePresenter = ProfilePageView(activity)

    /**
     * `mapOf` keeps insertion order, and `init` adds presenter views to the flipper in that order,
     * so each key is also its page's child position; reordering entries breaks `displayedChild` in
     * `showPage`.
     */
    internal val pages: Map<Int, NavItem> = mapOf(
            HOME_PAGE_INDEX              to NavItem(HOME_PAGE_INDEX,    homeCarouselPresenter,       BottomNavViewHolder(activity, bottomNav, R.drawable.ic_bottom_nav_home, R.string.home_title)),
            FOLLOWING_PAGE_INDEX         to NavItem(FOLLOWING_PAGE_INDEX, tocPresenter,                     BottomNavViewHolder(activity, bottomNav, R.drawable.ic_bottom_nav_toc, R.string.following_title)),
            EXPLORE_PAGE_INDEX           to NavItem(EXPLORE_PAGE_INDEX, explorePresenter,                   BottomNavViewHolder(activity, bottomNav, R.drawable.ic_bottom_nav_search, R.string.explore_page_name)),
            NOTIFICATIONS_PAGE_INDEX     to NavItem(NOTIFICATIONS_PAGE_INDEX,  notificationsPresenter,      BottomNavViewHolder(activity, bottomNav, R.drawable.ic_bottom_nav_notifications, R.string.content_guide_notifications_section_display_name)),
            PROFILE_PAGE_INDEX           to NavItem(PROFILE_PAGE_INDEX,  profilePresenter,                  BottomNavViewHolder(activity, bottomNav, R.drawable.ic_bottom_nav_profile, R.string.profile))
    )
    /**
     * Starts as the home entry only so that the forced `showPage` in `init` has a page to
     * deactivate.
     */
    internal var currentPage: NavItem = pages.values.first()
        private set

    init {
        for (navItem in pages.values) {
            viewFlipper.addView(navItem.presenter.view)
            // Every tap goes through the non-forced path, so tapping the tab that is already shown
            // scrolls instead of switching.
            navItem.viewHolder.itemView.setOnClickListener { selectPage(navItem) }
            bottomNav.addView(navItem.viewHolder.itemView)
        }

        // After the pages are added: the flipper shows child 0 for an index it has no child for yet.
        // An index with no page throws IllegalArgumentException.
        showPage(pages[pageIndex] ?: throw IllegalArgumentException("Invalid page index: $pageIndex"), force = true)
    }

    internal fun selectPage(navItem: NavItem) {
        showPage(navItem, false)
    }

    /**
     * Shows [newPage], or scrolls the current page to top when it is already shown and [force] is false.
     */
    private fun showPage(newPage: NavItem, force: Boolean) {
        // `NavItem` is not a data class, so this compares references; each page has exactly one
        // instance in `pages`.
        if (!force && newPage == currentPage) {
            // On the same page as before, scroll to top
            when (currentPage.index) {
                // Home has no scroll method here; its back-press handling is used to get to the
                // top.
                HOME_PAGE_INDEX -> homeCarouselPresenter.handleBackPress() // back - scroll to top
                FOLLOWING_PAGE_INDEX -> tocPresenter.recyclerView.smoothScrollToPosition(0) // scroll to top
                NOTIFICATIONS_PAGE_INDEX -> notificationsPresenter.scrollToTop()
                PROFILE_PAGE_INDEX -> {
                    when (profilePresenter.profileContentPage) {
                        ProfileContentPage.MAGAZINES -> profilePresenter.magazineGrid.scrollToTop()
                        // The groups grid may be null, in which case nothing happens; other
                        // profile content pages get no scroll.
                        ProfileContentPage.GROUPS -> profilePresenter.magazineGridItems?.scrollToTop()
                        else -> {}
                    }
                }

                // Explore has no scroll-to-top action, so a repeat tap does nothing.
                EXPLORE_PAGE_INDEX -> {
                }
            }
            return
        }

        // On a different page
        currentPage.viewHolder.setActive(false)
        // Skipped when forced, which is the `init` call: the home placeholder was never shown.
        // Example: built with `pageIndex` 2, home is deactivated without refresh, explore becomes
        // active and the flipper shows child 2.
        if (!force) {
            (currentPage.presenter).refresh()
        }
        currentPage = newPage
        newPage.viewHolder.setActive(true)

        newPage.presenter.setTitle("bottom_nav")

        // Works only because each page's index equals the position its view was added at in
        // `init`.
        viewFlipper.displayedChild = newPage.index
    }

    internal class BottomNavViewHolder(context: Context, parent: ViewGroup, iconRes: Int, titleRes: Int) {
        val itemView: View
        private val iconView: ImageView
        private val bottomLine: View

        init {
            // The parent is passed so layout params from the layout file apply, but it is not
            // attached; `init` adds it to the bar.
            itemView = LayoutInflater.from(context).inflate(R.layout.bottom_nav_view, parent, false)
            iconView = itemView.findViewById(R.id.bottom_nav_view_icon)
            bottomLine = itemView.findViewById(R.id.bottom_nav_view_bottom_line)
            iconView.setImageResource(iconRes)
            // Same alpha that `setActive(false)` uses, so every tab starts out looking inactive.
            iconView.alpha = .32f
            // Icons have no visible label, so the page title becomes the description for
            // accessibility services.
            iconView.contentDescription = context.getString(titleRes)
        }

        fun setActive(active: Boolean) {
            iconView.isSelected = active
            iconView.alpha = if (active) 1f else .32f
            // `INVISIBLE` rather than `GONE` keeps the line's space, so a tab's height does not
            // change when it becomes active.
            bottomLine.visibility = if (active) View.VISIBLE else View.INVISIBLE
        }
    }

    internal class NavItem(val index: Int, val presenter: TitledView, val viewHolder: BottomNavViewHolder)

    /**
     * These values are both the keys of `pages` and the flipper child positions, so they must stay
     * 0 to 4 in map order.
     */
    companion object {
        private const val HOME_PAGE_INDEX = 0
        private const val FOLLOWING_PAGE_INDEX = 1
        private const val EXPLORE_PAGE_INDEX = 2
        private const val NOTIFICATIONS_PAGE_INDEX = 3
        private const val PROFILE_PAGE_INDEX = 4
    }
}
