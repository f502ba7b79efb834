/*
 * Maps a section's progress events onto the spinner: Started shows it, Completed and Failed hide
 * it, and Stopped and ItemChanged leave it as it is. Every event must be a ProgressEvent.
 */
package flipboard.gui.board

import flipboard.gui.PullToRefreshLayout
import flipboard.service.Section
import rx.functions.Action1

internal class SectionEventSubscriber<T>(private val layout: PullToRefreshLayout) : Action1<Any?> {

	override fun call(o: Any?) {
		when (o as Section.ProgressEvent) {
			is Section.ProgressEvent.Started -> layout.setRefreshing(true)
			is Section.ProgressEvent.Stopped -> {
			}
			is Section.ProgressEvent.ItemChanged -> {
			}
			is Section.ProgressEvent.Completed,
			is Section.ProgressEvent.Failed -> layout.setRefreshing(false)
		}
	}
}
