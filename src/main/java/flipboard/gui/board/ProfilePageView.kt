/*
 * Builds the profile tab as a vertical stack of a header, a two-tab bar and a content frame. The
 * frame holds the magazine grid and, once loaded, the groups list. refresh reloads all three: the
 * grid is filled from the user's magazines plus boards fetched on an IO thread, and the groups
 * list is created on the first groups response and refilled on later ones. The tab listener and
 * showPage choose which list is visible, and profileContentPage keeps that choice across reloads.
 */
package flipboard.gui.board

import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.TitledView
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.component.MagazineGridController
import flipboard.gui.section.component.MagazineGridItem
import flipboard.gui.section.component.MagazineGridView
import flipboard.gui.section.component.MagazineGroupItem
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.util.bindTo
import flipboard.util.IntentLauncher
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The lists of the profile page.
 */
enum class ProfileContentPage {
    /**
     * Declaration order matches tab order, so MAGAZINES is tab 0.
     */
    MAGAZINES, GROUPS
}

/**
 * The profile page of the bottom navigation: the user's header over two tabs, the user's magazines
 * and boards, and the groups the user belongs to.
 */
class ProfilePageView(private val activity: FlipboardActivity) : TitledView {
    private val header = ProfileHeaderView(activity)
    private val tabs = TabLayout(activity)
    private val content = FrameLayout(activity)
    private val magazinesView = RecyclerView(activity)
    val magazineGrid = MagazineGridController(magazinesView, true, true, null)
    /** Made once the user's groups have been loaded. */
    var magazineGridItems: MagazineGridView? = null
        private set
    var profileContentPage = ProfileContentPage.MAGAZINES
        private set

    override val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(header)
        addView(tabs)
        // A zero height with weight 1 lets the content frame take whatever height the header and
        // tabs leave.
        addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    init {
        content.addView(magazinesView)
        tabs.addTab(tabs.newTab().setText(R.string.magazines))
        tabs.addTab(tabs.newTab().setText(R.string.profile_metric_groups_plural))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Position 0 maps to MAGAZINES, and any other position, here only 1, maps to
                // GROUPS.
                showPage(if (tab.position == 0) ProfileContentPage.MAGAZINES else ProfileContentPage.GROUPS)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        magazineGrid.onItemClickListener = object : MagazineGridController.OnItemClickListener {
            override fun onItemClick(item: MagazineGridItem) {
                // Tiles that are neither magazines nor boards do nothing on click.
                when (item) {
                    is MagazineGridItem.MagazineTile -> IntentLauncher.openMagazine(activity, item.magazine, "profile")
                    is MagazineGridItem.BoardTile ->
                        SectionNavigator.ofToc(item.tocSection).launch(activity, "profile")
                    else -> {}
                }
            }
        }
        refresh()
        // An edit or deletion of a magazine, or a group joined, while the page is built: it loads again.
        FlipboardManager.instance.user.userEventBus.observe(User.Message.MAGAZINES_CHANGED, User.Message.COMMUNITY_GROUP_UPDATED)
                .bindTo(view)
                .observeOnMain()
                .subscribe { refresh() }
    }

    private fun showPage(page: ProfileContentPage) {
        profileContentPage = page
        magazinesView.visibility = if (page == ProfileContentPage.MAGAZINES) View.VISIBLE else View.GONE
        // Before the groups list exists, only the magazine grid is toggled. Picking Groups early
        // hides the grid and shows nothing until the groups response reapplies the page.
        magazineGridItems?.recyclerView?.visibility = if (page == ProfileContentPage.GROUPS) View.VISIBLE else View.GONE
    }

    /** BottomNavController calls this as it shows the page, which then loads again (a board made on home). */
    override fun setTitle(title: String) {
        // The title argument is ignored, and showing the page only reloads it.
        refresh()
    }

    /**
     * Loads the header, the magazines and boards, and the groups again.
     */
    override fun refresh() {
        header.updateProfile(activity)
        header.setFollowersCount(null)
        val user = FlipboardManager.instance.user
        // The magazine list is read when refresh starts, while contributor magazines are read only
        // when the boards arrive. If the boards request fails, the grid is not filled.
        val magazines = user.magazines
        FlipboardManager.instance.flapClient.getBoards()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { boards -> magazineGrid.populate(magazines, user.contributorMagazines, boards.results) }
                .subscribe(ErrorSubscriber())
        // This runs alongside the boards request with no ordering between them, and each result is
        // handled on the main thread.
        FlipboardManager.instance.flapClient.network.getUserCommunityGroups(user.uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { result ->
                    val groups = magazineGridItems ?: MagazineGridView(activity).also {
                        magazineGridItems = it
                        content.addView(it.recyclerView)
                    }
                    groups.groupItems = result.communities?.map { MagazineGroupItem(it) } ?: emptyList()
                    groups.adapter.notifyDataSetChanged()
                    // The current page is reapplied so that a newly added groups list gets the
                    // right visibility.
                    showPage(profileContentPage)
                }
                .subscribe(ErrorSubscriber())
    }
}
