package flipboard.gui.community

import flipboard.model.SidebarGroup
import rx.functions.Func1

/**
 * Lets sidebar groups through only when at least one of them has metrics to show.
 */
class SidebarGroupFilter : Func1<List<SidebarGroup>, Boolean> {
    override fun call(groups: List<SidebarGroup>): Boolean = groups.any { !it.metrics.isNullOrEmpty() }
}
