/*
 * Runs the flow for accepting a contributor invite to a group magazine, plus a delayed snackbar
 * that offers to open the magazine afterwards. showAcceptInviteUi takes one of three paths: it
 * sends a logged-out user back to first launch, shows a full cover sheet for a magazine that is
 * not public, or shows an EduSheet for a public one. The EduSheet path goes through acceptInvite,
 * which calls the server and reports the outcome through a Boolean callback. After a successful
 * accept, the section's remote id is added to a JSON list kept in shared preferences. A prompt
 * scheduled one second later reads that list, shows the snackbar and removes the id.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.gui.EduSheet
import flipboard.gui.GroupInviteCoverView
import flipboard.gui.ProgressToast
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.SheetViewTransformer
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.AlertDialogListener
import flipboard.io.FavoriteSections
import flipboard.json.JsonUtil
import flipboard.json.TypeDescriptor
import flipboard.model.BoardsResponse
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.ServiceConfig
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.Observer
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.ContextUtil
import flipboard.util.ImageManager
import flipboard.util.IntentLauncher
import flipboard.util.ShareHelper
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

/**
 * Holds no fields; the only state these functions share is the "group_magazine_prompt_list"
 * preference string.
 */
object GroupMagazineInviteHelper {

/**
 * Marks the invite as shown only after the resumed check passes, so an invite is not consumed by a
 * paused screen.
 */
fun showAcceptInviteUi(
    activity: FlipboardActivity,
    section: Section,
    invite: Invite
) {
    // Nothing is shown unless the activity is resumed, so a sheet or dialog is never attached to a
    // paused screen; the section keeps the invite for a screen that subscribes later.
    if (!activity.isResumed) {
        return
    }
    section.inviteShown()

    // A logged-out user cannot accept here, so the first-launch screen is restarted with a flag
    // asking it to show the invite dialog, and this activity is closed.
    if (!FlipboardManager.instance.user.isLoggedIn()) {
        FlipboardManager.instance.pref.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply()
        val intent = IntentLauncher.createFirstLaunchIntent(activity)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra("extra_show_invite_dialog", true)
        activity.startActivity(intent)
        activity.finish()
        return
    }

    // Non-public magazine: the invite is shown as a full-screen cover in the activity's bottom
    // sheet.
    if (!section.isPublicMagazine) {
        // Set by dismissAction before the sheet is dismissed and read by the dismiss listener
        // below, so it decides whether closing the sheet counts as declining.
        var didSelectAccept = false
        val view = GroupInviteCoverView(activity)
        // The choice is recorded before dismissSheet runs, so the listener already sees true on
        // accept; only an accept queues the prompt.
        val dismissAction: (Boolean) -> Unit = { accepted ->
            didSelectAccept = accepted
            activity.bottomSheet.dismissSheet()
            if (accepted) {
                addToPromptList(section.tocSection.remoteid)
                schedulePrompt(activity, section)
            }
        }
        view.titleTextView.text = invite.title
        ImageManager.with(view.context)
                .withUrl(ServiceConfig.get().DefaultMagazineImageURLString)
                .into(view.backgroundImageView)
        if (invite.authorImage != null) {
            ImageManager.with(ContextUtil.getActivity(view))
                    .withBorder(view.borderThicknessPx)
                    .withImage(invite.authorImage)
                    .into(view.avatarImageView)
        }
        view.authorTextView.text = ContextUtil.getActivity(view).getString(R.string.toc_magazine_byline, invite.authorDisplayName)
        view.actionBar.titleTextView.setText(R.string.group_magazine_accept_invite_dialog_title)
        view.actionBar.descriptionTextView.text = Format.format(ContextUtil.getActivity(view).getString(R.string.group_magazine_accept_invite_dialog_message), invite.authorDisplayName, invite.title)
        view.actionBar.actionButtonPrimary.setText(R.string.accept_button)
        view.actionBar.actionButtonPrimary.visibility = View.VISIBLE
        view.actionBar.actionButtonPrimary.setOnClickListener(GroupInviteCoverView.AcceptInviteClickListener(view, section, invite, dismissAction))

        view.actionBar.actionButtonSecondary.visibility = View.VISIBLE
        view.actionBar.actionButtonSecondary.setText(R.string.not_now_button)
        view.actionBar.actionButtonSecondary.setOnClickListener(GroupInviteCoverView.DeclineInviteClickListener(dismissAction))

        view.addView(view.actionBar)
        val layout = activity.bottomSheet
        // A peek translation equal to the screen height makes the sheet open fully rather than
        // stopping at a partial peek.
        layout.setPeekSheetTranslation(DisplayUtil.getScreenHeight().toFloat())
        layout.showWithSheetView(view, SheetViewTransformer())
        // Any dismissal without an accept, whether from "Not now" or from closing the sheet
        // another way, relaunches the app with a fresh task and a nav reason of
        // "group_magazine_not_now".
        layout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                if (!didSelectAccept) {
                    val navReason = "group_magazine_not_now"
                    val intent = LaunchActivity.LaunchIntents.createLaunchIntent(layout.context, navReason)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    activity.startActivity(intent)
                }
                // The listener removes itself, so it fires once and a later sheet on the same
                // layout does not reuse it.
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
        return
    }

    // Public magazine: the invite is shown as a smaller EduSheet with the same title and message
    // strings.
    val title = activity.getString(R.string.group_magazine_accept_invite_dialog_title)
    val message = Format.format(activity.getString(R.string.group_magazine_accept_invite_dialog_message), invite.authorDisplayName, invite.title)
    val sheet = EduSheet.create(activity, title, message, true, false)
    sheet.setPrimaryAction(R.string.accept_button) {
        // With pending account details, a login dialog comes first, and the accept runs only after
        // the login returns RESULT_OK.
        if (AccountHelper.hasPendingAccountDetails()) {
            activity.showLoginForInvite(section, invite) {
                acceptInviteFromDialog(activity, section, invite, sheet)
            }
        } else {
            acceptInviteFromDialog(activity, section, invite, sheet)
        }
    }
    // The secondary action gets no handler here, so "Not now" only does what EduSheet itself does.
    sheet.setSecondaryAction(R.string.not_now_button)
    sheet.show()
}


/**
 * Shows the snackbar only when this section's remote id is queued. remove drops a single
 * occurrence, so each add produces at most one prompt. For example, a list of ["a","a"] becomes
 * ["a"] after one call.
 */
fun showPendingPrompt(activity: FlipboardActivity, section: Section) {
    val prompts = loadPromptList()
    if (prompts.contains(section.tocSection.remoteid)) {
        ShareHelper.showSnackbarWithAction(activity.bottomSheet, activity, R.string.group_magazine_prompt_message, R.string.view, View.OnClickListener {
            MagazineActions.openBoardSection(activity, section)
            MagazineActions.trackSectionView(section)
        })
        // The id is dropped as soon as the snackbar is shown, whether or not "View" is tapped.
        prompts.remove(section.tocSection.remoteid)
        savePromptList(prompts)
    }
}

/**
 * A missing or empty preference yields a new empty ArrayList; otherwise the stored JSON array is
 * parsed into a mutable list.
 */
fun loadPromptList(): MutableList<String> {
    val sectionIdPrefs = FlipboardManager.instance.pref.getString("group_magazine_prompt_list", "")

    if (sectionIdPrefs.length > 0) {
        return JsonUtil.fromJson(sectionIdPrefs, TypeDescriptor<MutableList<String>>())
    }
    return ArrayList()
}

/**
 * Serialises the whole list and replaces the stored string; apply writes it asynchronously.
 */
fun savePromptList(prompts: List<String>) {
    val promptsToSave = JsonUtil.toJson(prompts)
    FlipboardManager.instance.pref.edit().putString("group_magazine_prompt_list", promptsToSave).apply()
}

/**
 * Adds the magazine to the smart magazine's board, passing the board's current TOC version. The
 * result is mapped so that success emits 1 and any error emits 0 instead of failing, so
 * subscribers always get one value.
 */
fun associateBoard(smartMagazine: Section, magazineSection: Section, rootTopicId: String): Observable<Int> {
    val magazineRemoteId = magazineSection.tocSection.remoteid
    val observable = FlipboardManager.instance.flapClient.client.updateBoardAddMagazines(smartMagazine.boardId, listOf(magazineRemoteId), smartMagazine.tocSection.version)
    val response = ViewUtils.applySchedulers(observable)
            .map(Func1<BoardsResponse, Int> { 1 })
            .onErrorReturn(Func1<Throwable, Int> { 0 })
            .doOnNext(Action1 {
                val event = UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine)
                event.set(UsageEvent.CommonEventData.type, if (magazineSection.tocSection.get_private()) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
                event.set(UsageEvent.CommonEventData.magazine_id, magazineSection.tocSection.remoteid)
                event.set(UsageEvent.CommonEventData.target_id, rootTopicId)
                event.set(UsageEvent.CommonEventData.section_id, smartMagazine.tocSection.remoteid)
                event.set(UsageEvent.CommonEventData.success, it)
                event.submit()
            })
    return response
}

/**
 * Shows a loading state on the sheet's primary button until acceptInvite reports back. On failure
 * the loading state is only cleared, and acceptInvite itself shows the error toast.
 */
fun acceptInviteFromDialog(
    activity: FlipboardActivity,
    section: Section,
    invite: Invite,
    sheet: EduSheet
) {
    val acceptingString = activity.resources.getString(R.string.accepting_contributor_invite)
    sheet.sheet.actionButtonPrimary.showLoading(acceptingString)
    activity.acceptInvite(section, invite) { success ->
        sheet.sheet.actionButtonPrimary.hideLoading()
        if (success) {
            addToPromptList(section.tocSection.remoteid)
            schedulePrompt(activity, section)
        }
    }
}


/**
 * A read-modify-write with no duplicate check, so accepting the same section twice queues two
 * prompts.
 */
fun addToPromptList(sectionId: String) {
    val prompts = loadPromptList()
    prompts.add(sectionId)
    savePromptList(prompts)
}

/**
 * The prompt is posted 1000 ms later and uses the same activity reference passed in here.
 */
fun schedulePrompt(activity: FlipboardActivity, section: Section) {
    val delay = 1000L
    FlipboardManager.instance.postDelayed(delay) { showPendingPrompt(activity, section) }
}
}

/**
 * Asks the user to create an account before accepting. The positive button starts login with
 * request code 10026 and runs the action only on RESULT_OK. The negative button closes the
 * activity only if the section has no items.
 */
fun FlipboardActivity.showLoginForInvite(section: Section, invite: Invite, performActionAfterLogin: () -> Unit) {
    val activity = this
    val frag = AlertDialogFragment()
    frag.setTitleResource(R.string.accept_invite_flipboard_account_required_alert_title)
    frag.setMessage(Format.format(activity.getString(R.string.first_launch_required_to_accept_invite_message), invite.title))
    frag.setPositiveButtonText(R.string.fl_account_create_button_title)
    frag.setNegativeButtonText(R.string.cancel_button)
    frag.setListener(object : AlertDialogListener() {
        override fun onPositiveClicked(dialog: DialogFragment) {
            AccountLoginActivity.launchForResult(activity, false, false, "invite", 10026, false) { resultCode, _ ->
                if (resultCode == Activity.RESULT_OK) {
                    performActionAfterLogin()
                }
            }
        }

        override fun onNegativeClicked(dialog: DialogFragment) {
            if (!section.hasItems()) {
                activity.finish()
            }
        }
    })
    frag.show(activity.supportFragmentManager, "create_for_invite")
}

/**
 * Submits the accept usage event before the request, so it is logged even if the server call
 * fails. The request runs on the io scheduler, and its handlers run on the main thread.
 */
fun FlipboardActivity.acceptInvite(section: Section, invite: Invite, afterAccept: ((Boolean) -> Unit)?) {
    val activity = this
    val event = UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
    event.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
    event.set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
    event.submit()
    FlipboardManager.instance.flapClient.client.acceptInviteToContribute(invite.magazineTarget, invite.inviteToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Accepting an invite ends the first-launch state if it is still active.
                if (FlipboardManager.instance.isFirstLaunch) {
                    FlipboardManager.instance.clearFirstLaunch()
                    FlipboardManager.instance.user.onFirstLaunchEnded()
                }
                FlipboardManager.instance.user.refreshMagazines()

                // load the section's content first when it has nothing besides the cover
                if (!section.items.asSequence().filter { !it.isSectionCover }.any()) {
                    // The observer unregisters itself on the first end message and posts the
                    // callback to the main thread.
                    section.addObserver(object : Observer<Section, Section.Message, Any> {
                        override fun onEvent(observable: Section, msg: Section.Message, arg: Any?) {
                            if (msg.isEndMessage) {
                                observable.removeObserver(this)
                                FlipboardManager.instance.runOnMain { afterAccept?.invoke(true) }
                            }
                        }
                    })

                    // The true flag is passed to force the refresh.
                    SectionUpdater.refreshSection(section, true)
                } else
                    afterAccept?.invoke(true)
            }
            .doOnNext(Action1 {
                (it.results?.firstOrNull()).let { magazine ->
                    if (magazine == null || !it.created)
                        return@let

                    val forceVerticalGrid = false
                    val magazineSection = Section(magazine)
                    val addFavoriteObservable = FavoriteSections.addFavorite(magazineSection, "toc")
                    val event = UsageEvent.EventDataType.group_magazine_invite_accept
                    MagazineActions.runWithLoadingAndErrors(addFavoriteObservable, activity, magazineSection, event, UsageEvent.MethodEventData.group_magazine_invite_accept, "group_magazine_invite_accept", forceVerticalGrid)
                }
            })
            .doOnError(Action1 {
                afterAccept?.invoke(false)
                ProgressToast.showFailureToast(activity, activity.getString(R.string.please_try_again_later))
            })
            .subscribe(ErrorSubscriber())
}
