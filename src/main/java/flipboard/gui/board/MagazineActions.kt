/*
 * Builds the action sheets and dialogs for sharing, editing, deleting and creating magazines and
 * board sections, and sends the requests and usage events behind each choice. Entry points such as
 * showSectionActions and showMagazineActions add menu entries whose callbacks open further dialogs
 * (title, description, privacy, delete). Those dialogs then call the Flap client, FavoriteSections
 * or MagazineHelper. Request observables pass through ViewUtils.subscribeOnIo and observeOnMain
 * before their callbacks update views, and several paths show a LoadingIndicator that is dismissed
 * when the observable terminates. Results are recorded through trackSectionEdit and the other
 * track methods, with success set to 1 or 0. The only field, titleEditDescription, both labels the
 * description entry and tells showEditDialog which magazine field an edit replaces.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.SwitchCompat
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity
import flipboard.create_magazine.CreateCustomMagazineActivity
import flipboard.gui.ProgressToast
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.AlertDialogListener
import flipboard.gui.dialog.EditTextDialog
import flipboard.gui.dialog.LoadingIndicator
import flipboard.gui.section.SectionNavigator
import flipboard.io.FavoriteSections
import flipboard.model.BoardsResponse
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.resources.AppResources
import flipboard.service.Account
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.ActionSheet
import flipboard.util.IntentLauncher
import flipboard.util.MagazineHelper
import flipboard.util.ContextUtil
import flipboard.util.SocialActions

object MagazineActions {
    /**
     * Holds a string resource id with two roles: it labels the edit-description entry and its
     * dialog, and showEditDialog compares the dialog's title id against it to decide whether the
     * entered text replaces the description or the title.
     */
    private val titleEditDescription: Int

    init {
        // Assigned once, when the object is first accessed, before any action method can read it.
        titleEditDescription = AppResources.StringRes.magazine_editing_edit_description
    }

    /**
     * Shares a whole magazine with showConfirmation on and no default id, so shareSectionToAccount
     * always takes the board-lookup branch for it. The cover image is the magazine image's largest
     * URL, or null when the magazine has no image.
     */
    fun shareMagazine(magazine: Magazine, activity: FlipboardActivity, navFrom: String) {
        shareSectionToAccount(activity, magazine.remoteid, magazine.title, if (magazine.image == null) null else magazine.image.largestAvailableUrl, null, true, null, navFrom)
    }

    /**
     * Shares a plain section without a confirmation, passing the section's partner id so the
     * invite event can carry it. Any non-blank defaultAccountId skips the board lookup.
     */
    fun shareSection(activity: FlipboardActivity, section: Section, defaultAccountId: String?, navFrom: String) {
        shareSectionToAccount(activity, section.tocSection.remoteid, section.displayTitle, section.tocSection.imageUrl, section.meta.partnerId, false, defaultAccountId, navFrom)
    }

    /**
     * Fails early with a generic error toast when the user has no "flipboard" account or the title
     * is null, because publishSection needs the account name as owner and a title for the invite.
     * Otherwise it picks the parent id handed to createMagazineFromSection: the given
     * defaultAccountId, or the root topic of the board found by remote id.
     */
    private fun shareSectionToAccount(activity: FlipboardActivity, sectionRemoteId: String, sectionTitle: String?, sectionImageUrl: String?, partnerId: String?, showConfirmation: Boolean, defaultAccountId: String?, navFrom: String) {
        val loggedInUser = FlipboardManager.instance.user
        val account: Account? = loggedInUser.getAccount("flipboard")

        if (account == null || sectionTitle == null) {
            ProgressToast.showFailureToast(activity, activity.getString(AppResources.StringRes.share_error_generic))
            return
        }
        // Null, empty and whitespace-only ids all count as blank here, so " " also triggers the
        // lookup. If no board matches, publishSection receives a null parent id.
        if (defaultAccountId.isNullOrBlank()) {
            // Look up the board that holds this section and use its root topic as parent
            findBoardByRemoteId(sectionRemoteId).doOnNext(rx.functions.Action1<TocSection?> { tocSection -> publishSection(activity, account.name, sectionRemoteId, sectionTitle, sectionImageUrl, partnerId, showConfirmation, tocSection?.rootTopic?.remoteid, navFrom) }).subscribe(ErrorSubscriber())
            return
        }
        publishSection(activity, account.name, sectionRemoteId, sectionTitle, sectionImageUrl, partnerId, showConfirmation, defaultAccountId, navFrom)
    }

    private fun publishSection(activity: FlipboardActivity, magazineOwner: String, sectionTarget: String, coverTitle: String?, coverImageUrl: String?, partnerId: String?, showConfirmation: Boolean, magazineParentRemoteId: String?, navFrom: String) {
        // createMagazineFromSection emits a pair whose first value is used as the feed id and
        // whose second as the new magazine's section target. Both are needed by the invite step.
        FlipboardManager.instance.flapClient.createMagazineFromSection(activity, sectionTarget, coverTitle, coverImageUrl, true, magazineParentRemoteId).doOnNext(rx.functions.Action1<Pair<*, *>> { pair ->
            val feedId = pair.first as String
            val magazineSectionTarget = pair.second as String
            // The confirmation is shown before the invite flow, so it appears first for shared
            // magazines. Shared sections pass false and go straight to the invite.
            if (showConfirmation) {
                SocialActions.showMagazineCreated(activity)
            }
            // coverTitle is non-null here because shareSectionToAccount returns early on a null
            // title, which is what makes the !! hold.
            SocialActions.inviteToContribute(activity, magazineOwner, coverTitle!!, feedId, magazineSectionTarget)

            // The event records the original section's remote id, not the new magazine's, together
            // with the partner id (null for magazines).
            trackInviteContributor(sectionTarget, partnerId, navFrom)
        }).subscribe(ErrorSubscriber())
    }

    /**
     * Builds up to three entries: edit, one of remove-from-home or add-to-home, and delete. Which
     * ones appear depends on ownership of the magazine found by the section's magazineTarget and
     * on whether the section is a favorite.
     */
    fun showSectionActions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val context: Context = activity
        val magazine = FlipboardManager.instance.user.getMagazineByTarget(section.meta.magazineTarget)
        val actionSheet = ActionSheet.create(context)
        // The edit entry appears only when a magazine was found and its author id equals the
        // current user's uid. The safe-call chain yields null for a missing magazine, and null
        // never equals the uid, which is why the !! below holds.
        if (magazine?.author?.userid == FlipboardManager.instance.user.uid) {
            // Show edit options
            val name = Format.format(activity.getString(AppResources.StringRes.action_sheet_edit_section_format), magazine!!.title)
            actionSheet.addActionWithStyle(name) { showMagazineActions(activity, section, magazine, navMethod, navFrom) }
        }
        // Exactly one of the two home entries is added, chosen by current favorite membership.
        // Both are greyed and subtitled with the section title.
        if (FavoriteSections.containsSection(section)) {
            // Show remove from home
            actionSheet.addActionWithStyle(activity.getString(AppResources.StringRes.action_sheet_remove_from_home), Format.format(activity.getString(AppResources.StringRes.action_sheet_remove_from_home_subtitle_format),
                    section.displayTitle),
                    titleColor = ViewUtils.getColor(context, AppResources.ColorRes.gray_medium), onActionClickListener = RemoveFromHomeAction(activity, section, navMethod, navFrom))
        } else {
            // Show add to home
            actionSheet.addActionFromResources(AppResources.StringRes.action_sheet_add_to_home, onActionClickListener = AddToHomeAction(section, activity, navMethod, navFrom))
        }
        // Delete is offered for board feeds even when the user does not own a magazine, and for
        // any section whose magazine the user authored.
        if (section.isBoardFeed || FlipboardManager.instance.user.getMagazineByTarget(section.meta.magazineTarget)?.author?.userid == FlipboardManager.instance.user.uid) {
            // Show delete section
            actionSheet.addActionWithStyle(activity.getString(AppResources.StringRes.action_sheet_delete_section),
                    Format.format(activity.getString(AppResources.StringRes.action_sheet_delete_subtitle_format),
                    section.displayTitle),
                    titleColor = ViewUtils.getColor(context, AppResources.ColorRes.gray_medium), onActionClickListener = DeleteSectionAction(section, activity, navMethod, navFrom))
        }

        actionSheet.show()
    }

    /**
     * Lists every edit action for an owned magazine. Each entry's callback opens its own dialog,
     * except contributors, which opens the section by remote id. Delete passes
     * magazine.magazineTarget as the id that MagazineHelper will delete.
     */
    fun showMagazineActions(activity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val context: Context = activity
        val actionSheet = ActionSheet.create(context)
        actionSheet.addActionWithStyle(activity.getString(AppResources.StringRes.magazine_editing_edit_title)) { showMagazineTitleDialog(activity, section, magazine, navMethod, navFrom) }
        actionSheet.addActionWithStyle(activity.getString(titleEditDescription)) { showMagazineDescriptionDialog(activity, section, magazine, navMethod, navFrom) }
        actionSheet.addActionWithStyle(activity.getString(AppResources.StringRes.magazine_menu_edit_contributors)) { IntentLauncher.openSectionById(activity, section.tocSection.remoteid, navFrom) }
        actionSheet.addActionWithStyle(activity.getString(AppResources.StringRes.action_sheet_reset_cover)) { resetMagazineCover(activity, section, magazine, navMethod, navFrom) }
        actionSheet.addActionWithStyle(activity.getString(AppResources.StringRes.magazine_menu_privacy)) { showPrivacyDialog(activity, section, magazine, navMethod, navFrom) }
        actionSheet.addActionWithStyle(activity.getString(AppResources.StringRes.action_sheet_delete_section),
                Format.format(activity.getString(AppResources.StringRes.action_sheet_delete_subtitle_format),
                        section.displayTitle),
                titleColor = ViewUtils.getColor(context, AppResources.ColorRes.gray_medium)) { showDeleteSectionDialog(activity, section, navMethod, navFrom, magazine.magazineTarget) }
        actionSheet.show()
        // Both events are submitted when the sheet opens, not when an entry is picked. Dismissing
        // the sheet still counts as entering magazine settings.
        ItemView.trackNavigation(navMethod, navFrom, null)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
                .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid).submit()
    }

    /**
     * Shows a single switch where checked means private, so it starts as the inverse of
     * isMagazineVisible. Each toggle sends updateMagazine with the current title, description and
     * contributor setting. hasError is shared by every request started from this sheet and decides
     * whether doOnTerminate records a failure.
     */
    fun showPrivacyDialog(activity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        var hasError = false

        val actionSheet = ActionSheet.create(activity)
        val privacyView = actionSheet.inflateLayout(AppResources.LayoutRes.privacy_item)
        val privacyToggle = privacyView.findViewById<SwitchCompat>(AppResources.IdRes.magazine_action_privacy_toggle)
        privacyToggle.isChecked = !magazine.isMagazineVisible()
        privacyToggle.setOnCheckedChangeListener { switchButton, _ ->
            if (magazine.isMagazineVisible() != privacyToggle.isChecked) {
                return@setOnCheckedChangeListener
            }
            val loadingIndicator = LoadingIndicator()
            loadingIndicator.setMessageRes(AppResources.StringRes.editing_magazine_progress_text)
            loadingIndicator.show(activity.supportFragmentManager, "editing_magazine")
            val visibility: MagazineVisibility
            if (switchButton.isChecked) {
                visibility = MagazineVisibility.privateMagazine
            } else {
                visibility = MagazineVisibility.publicMagazine
            }
            // A null description is sent as an empty string. Title and contributor permission are
            // resent unchanged, so only the visibility key differs from the stored magazine.
            val update = FlipboardManager.instance.flapClient.getFlapNetwork().updateMagazine(magazine.magazineTarget,
                    visibility.key,
                    magazine.title,
                    magazine.description ?: "",
                    magazine.magazineContributorsCanInviteOthers)
            val response = ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(update)).doOnNext(rx.functions.Action1<FlipboardBaseResponse> { flipboardBaseResponse ->
                if (flipboardBaseResponse.success) {
                    hasError = false
                    // Local state is updated only after the server confirms. The magazine is then
                    // replaced in the user's list so later lookups by target or remote id see the
                    // new visibility.
                    magazine.magazineVisibility = visibility
                    FlipboardManager.instance.user.replaceMagazine(magazine)
                    activity.messageView.showSuccessMessage(activity.getString(AppResources.StringRes.done_button))
                    SectionUpdater.refreshSection(section, true)
                    // Success is tracked here. Failure is tracked once in doOnTerminate, so a
                    // failed request is not recorded twice.
                    trackSectionEdit(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 1)
                } else {
                    hasError = true
                    activity.messageView.showErrorMessage(activity.getString(AppResources.StringRes.edit_magazine_error_message))
                }
            }).doOnError(rx.functions.Action1<Throwable> {
                hasError = true
                // Reverting the switch re-enters the change listener, which the guard at its top
                // stops from sending another update.
                switchButton.isChecked = !switchButton.isChecked
                activity.messageView.showErrorMessage(activity.getString(AppResources.StringRes.edit_magazine_error_message))
            }).doOnTerminate(rx.functions.Action0 {
                if (hasError) {
                    trackSectionEdit(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 0)
                }
                // Dismissal is skipped when the activity is no longer resumed, so a paused screen
                // leaves the indicator alone.
                if (activity.isResumed) {
                    loadingIndicator.dismiss()
                }
            })
            response.subscribe(SubscriberAdapter())
        }

        actionSheet.addView(privacyView)
        actionSheet.show()
    }

    /**
     * Finds the magazine by the section's remote id. When none is found the id passed on is null,
     * and confirming the dialog then only shows the delete-failed error.
     */
    fun confirmDeleteSection(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val magazine = FlipboardManager.instance.user.getMagazineByRemoteId(section.tocSection.remoteid)
        showDeleteSectionDialog(activity, section, navMethod, navFrom, magazine?.magazineTarget)
    }

    /**
     * Deletion happens only after the positive button. A favorite is first removed from favorites
     * and deleted only once that removal emits. If removal fails, the failure is tracked, the
     * error message is shown and MagazineHelper.deleteMagazine is never called. A non-favorite is
     * deleted at once, with no edit event tracked.
     */
    fun showDeleteSectionDialog(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, rootRemoteId: String?) {
        val dialog = AlertDialogFragment()
        dialog.setTitle(activity.getString(AppResources.StringRes.delete_section_alert_title))
        dialog.setMessage(Format.format(activity.getString(AppResources.StringRes.delete_section_alert_message_format), section.displayTitle))
        dialog.setPositiveButton(AppResources.StringRes.delete_button)
        dialog.setNegativeButton(AppResources.StringRes.cancel_button)
        dialog.setListener(object : AlertDialogListener() {
            override fun onPositiveClicked(dialog: android.support.v4.app.DialogFragment) {
                super.onPositiveClicked(dialog)
                // Catches both a null and an empty id, so MagazineHelper.deleteMagazine never
                // receives one.
                if (rootRemoteId.isNullOrEmpty()) {
                    // something is wrong
                    showDeleteFailedError(activity)
                    return
                }

                if (FavoriteSections.containsSection(section)) {
                    // the magazine is in the user's favorites, remove it from there first
                    val loadingIndicator = LoadingIndicator()
                    loadingIndicator.setMessageRes(AppResources.StringRes.loading)
                    loadingIndicator.show(activity, " delete_magazine")

                    // The removal runs off the main thread with results on the main thread, and
                    // its success event is tracked before the delete starts.
                    // DismissLoadingOnTerminate closes the indicator on both completion and error.
                    ContextUtil.bindTo(ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(FavoriteSections.removeFavorites(listOf(section), "profile"))), activity)
                            .doOnError(rx.functions.Action1<Throwable> {
                                trackSectionEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                                showDeleteFailedError(activity)
                            })
                            .doOnNext(rx.functions.Action1<Any> {
                                trackSectionEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                                MagazineHelper.deleteMagazine(activity, rootRemoteId)
                            })
                            .doOnTerminate(DismissLoadingOnTerminate(loadingIndicator))

                            .subscribe(ErrorSubscriber())

                } else {
                    MagazineHelper.deleteMagazine(activity, rootRemoteId)
                }


            }
        })
        dialog.show(activity.supportFragmentManager, "delete_magazine_dialog")
    }

    fun showDeleteFailedError(activity: FlipboardActivity) {
        val errorString = activity.resources.getString(AppResources.StringRes.flip_error_delete_failed)
        activity.messageView.showErrorMessage(errorString)
    }

    /**
     * Hands the reset to MagazineHelper with a callback. Success logs, tracks 1 and shows a done
     * toast. Failure only logs and tracks 0 and shows nothing to the user.
     */
    fun resetMagazineCover(activity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        MagazineHelper.resetMagazineCover(magazine, object : Flap.ResultObserver<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                MagazineHelper.log.info("successfully reseted the cover - %s", result)
                trackSectionEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 1)
                ProgressToast.showSuccessToast(activity, activity.getString(AppResources.StringRes.done_button))
            }

            override fun onFailure(message: String) {
                MagazineHelper.log.info("reseting the magazine cover has failed %s", message)
                trackSectionEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 0)
            }
        })
    }

    /**
     * Prefills the multi-line editor with the current description (possibly null) and reuses
     * titleEditDescription as the dialog title. That same id makes showEditDialog save the text as
     * the description.
     */
    fun showMagazineDescriptionDialog(activity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val editDialog = EditTextDialog()
        editDialog.setInputType(147456)
        editDialog.setMultiLine()
        editDialog.setText(magazine.description)
        showEditDialog(editDialog, activity, magazine, section, titleEditDescription, navMethod, navFrom)
    }

    /**
     * Single-line title editor with a character count. The validator rejects empty text and
     * anything 140 characters or longer. Example: 139 characters passes, while 140 fails and makes
     * the OK button shake the field instead of saving.
     */
    fun showMagazineTitleDialog(activity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val editDialog = EditTextDialog()
        editDialog.setInputType(663552)
        editDialog.setSingleLine()
        editDialog.showCharacterCount()
        editDialog.setText(magazine.title)
        editDialog.addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return !isEmpty && text.length < 140
            }
        })
        showEditDialog(editDialog, activity, magazine, section, AppResources.StringRes.edit_magazine_title, navMethod, navFrom)
    }

    /**
     * Shared setup for both edit dialogs. The positive handler does not call super and dismisses
     * only after a valid save, so invalid input keeps the dialog open. If getEditText returns
     * null, OK does nothing.
     */
    private fun showEditDialog(editDialog: EditTextDialog, activity: FlipboardActivity, magazine: Magazine, section: Section, titleId: Int, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        editDialog.setTitleRes(titleId)
        editDialog.showKeyboardOnOpen()
        editDialog.setPositiveButton(AppResources.StringRes.ok_button)
        editDialog.setNegativeButton(AppResources.StringRes.cancel_button)
        editDialog.setListener(object : AlertDialogListener() {
            override fun onPositiveClicked(dialog: android.support.v4.app.DialogFragment) {
                val editText = editDialog.getEditText()
                if (editText != null) {
                    if (editText.isValid) {
                        // The field not being edited is copied from the magazine as it is, so
                        // saveMagazineEdits always receives both title and description.
                        if (titleId == titleEditDescription) {
                            saveMagazineEdits(activity, magazine, section, magazine.title, editText.text.toString(), navMethod, navFrom)
                        } else {
                            saveMagazineEdits(activity, magazine, section, editText.text.toString(), magazine.description, navMethod, navFrom)
                        }
                        dialog.dismiss()
                    } else {
                        DisplayUtil.createShakeAnimation(editText).start()
                    }
                }
            }

            override fun onNegativeClicked(dialog: android.support.v4.app.DialogFragment) {
                dialog.dismiss()
            }

            // Hides the keyboard on any dismissal, because showKeyboardOnOpen raised it when the
            // dialog opened.
            override fun onDismissed(dialog: android.support.v4.app.DialogFragment) {
                DisplayUtil.hideKeyboard(activity)
            }
        })
        editDialog.show(activity, "edit_dialog")
    }

    /**
     * Same as runWithLoadingAndErrors with showErrors true.
     */
    fun runWithLoading(request: rx.Observable<out Any>, activity: FlipboardActivity, section: Section, eventType: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        runWithLoadingAndErrors(request, activity, section, eventType, navMethod, navFrom, true)
    }

    /**
     * Runs any request behind a loading indicator and tracks one success per emitted item, or a
     * single failure on error. With showErrors, a MaxFavoritesReachedException shows the
     * favorites-full alert naming the section, and any other error shows a generic retry dialog.
     * The indicator is dismissed on both completion and error.
     */
    fun runWithLoadingAndErrors(request: rx.Observable<out Any>, activity: FlipboardActivity, section: Section, eventType: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String, showErrors: Boolean) {
        val loadingIndicator = LoadingIndicator()
        loadingIndicator.setMessageRes(AppResources.StringRes.loading)
        loadingIndicator.show(activity, "loading")

        ContextUtil.bindTo(ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(request)), activity)
                .doOnNext(rx.functions.Action1<Any> { trackSectionEdit(section, eventType, navMethod, navFrom, 1) })
                .doOnError(rx.functions.Action1<Throwable> { throwable ->
                    trackSectionEdit(section, eventType, navMethod, navFrom, 0)
                    if (showErrors) {
                        if (throwable is MaxFavoritesReachedException) {
                            FavoritesFullAlert.show(activity, section.displayTitle)
                        } else {
                            val dialog = AlertDialogFragment()
                            dialog.setTitleRes(AppResources.StringRes.compose_upload_failed_title)
                            dialog.setMessageRes(AppResources.StringRes.please_try_again_later)
                            dialog.show(activity, "error")
                        }
                    }
                })
                .doOnTerminate(rx.functions.Action0 { loadingIndicator.dismiss() })
                .subscribe(ErrorSubscriber())
    }

    /**
     * Offers the same three creation choices with no confirmation and no source section.
     */
    fun showCreateMagazineDialog(activity: FlipboardActivity, navFrom: String) {
        showCreateMagazineChoices(activity, false, navFrom, null)
    }


    /**
     * Each entry starts CreateCustomMagazineActivity with a different Type, passing the same
     * confirmation flag, origin, request code 1338 and optional section target. The three entries
     * differ only in type and text.
     */
    fun showCreateMagazineChoices(activity: FlipboardActivity, showConfirmation: Boolean, navFrom: String, sectionTarget: String?) {
        val actionSheet = ActionSheet(activity)
        actionSheet.addActionFromResources(AppResources.StringRes.make_a_magazine_for_specific_sources_title, AppResources.StringRes.make_a_magazine_for_specific_source_subtitle) { CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.Type.Board, showConfirmation, navFrom, 1338, sectionTarget) }
        actionSheet.addActionFromResources(AppResources.StringRes.make_a_magazine_for_sharing_in_group_title, AppResources.StringRes.make_a_magazine_for_sharing_in_group_subtitle) { CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.Type.GroupMagazine, showConfirmation, navFrom, 1338, sectionTarget) }
        actionSheet.addActionFromResources(AppResources.StringRes.make_a_magazine_for_collecting_title, AppResources.StringRes.make_a_magazine_for_collecting_subtitle) { CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.Type.Magazine, showConfirmation, navFrom, 1338, sectionTarget) }
        actionSheet.show()
    }

    /**
     * Fetches all boards and emits the first board whose magazines include remoteId. Ids are
     * compared with an "auth/" prefix added where missing: "abc" matches "auth/abc", and
     * "auth/abc" matches "auth/abc". onErrorReturn hands any fetch error to NullOnError.
     */
    fun findBoardByRemoteId(remoteId: String): rx.Observable<TocSection?> {
        return ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(FlipboardManager.instance.flapClient.getBoards())).map(rx.functions.Func1<Any, TocSection?> { board ->
            for (tocSection in (board as BoardsResponse).results) {
                for (magazine in tocSection.magazines) {
                    // firstId does not depend on the loop, so every comparison uses the same
                    // normalized query id.
                    val firstId = if (remoteId.startsWith("auth/")) remoteId else "auth/$remoteId"
                    val secondId = if (magazine.remoteid.startsWith("auth/")) magazine.remoteid else "auth/" + magazine.remoteid
                    if (firstId == secondId) {
                        return@Func1 tocSection
                    }
                }
            }
            // Reached when no magazine in any board matches. Subscribers get null instead of an
            // error.
            null
        }).onErrorReturn(NullOnError)
    }

    /**
     * Opens the board that holds this section's magazine, or the home tab when the lookup emits
     * null.
     */
    fun openBoardSection(activity: FlipboardActivity, section: Section) {
        findBoardByRemoteId(section.tocSection.remoteid).doOnNext(rx.functions.Action1<TocSection?> { tocSection ->
            if (tocSection != null) {
                SectionNavigator.ofToc(tocSection).launch(activity, "magazine_view")
            } else {
                IntentLauncher.openHomeTab(activity, "magazine_view")
            }
        }).subscribe(ErrorSubscriber())
    }

    /**
     * number_items counts the section's items other than the cover. Example: five items, one of
     * them the cover, gives 4.
     */
    fun trackSectionView(section: Section) {
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
                .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.magazine_view)
                .set(UsageEvent.CommonEventData.number_items, section.items.filter { item -> !item.isSectionCover() }.size)
                .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid).submit()
    }

    /**
     * Records a magazine creation event with success 0 and no section.
     */
    fun trackMagazineEvent(type: String, navFrom: String?) {
        trackMagazineEventForSection(type, 0, navFrom, null)
    }

    /**
     * With a section, magazine_id and section_id both hold its remote id, and target_id joins the
     * subsection ids with commas. Example: ids "a" and "b" give "a,b". A null section leaves all
     * of these null.
     */
    fun trackMagazineEventForSection(type: String, success: Int, navFrom: String?, section: TocSection?) {
        buildMagazineEvent(type, success, navFrom, section?.remoteid, section?.title)
                .set(UsageEvent.CommonEventData.section_id, section?.remoteid)
                .set(UsageEvent.CommonEventData.target_id,
                        section?.subsections?.joinToString(",", transform = {it.id}))
                .submit()
    }

    fun trackMagazineVisibility(visibility: MagazineVisibility, navFrom: String?) {
        submitMagazineVisibilityEvent(visibility, 0, navFrom, null, null)
    }

    /**
     * privateMagazine becomes "private_mag". Every other visibility value becomes "public_mag".
     */
    fun submitMagazineVisibilityEvent(magazineVisibility: MagazineVisibility, success: Int, navFrom: String?, magazineId: String?, magazineName: String?) {
        val type = if (magazineVisibility == MagazineVisibility.privateMagazine) "private_mag" else "public_mag"
        buildMagazineEvent(type, success, navFrom, magazineId, magazineName).submit()
    }

    /**
     * Returns the event without submitting it, so callers can add fields first. Each caller must
     * call submit.
     */
    private fun buildMagazineEvent(type: String, success: Int, navFrom: String?, magazineId: String?, magazineName: String?): UsageEvent {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
        usageEvent.set(UsageEvent.CommonEventData.type, type)
        usageEvent.set(UsageEvent.CommonEventData.magazine_id, magazineId)
        usageEvent.set(UsageEvent.CommonEventData.magazine_name, magazineName)
        usageEvent.set(UsageEvent.CommonEventData.success, success)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        return usageEvent
    }

    /**
     * Records one edit attempt for the section. success is 1 for a confirmed change and 0 for a
     * failure.
     */
    fun trackSectionEdit(section: Section, type: UsageEvent.EventDataType, data: UsageEvent.MethodEventData?, navFrom: String, success: Int) {
        val usageEvent = UsageTracker.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
        usageEvent.set(UsageEvent.CommonEventData.type, type)
        usageEvent.set(UsageEvent.CommonEventData.method, data)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.success, success)
        usageEvent.submit()
    }

    /**
     * The target is always email, whatever the invite flow offers, and the partner id may be null.
     */
    fun trackInviteContributor(sectionRemoteId: String, magazineLicense: String?, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.magazine_id, sectionRemoteId)
                .set(UsageEvent.CommonEventData.partner_id, magazineLicense)
                .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                .set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
    }

    /**
     * Writes the new title and description onto the magazine object before the request, so the
     * change is visible locally while the edit runs. The same loading indicator goes to both the
     * timeout runnable and the edit callback, which holds a reference to the runnable.
     */
    private fun saveMagazineEdits(activity: FlipboardActivity, magazine: Magazine, section: Section, title: String, description: String?, data: UsageEvent.MethodEventData, navFrom: String) {
        val loadingIndicator = LoadingIndicator()
        loadingIndicator.setMessageRes(AppResources.StringRes.editing_magazine_progress_text)
        loadingIndicator.setListener(DismissListener())

        val editTimeoutRunnable = EditTimeoutRunnable(loadingIndicator, activity)

        val editCallback = MagazineEditCallback(section, data, navFrom, magazine, activity, editTimeoutRunnable, loadingIndicator)

        magazine.title = title
        magazine.description = description

        FlipboardManager.instance.user.editMagazine(magazine, editCallback)
        // Scheduled after editMagazine is called, with a delay of 500 passed to postDelayed.
        FlipboardManager.instance.postDelayed(editTimeoutRunnable, 500)
    }
}
