package flipboard.gui.community

import flipboard.model.Metric
import flipboard.model.SidebarGroup
import rx.functions.Action1

/**
 * Shows a group's metrics in its header's metric bar; the contributors count can be tapped.
 */
class CommunityHeaderBinder(private val groupHeader: GroupHeaderView) : Action1<List<SidebarGroup>> {
    override fun call(groups: List<SidebarGroup>) {
        val metrics = groups.flatMap { it.metrics.orEmpty() }
        groupHeader.metricBar.addMetrics(metrics) { type -> type == Metric.TYPE_CONTRIBUTORS }
    }
}
