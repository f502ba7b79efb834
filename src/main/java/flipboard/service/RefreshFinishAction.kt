/*
 * Runs after a refresh ends either way; if no eOS item or error already closed the update, it
 * sends END_UPDATE and Completed, then always clears the in-progress state.
 */
package flipboard.service

import rx.functions.Action0

internal class RefreshFinishAction(private val feedResult: FeedResult, private val section: Section) : Action0 {
    override fun call() {
        if (!feedResult.complete) {
            section.notifyObservers(Section.Message.END_UPDATE, true)
            section.messages.emit(Section.ProgressEvent.Completed(false))
            feedResult.complete = true
        }

        section.endsUpdate = null
        section.setInProgress(false)
    }
}
