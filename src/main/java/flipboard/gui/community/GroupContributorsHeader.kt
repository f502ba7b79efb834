/*
 * Builds the header of a community group: a title, a description that joins a contributor count
 * with the author description, and a pager with members and experts lists. Construction inflates
 * the layout, starts the sidebar-group load that fills the description, and wires the tabs to the
 * pager. When the section has a join target, it also requests the first page of each list. Later
 * pages come from each list's bottom-reached callback, and each list keeps its own page key and
 * AtomicBoolean, so at most one request per list is in flight.
 */
package flipboard.gui.community

import android.support.design.widget.TabLayout
import android.view.LayoutInflater
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnComputation
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.bindTo
import java.util.concurrent.atomic.AtomicBoolean

class GroupContributorsHeader(val activity: FlipboardActivity, val section: Section) {

    private var membersPageKey: String? = null
    private var expertsPageKey: String? = null

    val contentView = LayoutInflater.from(activity).inflate(R.layout.community_group_contributors, null)
    private val titleView = contentView.findViewById<TextView>(R.id.community_group_contributors_title)
    val descriptionView = contentView.findViewById<TextView>(R.id.community_group_contributors_description)
    private val tabLayout = contentView.findViewById<TabLayout>(R.id.community_group_contributors_tab)
    private val viewPager = contentView.findViewById<GroupMemberViewPager>(R.id.community_group_contributors_view_pager)
    private val adapter = GroupJoinAdapter(activity)

    private val isLoadingMembers = AtomicBoolean(false)
    private val isLoadingExperts = AtomicBoolean(false)


    init {
        viewPager.setDisableSwipe(FlipboardManager.instance.isSystemFontMode)
        titleView.text = section.displayTitle

        section.getSidebarGroups().subscribeOnComputation()
                .map { sidebarGroups -> sidebarGroups.filter { it.metrics != null } }
                .observeOnMain()
                .doOnNext { sidebarGroups ->
                    val count = sidebarGroups.firstOrNull { sidebarGroup -> sidebarGroup.metrics != null }
                            ?.metrics
                            ?.firstOrNull { metric -> metric.type == "contributors" }
                            ?.raw ?: 0
                    val stringBuilder = StringBuilder()
                    if (count > 0) {
                        val member = Format.format(activity.getResources().getString(R.string.manage_people_magazine_members_plural_format), count)
                        val separator = activity.getResources().getString(R.string.attribution_inline_activity_separator)
                        stringBuilder.append(member).append(separator)
                    }
                    stringBuilder.append(section.meta.authorDescription)
                    descriptionView.text = stringBuilder
                }
                .subscribe()

        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        val targetId = section.meta.joinTarget
        if (targetId != null) {
            // Both page keys are still null here, so the first page of each list is requested with
            // no key.
            loadMembers(targetId, membersPageKey)
            loadExperts(targetId, expertsPageKey)

            // The lambda reads the field each time it runs, so it asks for the page after the last
            // response, and nothing once the last response had no next page.
            adapter.membersList.onBottomReached = { membersPageKey?.let { loadMembers(targetId, it) } }
            adapter.expertsList.onBottomReached = { expertsPageKey?.let { loadExperts(targetId, it) } }
        }
    }

    private fun loadMembers(targetId: String, pageKey: String?) {
        // If a request for this list is already in flight, the call does nothing, so
        // bottom-reached events during a load are dropped, not queued. doOnTerminate clears the
        // flag on completion or error.
        if (isLoadingMembers.compareAndSet(false, true)) {
            // Requests 50 contributors per page, starting at pageKey.
            FlipboardManager.instance.flap.client.getCommunityGroupMembers(targetId, 50, pageKey)
                    .subscribeOnIo()
                    .bindTo(contentView)
                    .observeOnMain()
                    .doOnNext { response ->
                            adapter.membersList.addItems(response.contributors)
                            membersPageKey = response.pageKey
                    }
                    .doOnTerminate {
                        isLoadingMembers.set(false)
                    }
                    .subscribe(ObserverAdapter())
        }
    }

    /**
     * Same flow as loadMembers for the experts tab, with its own flag and key, so the two lists
     * page independently.
     */
    private fun loadExperts(targetId: String, pageKey: String?) {
        if (isLoadingExperts.compareAndSet(false, true)) {
            FlipboardManager.instance.flap.client.getCommunityGroupExperts(targetId, 50, pageKey)
                    .subscribeOnIo()
                    .bindTo(contentView)
                    .observeOnMain()
                    .doOnNext { response ->
                            adapter.expertsList.addItems(response.contributors)
                            expertsPageKey = response.pageKey
                    }
                    .doOnTerminate {
                        isLoadingExperts.set(false)
                    }
                    .subscribe(ObserverAdapter())
        }
    }

}
