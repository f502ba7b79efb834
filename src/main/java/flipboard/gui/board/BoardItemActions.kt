package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.resources.AppResources
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionResult
import flipboard.util.ActionSheet

/**
 * The actions offered for boards (smart magazines) and for the franchises shown in them.
 */
internal object BoardItemActions {
    /**
     * A board made by hand, without a root topic, has the actions of any section.
     */
    fun showRootlessBoardActions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        MagazineActions.showSectionActions(activity, section, navMethod, navFrom)
    }

    /**
     * A board built on a topic can be personalized, besides the actions of any section.
     */
    fun showBoardFeedActions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val actionSheet = ActionSheet.create(activity)
        actionSheet.addActionFromResources(AppResources.StringRes.magazine_menu_personalize) {
            showPersonalize(activity, section, navMethod, navFrom) {}
        }
        actionSheet.addActionWithStyle(activity.getString(AppResources.StringRes.action_sheet_delete_section),
                Format.format(activity.getString(AppResources.StringRes.action_sheet_delete_subtitle_format), section.displayTitle),
                titleColor = ViewUtils.getColor(activity, AppResources.ColorRes.gray_medium),
                onActionClickListener = DeleteSectionAction(section, activity, navMethod, navFrom))
        actionSheet.show()
    }

    /**
     * Opens the sheet where the topics of the board are picked; onDismissed runs when it closes.
     */
    fun showPersonalize(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String,
                        onDismissed: () -> Unit) {
        val bottomSheet = activity.bottomSheetLayout
        val sheet = BoardTopicCustomizeSheet(section, activity, bottomSheet, navMethod, navFrom, onDismissed)
        bottomSheet.showWithSheetView(sheet.contentView)
    }

    /**
     * Offers to leave a franchise out of the board for good. Once the board has taken the
     * exclusion, a sheet confirms it.
     */
    fun showOptOutOptions(activity: FlipboardActivity, section: Section, item: FeedItem, optOutLink: FeedSectionLink, franchiseTitle: String) {
        val actionSheet = ActionSheet.create(activity)
        actionSheet.addActionFromResources(AppResources.StringRes.hide_permanently) {
            FlipboardManager.instance.flapClient.api.updateBoardAddExclusion(section.boardId, optOutLink.remoteid, section.tocSection.version)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnNext { FranchiseHiddenDialog(activity, franchiseTitle, section, optOutLink, item).invoke(ActionResult()) }
                    .subscribe(ErrorSubscriber())
        }
        actionSheet.show()
    }
}
