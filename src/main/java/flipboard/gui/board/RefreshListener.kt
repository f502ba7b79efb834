/*
 * Handles a pull-down on a carousel section page by logging a reload usage event and asking
 * SectionUpdater to refresh the section.
 */
package flipboard.gui.board

import android.support.v4.widget.SwipeRefreshLayout
import flipboard.gui.PullToRefreshLayout
import flipboard.service.SectionUpdater
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker

internal class RefreshListener(private val page: CarouselPage, private val layout: PullToRefreshLayout) : SwipeRefreshLayout.OnRefreshListener {

	override fun onRefresh() {
		val section = (page as CarouselPage.SectionCarouselPage).section

		val usageEvent = UsageTracker.createUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, section)
		usageEvent[UsageEvent.CommonEventData.target_id] = "pull_down"
		usageEvent.submit()
		// A false result is treated as no refresh having started, so the spinner is stopped here.
		if (!SectionUpdater.refreshSection(section, false)) {
			layout.setRefreshing(false)
		}
	}
}
