package flipboard.gui.section

import flipboard.gui.MetricBar
import flipboard.gui.board.ProfileHeaderView
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import rx.functions.Action1

/**
 * Fills a profile header from the metrics the section's sidebar groups carry: the follower count
 * goes to the header, the others to the metric bar.
 */
internal class ProfileHeaderSubscriber(private val sectionHeaderView: SectionHeaderView,
                                       private val profileHeaderView: ProfileHeaderView,
                                       private val metricBar: MetricBar) : Action1<List<SidebarGroup>> {
    override fun call(groups: List<SidebarGroup>) {
        val metrics = groups.flatMap { it.metrics ?: emptyList() }
        val followers = metrics.firstOrNull { it.type == Metric.TYPE_FOLLOWERS }
        profileHeaderView.setFollowersCount(followers?.value)
        metricBar.addMetrics(metrics.filter { it.type != Metric.TYPE_FOLLOWERS }) { type ->
            type == Metric.TYPE_MAGAZINE_COUNT || type == Metric.TYPE_FAVORITE
        }
        sectionHeaderView.requestLayout()
    }
}
