/*
 * Shows an education sheet confirming that a franchise was hidden from a board, naming the
 * franchise and the section's display title. The OK action fetches the board's info again and
 * applies it to the section through BoardInfoHandler; a failed fetch shows a failure toast.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.EduSheet
import flipboard.gui.ProgressToast
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.resources.AppResources
import flipboard.service.BoardInfoHandler
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.nullObservable
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.ActionResult

internal class FranchiseHiddenDialog(
        private val flipboardActivity: FlipboardActivity,
        private val franchiseName: String,
        private val section: Section,
        private val link: FeedSectionLink,
        private val item: FeedItem) : Function1<ActionResult, Unit> {
    override fun invoke(result: ActionResult) {
        val title = flipboardActivity.resources.getString(AppResources.StringRes.franchise_hidden_success_title)
        // The format string receives franchiseName first and then section.displayTitle, so its
        // placeholders must follow that order.
        val subtitle = Format.format(flipboardActivity.resources.getString(AppResources.StringRes.franchise_hidden_success_subtitle_format), franchiseName, section.displayTitle)

        EduSheet.create(flipboardActivity, title, subtitle).apply {

            // The board info observable is passed through deferBoardInfoMapper for this section
            // before BoardInfoHandler handles it on the main thread.
            setPrimaryAction(AppResources.StringRes.ok_button) {
                FlipboardManager.instance.flapClient.api.getBoardInfo(section.boardId).nullObservable()
                        .flatMap(FlipboardManager.deferBoardInfoMapper(section))
                        .observeOnMain()
                        .doOnNext(BoardInfoHandler(section))
                        .doOnError {
                            // The failure toast reuses the compose_url_shorten_error string.
                            ProgressToast(flipboardActivity).showFailure(flipboardActivity.getString(AppResources.StringRes.compose_url_shorten_error))
                        }
                        .subscribe(ObserverAdapter())
            }

            // The undo action is given only its label here; no handler is passed.
            setSecondaryAction(AppResources.StringRes.undo_button)
        }.show()
    }
}
