/*
 * Handles a failed section refresh: it logs the cause, and it reports the failure with the
 * request's context unless the device is offline or the error is a network error that config says
 * not to report. It then tells the section's observers and progress stream that the update failed
 * and ended. Setting feedResult.complete last stops RefreshFinishAction from sending a second
 * END_UPDATE and a Completed event.
 */
package flipboard.service

import flipboard.util.ErrorReporter
import rx.functions.Action1

internal class RefreshErrorAction(private val requestId: Long, private val section: Section, private val wasAutoRefresh: Boolean, private val limit: Int, private val updateId: String, private val sectionUpdateIds: String, private val feedResult: FeedResult) : Action1<Throwable> {
    override fun call(throwable: Throwable?) {
        FlipboardManager.instance.let { instance ->
            if (!instance.networkManager.isNetworkAvailable()) {
                SectionUpdater.logDebug { "[$requestId]     [${section.displayTitle}] NETWORK UNAVAILABLE (connected=${instance.networkManager.isConnected()}, paused=${instance.networkManager.paused})" }
            } else {
                SectionUpdater.logDebug(throwable) { "[$requestId]     [${section.displayTitle}] EXCEPTION" }
                if (ServiceConfig.get().LogUpdateFeedFailuresCausedByNetworkErrors || !SectionUpdater.isNetworkError(throwable!!)) {
                    ErrorReporter.report(IllegalStateException("Feed refresh failed", throwable), "wasAutoRefresh=$wasAutoRefresh\nlimit=$limit\nsectionId=${section.tocSection.remoteid}\nupdateId=$updateId\nsectionUpdateIds=$sectionUpdateIds")
                }
            }
        }

        section.notifyObservers(Section.Message.EXCEPTION, throwable)
        section.notifyObservers(Section.Message.END_UPDATE, true)
        section.messages.emit(Section.ProgressEvent.Failed(false, throwable))
        feedResult.complete = true
    }
}
