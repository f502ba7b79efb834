/*
 * Gathers the social actions a user can take on feed items, sections, comments and authors:
 * liking, sharing, flipping into magazines, flagging, blocking, muting and saving for later. Many
 * entry points first check for a network connection, an account or group membership. When one is
 * missing they open a login or confirmation dialog and continue from that dialog's callback, so
 * the real work often runs later on the UI thread. Server calls go through the flap client as
 * observables or through Flap callbacks. Local state such as an item's liked flag is set before
 * the response and put back on error. Share-target use counts live in shared preferences and order
 * the share sheet, and the Facebook implicit-share choice is asked for while no answer is stored,
 * then kept in its own preferences.
 */
package flipboard.util

import android.animation.ArgbEvaluator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout

import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import com.flipboard.bottomsheet.commons.IntentPickerSheetView

import flipboard.activities.AccountLoginActivity
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipLoginContext
import flipboard.activities.FlipboardActivity
import flipboard.activities.ReadLaterActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.ShareActivity
import flipboard.core.R
import flipboard.gui.FLToast
import flipboard.gui.FlipSheetView
import flipboard.gui.ProgressToast
import flipboard.gui.SocialFormatter
import flipboard.gui.board.MagazineActions
import flipboard.gui.community.GroupJoinDialogs
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.gui.section.SectionNavigator
import flipboard.json.JsonSerializer
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.UserState
import flipboard.model.utils.ConversionHelper
import flipboard.service.Account
import flipboard.service.FLAdManager
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.HintManager
import flipboard.service.HockeyCrashListener
import flipboard.service.Section
import flipboard.service.SectionCovers
import flipboard.service.SectionUpdater
import flipboard.service.ServiceCallback
import flipboard.service.User
import flipboard.settings.Facebook
import flipboard.settings.Settings
import flipboard.sharepackages.ShareHelper as SharePackageHelper
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.Format
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.BindTransformer
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents

import java.lang.ref.WeakReference

import net.hockeyapp.android.ExceptionHandler

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.schedulers.Schedulers

/** Helper routines for social features */
object SocialActions {
    /**
     * Logger under the "SocialHelper" tag, enabled per the default setting; FlagHelper and
     * ShareCallback log through it too.
     */
    private val log = Log.getLog(Log.defaultEnabled, "SocialHelper")

    /**
     * Resolved once, when this object is first touched, so the manager must already exist by then;
     * several methods below call requireInstance again each time instead of using this field.
     */
    private val flipboardManager = FlipboardManager.requireInstance()

    /**
     * Exposes the cached manager to Java callers as a static method.
     */
    @JvmStatic
    fun getFlipboardManager(): FlipboardManager = flipboardManager

    // Share targets used most often come first
    private val sortComparator = Comparator<IntentPickerSheetView.ActivityInfo> { left, right ->
        val prefs = FlipboardManager.requireInstance().sharedPreferences
        // Subtracting left's count from right's puts higher counts first: with right used 5 times
        // and left 2 the result is 3, so right sorts ahead. Counts are read from shared
        // preferences on every comparison, and a target that was never picked reads 0.
        prefs.getInt(timesUsedKey(right), 0) - prefs.getInt(timesUsedKey(left), 0)
    }

    /**
     * Allows the action only when the user has an account and the comment is from a service whose
     * name contains "flipboard". The comment must also have a non-null id and be written by
     * someone else. A null service makes the service check false and hides the action, while a
     * null userid counts as not the user's own comment.
     */
    @JvmStatic
    fun canShowCommentAction(commentary: Commentary): Boolean {
        val isFlipboardService = if (commentary.service != null) commentary.service!!.contains("flipboard") else false
        val isOwn = if (commentary.userid != null) commentary.userid == FlipboardManager.requireInstance().user.uid else false
        return (!FlipboardManager.requireInstance().user.hasNoFlipboardAccount
                && isFlipboardService
                && commentary.id != null
                && !isOwn)
    }

    /**
     * Toggles the like on the item's primary item for its social service. It handles, in order, no
     * network, a service that cannot unlike, and no account for that service, and only then hands
     * off to likeWithImplicitSharePrompt. Each early exit writes isLiked so the flag matches what
     * was actually sent, which in these cases is nothing.
     */
    @JvmStatic
    fun toggleLike(contentItem: FeedItem, activity: FlipboardActivity, section: Section, navFrom: String) {
        val primaryItem = contentItem.primaryItem
        val liked = primaryItem.isLiked
        // Read once before any change, so every branch below compares against the state at entry.
        val shouldLike = !liked
        // Looked up by the primary item's social service name; used for the unlike check, the
        // account lookup and the dialog texts.
        val service = flipboardManager.getConfigService(primaryItem.socialServiceName())
        if (!FlipboardManager.requireInstance().networkManager.isConnected()) {
            // !shouldLike equals the value read at entry, so offline the flag is put back as it
            // was and no request is made.
            primaryItem.isLiked = !shouldLike
            FLToast.showError(activity, activity.resources.getString(R.string.network_not_available))
            return
        }
        // Only unliking is checked; an item liked on a service whose canUnlike is false stays
        // liked, and an error dialog names the service.
        if (!shouldLike && !primaryItem.canUnlike(service)) {
            FLAlertDialogFragment().apply {
                setTitleId(R.string.unlike_error_title)
                setMessage(Format.format(activity.getString(R.string.unlike_error_unsupported_format), service.name))
                setPositiveButton(R.string.ok_button)
                showDialog(activity.supportFragmentManager, "error_like")
            }
            primaryItem.isLiked = true
            return
        }
        if (flipboardManager.user.getAccount(service.id) == null) {
            // Unliking without an account only clears the local flag; no request or dialog
            // follows.
            if (!shouldLike) {
                primaryItem.isLiked = false
                return
            }
            FLAlertDialogFragment().apply {
                setTitleId(R.string.login_alert_title)
                setMessage(SocialFormatter.likeLoginMessage(activity, service))
                setNegativeButton(R.string.cancel_button)
                setPositiveButton(R.string.ok_button)
                setListener(object : FLDialogAdapter() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        val intent = Intent(activity, ServiceLoginActivity::class.java)
                        intent.putExtra("service", service.id)
                        intent.putExtra("viewSectionAfterSuccess", false)
                        // Request code 0. The callback resumes only on RESULT_OK and passes true,
                        // because this branch is reached only when liking; any other result code
                        // leaves the flag untouched.
                        activity.startActivityForResult(intent, 0, object : FlipboardActivity.ActivityResultCallback {
                            override fun onResult(resultCode: Int, data: Intent?) {
                                if (resultCode == Activity.RESULT_OK) {
                                    likeWithImplicitSharePrompt(service, contentItem, true, activity, section, navFrom)
                                }
                            }
                        })
                    }

                    override fun onNegativeClick(dialog: DialogFragment) {
                        // Cancelling the login prompt leaves the item not liked.
                        primaryItem.isLiked = false
                    }
                })
                showDialog(activity.supportFragmentManager, "login")
            }
            return
        }
        // All checks passed and an account exists, so the like or unlike is really performed.
        likeWithImplicitSharePrompt(service, contentItem, shouldLike, activity, section, navFrom)
    }

    /**
     * Asks the Facebook implicit-share question before liking a flipboard-service item, but only
     * when no answer is stored yet, the user has an account, a facebook account is linked and the
     * section allows implicit sharing. Otherwise it goes straight to performLike. The answer is
     * written both to Facebook.implicit_share_facebook and to the preferences key, and the key's
     * presence is what keeps the dialog from showing again. service must be non-null here, since
     * both paths apply !! to it.
     */
    @JvmStatic
    fun likeWithImplicitSharePrompt(service: ConfigService?, contentItem: FeedItem, shouldLike: Boolean,
                                    activity: FlipboardActivity, section: Section, navFrom: String) {
        val user = FlipboardManager.requireInstance().user
        val account = user.getAccount("facebook")
        val prefs = Settings.getPrefsFor(Facebook::class.java)
        val primaryItem = contentItem.primaryItem
        // Uses contains rather than the stored value, so an answer of false still counts as
        // answered.
        if (!prefs.contains("implicit_share_facebook")
                && primaryItem.service == "flipboard" && !user.hasNoFlipboardAccount
                && account != null && section.canImplicitlyShare()) {
            FLAlertDialogFragment().apply {
                setTitleId(R.string.facebook_open_graph_alert_title)
                setMessageId(R.string.facebook_open_graph_alert_message)
                setPositiveButton(R.string.yes_button)
                setNegativeButton(R.string.no_button)
                setListener(object : FLDialogAdapter() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        saveImplicitShare(true)
                    }

                    override fun onNegativeClick(dialog: DialogFragment) {
                        saveImplicitShare(false)
                    }

                    private fun saveImplicitShare(implicitShareFacebook: Boolean) {
                        Facebook.implicit_share_facebook = implicitShareFacebook
                        prefs.edit().putBoolean("implicit_share_facebook", implicitShareFacebook).apply()
                        // The like goes ahead after either answer; only the sharing choice
                        // differs.
                        performLike(service!!, contentItem, shouldLike, activity, section, navFrom)
                    }
                })
                showDialog(activity.supportFragmentManager, "implicit_share_facebook")
            }
            return
        }
        // No prompt is needed: the like is performed at once with the stored choice.
        performLike(service!!, contentItem, shouldLike, activity, section, navFrom)
    }

    /**
     * Likes or unlikes through the Flipboard social activity id. itemForLikes supplies the id, the
     * liked flag and the service, while contentItem supplies usage and ad data. Without an account
     * it opens login and, on success, runs this whole method again from the start. A user who is
     * not a member of a group section gets the join prompt instead.
     */
    @JvmStatic
    fun toggleFlipboardLike(activity: FlipboardActivity, section: Section, contentItem: FeedItem,
                            itemForLikes: FeedItem, navFrom: String) {
        if (AccountHelper.needsAccount()) {
            AccountLoginActivity.launch(activity, navFrom, FlipLoginContext(null)) { loggedIn: Boolean ->
                if (loggedIn) {
                    toggleFlipboardLike(activity, section, contentItem, itemForLikes, navFrom)
                }
            }
            return
        }
        if (section.isGroup() && !section.groupInfo.isMember) {
            GroupJoinDialogs.showJoinPrompt(activity, section, navFrom)
            return
        }
        val flipboardSocialActivityId = itemForLikes.flipboardSocialActivityId
        // Without an oid there is nothing to send. The section id and the item as JSON are
        // reported, and the toggle is dropped.
        if (flipboardSocialActivityId == null) {
            CrashReporter.report(IllegalStateException("Cannot like/unlike an item without oid"),
                    "section: " + section.tocSection.remoteid + ", item: " + JsonSerializer.toJson(itemForLikes))
            return
        }
        // Wrapped in an Action0 so it can run either right away or from the implicit-share
        // dialog's answer.
        val performToggle = Action0 {
            val shouldLike = !itemForLikes.isLiked
            val flapClient = FlipboardManager.requireInstance().flapClient
            val facebookAccount = FlipboardManager.requireInstance().user.getAccount("facebook")
            // Implicit sharing is requested only when the stored choice is on, the item is from
            // the flipboard service, the user has an account, facebook is linked and the section
            // allows it. In every other case the service sent is null.
            val implicitShareService = if (Facebook.implicit_share_facebook && itemForLikes.service == "flipboard") {
                if (!FlipboardManager.requireInstance().user.hasNoFlipboardAccount && facebookAccount != null
                        && section.canImplicitlyShare()) "facebook" else null
            } else {
                null
            }
            // Set before the request so the new state shows at once; the first doOnError puts it
            // back if the call fails.
            itemForLikes.isLiked = shouldLike
            val request = if (shouldLike) {
                flapClient.client.likeItem(flipboardSocialActivityId, implicitShareService)
            } else {
                flapClient.client.unlikeItem(flipboardSocialActivityId, implicitShareService)
            }
            // Results are handled on the main thread. Success submits the like or unlike usage
            // event with navFrom, while an error reverts the flag and then shows the localized
            // like or unlike error for the flipboard service.
            request.observeOnMain()
                    .doOnNext {
                        UsageEvents.create(UsageEvent.EventCategory.item,
                                if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                                section, contentItem, itemForLikes.service)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom).submit(true)
                    }
                    .doOnError { itemForLikes.isLiked = !shouldLike }
                    .doOnError {
                        val message = SocialFormatter.likeErrorMessage(activity,
                                FlipboardManager.requireInstance().getConfigService("flipboard"), shouldLike)
                        FLToast.showError(activity, message)
                    }
                    .subscribe(ObserverAdapter())
            // Reads the flag set just above, so the ad's like metric is submitted whenever this
            // call is a like, without waiting for the server.
            if (itemForLikes.isLiked) {
                val flintAd = contentItem.flintAd
                val metricValues = contentItem.metricValues
                if (flintAd != null && metricValues != null && metricValues.like != null) {
                    FLAdManager.submitMetric(metricValues.like, flintAd, true, false)
                }
            }
        }
        val user = FlipboardManager.requireInstance().user
        val account = user.getAccount("facebook")
        val prefsFor = Settings.getPrefsFor(Facebook::class.java)
        // The same one-time question as in likeWithImplicitSharePrompt. It is asked when no answer
        // is stored, the user has an account, facebook is linked and the section allows implicit
        // sharing.
        if (!prefsFor.contains("implicit_share_facebook") && !user.hasNoFlipboardAccount && account != null
                && section.canImplicitlyShare()) {
            FLAlertDialogFragment().apply {
                setTitleId(R.string.facebook_open_graph_alert_title)
                setMessageId(R.string.facebook_open_graph_alert_message)
                setPositiveButton(R.string.yes_button)
                setNegativeButton(R.string.no_button)
                setListener(object : FLDialogAdapter() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        saveImplicitShare(true)
                    }

                    override fun onNegativeClick(dialog: DialogFragment) {
                        saveImplicitShare(false)
                    }

                    private fun saveImplicitShare(implicitShareFacebook: Boolean) {
                        Facebook.implicit_share_facebook = implicitShareFacebook
                        prefsFor.edit().putBoolean("implicit_share_facebook", implicitShareFacebook).apply()
                        // Runs the toggle after either answer, with
                        // Facebook.implicit_share_facebook already updated.
                        performToggle.call()
                    }
                })
                showDialog(activity.supportFragmentManager, "implicit_share_facebook")
            }
            return
        }
        performToggle.call()
    }

    /**
     * Sends a like or unlike through flap for the primary item, setting isLiked before the
     * request; the error paths undo that change. Two callbacks are chained: likeObserver does the
     * bookkeeping and forwards to resultObserver, which logs and shows the error toast.
     */
    @JvmStatic
    fun performLike(service: ConfigService, contentItem: FeedItem, shouldLike: Boolean, activity: FlipboardActivity,
                    section: Section, navFrom: String) {
        val alertTitle = service.pastTenseLikeAlertTitle()
        // The past-tense alert appears only for likes, and only when the service defines a title
        // for it.
        if (shouldLike && alertTitle != null) {
            FlipboardManager.requireInstance().runOnUiThread(Runnable {
                val toast = activity.toast
                toast.show(0, alertTitle)
                val view = activity.contentView
                if (view != null) {
                    // Places the toast near the top, one sixth of the content height down: for a
                    // view 1920 pixels high that is 320 pixels.
                    toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, view.height / 6)
                }
            })
        }
        val resultObserver = object : ServiceCallback<Map<String, Any>>() {
            override fun onSuccess(obj: Map<String, Any>) {
                log.info("successful %slike, obj: %s", if (shouldLike) "" else "un", obj)
            }

            override fun onError(msg: String) {
                log.warning("failed to %slike item: %s", if (shouldLike) "" else "un", msg)
                FLToast.showError(activity, SocialFormatter.likeErrorMessage(activity, service, shouldLike))
            }

            override fun getHostActivity(): FlipboardActivity = activity
        }
        // likeObserver reaches resultObserver only through this weak reference. Once
        // resultObserver has been collected, get() returns null, so its log and toast are skipped,
        // but the bookkeeping in likeObserver still runs.
        val resultObserverRef = WeakReference(resultObserver)
        val primaryItem = contentItem.primaryItem
        // Set before the request; onError and onServiceError both reset it to the opposite value.
        primaryItem.isLiked = shouldLike
        val likeObserver = object : ServiceCallback<Map<String, Any>>() {
            override fun onSuccess(obj: Map<String, Any>) {
                UsageEvents.create(UsageEvent.EventCategory.item,
                        if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                        section, contentItem, contentItem.service)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom).submit(true)
                // The ad like metric is submitted only for a successful like, never for an unlike.
                val adMetricValues = contentItem.adMetricValues
                if (shouldLike && adMetricValues != null) {
                    FLAdManager.submitMetric(adMetricValues.like, contentItem.flintAd, true, false)
                }
                // The user object learns of the change only after the server accepted it.
                FlipboardManager.requireInstance().user.onLikeChanged(shouldLike)
                resultObserverRef.get()?.onSuccess(obj)
            }

            override fun onError(msg1: String) {
                primaryItem.isLiked = !shouldLike
                resultObserverRef.get()?.onError(msg1)
            }

            override fun onServiceError(service1: String, errorMessage: String) {
                primaryItem.isLiked = !shouldLike
                resultObserverRef.get()?.onServiceError(service1, errorMessage)
            }

            override fun getHostActivity(): FlipboardActivity = activity
        }
        val user = FlipboardManager.requireInstance().user
        val account = user.getAccount("facebook")
        val bundle: Bundle?
        if (Facebook.implicit_share_facebook && primaryItem.service == "flipboard"
                && !user.hasNoFlipboardAccount && account != null && section.canImplicitlyShare()) {
            // A one-entry bundle asking the server to share implicitly to facebook; when the
            // conditions are not met, no extras are sent.
            bundle = Bundle(1)
            bundle.putString("implicitShare", "facebook")
        } else {
            bundle = null
        }
        FlipboardManager.requireInstance().flap.likeItem(user, shouldLike, primaryItem, bundle, likeObserver)
    }

    /**
     * Asks the activity to take a screenshot; the Uri returned here is null in every case.
     */
    @JvmStatic
    fun captureScreenshot(callingActivity: FlipboardActivity): Uri? {
        callingActivity.takeScreenshot()
        return null
    }

    /**
     * Builds an HTML email inviting someone to contribute to a magazine, then hands it to
     * sendEmail, which turns the HTML into styled text. The invite link and the magazine link are
     * each passed twice into the body format. The footer follows the body after three line breaks.
     */
    @JvmStatic
    fun inviteToContribute(callingActivity: FlipboardActivity, authorDisplayName: String, title: String,
                           inviteLink: String, magazineLink: String) {
        val subject = Format.format(callingActivity.getString(R.string.email_invite_to_contrubute_subject_format),
                authorDisplayName, title)
        val footer = Format.format(callingActivity.getString(R.string.email_body_footer_format), "http://share.example/now")
        val body = Format.format("%s<BR/><BR/><BR/>%s",
                Format.format(callingActivity.getString(R.string.email_invite_to_contrubute_body_format),
                        authorDisplayName, title, inviteLink, inviteLink, magazineLink, magazineLink), footer)
        sendEmail(callingActivity, subject, body)
    }

    /**
     * Confirms to the user that the magazine was made, on the activity's message bar.
     */
    @JvmStatic
    fun showMagazineCreated(activity: FlipboardActivity) {
        ProgressToast.showSuccessToast(activity, activity.getString(R.string.magazine_created_message))
    }

    @JvmStatic
    fun sendEmail(context: Context, subject: String?, body: String?) {
        // ACTION_SEND with the message/rfc822 type makes the chooser offer apps that handle email.
        // The clear-when-task-reset flag marks the chosen app's screen to be cleared from this
        // task when the task is reset.
        val i = Intent(Intent.ACTION_SEND)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        i.type = "message/rfc822"
        // A null subject or body is simply left out of the intent.
        if (subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (body != null) {
            // The body is treated as HTML, so tags such as <BR/> become line breaks.
            i.putExtra(Intent.EXTRA_TEXT, AndroidUtil.fromHtml(body))
        }
        // Every email sent here uses the invite_others string as the chooser title.
        context.startActivity(Intent.createChooser(i, context.resources.getString(R.string.invite_others)))
    }

    /**
     * Shortens the section's link, then opens the share sheet for a new FeedItem of type "section"
     * whose source is the first URL of the returned pair; flipSection uses the second one. The
     * subscription is bound to the activity.
     */
    @JvmStatic
    fun shareSection(activity: FlipboardActivity, section: Section, navFrom: String) {
        val title = section.title
        FlipboardManager.requireInstance().flapClient
                .shortenSection2(activity, section.tocSection.remoteid, title, section.tocSection.imageUrl, false, null)
                .doOnNext { urls ->
                    val item = FeedItem()
                    item.sourceURL = urls.first
                    item.type = "section"
                    item.title = title
                    showShareSheet(activity, item, section, navFrom)
                }
                .bindTo(activity)
                .subscribe(ObserverAdapter())
    }

    /**
     * Opens a bottom-sheet picker of text share targets for an item, records a tap_share usage
     * event, and shares through the share-package helper when a target is picked. A null or
     * inactive activity makes it do nothing, and a null item is saved as a non-fatal exception.
     * With changeBackground true, the content view shows the light background while the sheet is
     * up, and the old background is put back when the sheet hides.
     */
    @JvmStatic
    @JvmOverloads
    fun showShareSheet(activity: FlipboardActivity?, item: FeedItem?, section: Section, navFrom: String,
                       changeBackground: Boolean = true) {
        if (activity != null && activity.isActive()) {
            if (item != null) {
                val event = UsageEvents.create(if (item.isSection) UsageEvent.EventCategory.section
                        else UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_share, section, item, null)
                event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                event.submit()
                // Keeps the app's own package variants and the bluetooth and NFC system targets
                // out of the picker.
                val excludedPackages = ArrayList(listOf("flipboard.app", "flipboard.internal",
                        "flipboard.app.debug", "flipboard.cn", "flipboard.cn.internal", "flipboard.cn.internal.debug",
                        "com.android.bluetooth", "com.android.nfc"))
                val size = flipboardManager.composeAccounts.size
                val mixins = ArrayList<IntentPickerSheetView.ActivityInfo>(size)
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                val context: Context = activity
                // Runs once per pick. The use count is bumped first, so it grows even when the
                // share then fails.
                val pickedListener = IntentPickerSheetView.OnIntentPickedListener { activityInfo ->
                    recordShare(activityInfo)
                    // Without a source URL nothing is shared: the user sees an error, and a
                    // non-crash report is saved with navFrom and the item as JSON.
                    if (!TextUtils.isEmpty(item.sourceURL)) {
                        val intent = activityInfo.getConcreteIntent(shareIntent)
                        SharePackageHelper.share(activity, section, item, intent, navFrom)
                                .compose(activity.progressIndicator.showImmediately().cancelOnBack().asTransformer())
                                .subscribe(object : ObserverAdapter<Any>() {
                                    override fun onError(e: Throwable) {
                                        FLToast.showError(activity, activity.getString(R.string.share_error_title))
                                    }
                                })
                    } else {
                        FLToast.showError(activity, activity.getString(R.string.share_error_title))
                        ExceptionHandler.saveException(RuntimeException("Url is null when trying to share - Not a crash"),
                                Thread.currentThread(), object : HockeyCrashListener() {
                            override fun getDescription(): String {
                                return "Opened from " + navFrom + "\n\n" + JsonSerializer.toJson(item)
                            }
                        })
                    }
                    val flintAd = item.flintAd
                    val metricValues = item.metricValues
                    // The ad share metric is sent on any pick, including one that failed for a
                    // missing URL.
                    if (flintAd != null && metricValues != null && metricValues.share != null) {
                        FLAdManager.submitMetric(metricValues.share, flintAd, true, false)
                    }
                    activity.bottomSheetLayout.c()
                }
                val pickerView = IntentPickerSheetView(context, shareIntent, R.string.share_button, pickedListener)
                // Filters on the target's package name against the exclusion list.
                pickerView.setFilter { info -> !excludedPackages.contains(info.componentName.packageName) }
                pickerView.setMixins(mixins)
                // Orders targets by their stored use counts through sortComparator.
                pickerView.setSortMethod(sortComparator)
                // On tablets the sheet wraps its content width instead of filling the screen.
                val width = if (FlipboardManager.requireInstance().isTablet) ViewGroup.LayoutParams.WRAP_CONTENT
                        else ViewGroup.LayoutParams.MATCH_PARENT
                pickerView.layoutParams = FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                val bottomSheetLayout = activity.bottomSheetLayout
                // The sheet first peeks at half the layout height, for example 800 pixels for a
                // 1600-pixel layout.
                bottomSheetLayout.setPeekSheetTranslation((activity.bottomSheetLayout.height / 2).toFloat())
                activity.bottomSheetLayout.showWithSheetView(pickerView)
                // Captured before any change so the listener below can restore it.
                val background = activity.contentView.background
                if (changeBackground) {
                    val color = context.getColorCompat(R.color.background_light)
                    activity.contentView.background = ColorDrawable(color)
                }
                activity.bottomSheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                        if (state == BottomSheetLayout.State.HIDDEN) {
                            if (changeBackground) {
                                activity.contentView.background = background
                            }
                            // The listener removes itself at the first HIDDEN state, so the
                            // background is restored once for each sheet shown.
                            activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
                        }
                    }
                })
                return
            }
            // Reached only with an active activity and a null item.
            ExceptionHandler.saveException(IllegalArgumentException("Caught: item is null when trying to share using intent"),
                    Thread.currentThread(), HockeyCrashListener())
        }
    }

    /**
     * Builds the preference key that counts uses of a share target. An Account tag with service s
     * gives "times_used_compose_s"; any other target gives "times_used_" followed by its
     * component's class name. sortComparator and recordShare both call this, so they read and
     * write the same counts.
     */
    private fun timesUsedKey(activityInfo: IntentPickerSheetView.ActivityInfo): String {
        val tag = activityInfo.tag
        return "times_used_" + (if (tag is Account) {
            "compose_" + tag.service
        } else {
            activityInfo.componentName.className
        })
    }

    @JvmStatic
    fun openComments(item: FeedItem, section: Section, activity: Activity, socialCardNavFrom: String, showKeyboard: Boolean) {
        // Launches the comments screen for the item; the zero enter and exit animations turn off
        // the transition.
        activity.startActivity(CommentsActivity.createIntent(activity, section, item, socialCardNavFrom, showKeyboard))
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Opens the detail section of an item. It uses the primary item's detail link when one exists,
     * and otherwise a section built from the item and its primary item.
     */
    @JvmStatic
    fun openDetailSection(item: FeedItem, act: FlipboardActivity, from: String) {
        val primaryItem = item.primaryItem
        val detailSectionLink = primaryItem.detailSectionLink
        if (detailSectionLink == null) {
            // For a status item, the first child that has no referrers gets the primary item as
            // its only referrer; the later children are not touched.
            if (primaryItem.isStatus) {
                val items = item.items
                if (items != null) {
                    val firstUnreferred = items.firstOrNull { it.referredByItems == null }
                    if (firstUnreferred != null) {
                        firstUnreferred.referredByItems = listOf(primaryItem)
                    }
                }
            }
            val factory = SectionNavigator.of(Section(item, primaryItem))
            factory.launch(act, from)
            return
        }
        val factory = SectionNavigator.ofLink(detailSectionLink, null, null)
        factory.launch(act, from)
    }

    @JvmStatic
    @JvmOverloads
    fun flipSection(activity: FlipboardActivity, section: Section, navFrom: String, backgroundColorRes: Int = 0) {
        // Shortens the section's link and flips a FeedItem built from the section's link, using
        // the second URL of the returned pair as its source.
        FlipboardManager.requireInstance().flapClient
                .shortenSection2(activity, section.tocSection.remoteid, section.title, section.tocSection.imageUrl, false, null)
                .doOnNext { urls ->
                    val link = ConversionHelper.sectionToFeedSectionLink(section, section.tocSection.feedType)
                    link.sourceURL = urls.second
                    flip(activity, activity.flipAnchorView, section, FeedItem(link), navFrom, null, null, backgroundColorRes)
                }
                .subscribe(ObserverAdapter())
    }

    /**
     * Opens the flip sheet for flipping rootItem into a magazine and animates itemView out of its
     * place in the layout. When the activity cannot host the sheet, or itemView has no parent that
     * is a View, it falls back to ShareActivity. Without an account it runs login first and
     * repeats the call on success. The animation moves and scales the item toward the top third of
     * the screen and fades the container's background toward a color from the item's image, in
     * step with the sheet's translation.
     */
    @JvmStatic
    @JvmOverloads
    fun flip(activity: FlipboardActivity, itemView: View?, section: Section?, rootItem: FeedItem, navFrom: String,
             magazineTarget: String?, targetView: View? = null, backgroundColorRes: Int = 0) {
        if (AccountHelper.needsAccount()) {
            AccountLoginActivity.launch(activity, navFrom, FlipLoginContext(magazineTarget)) { loggedIn: Boolean ->
                if (loggedIn) {
                    flip(activity, itemView, section, rootItem, navFrom, magazineTarget)
                }
            }
            return
        }
        val parent: ViewParent? = if (itemView != null) itemView.parent else null
        var sheetContainer = parent as? View
        // The sheet path needs the activity's support, an item view and a parent that is a View. A
        // given targetView replaces that parent as the container whose background animates.
        if (activity.supportsFlipSheet() && itemView != null && sheetContainer != null) {
            // 0 means no color was passed, so the light background is used.
            val backgroundRes = if (backgroundColorRes == 0) R.color.background_light else backgroundColorRes
            if (targetView != null) {
                sheetContainer = targetView
            }
            // Using flip counts as having seen this hint.
            HintManager.getInstance().dismissHint("hint_item_flips")
            // Nothing can be flipped without a URL; that case ends in the generic flip error
            // toast.
            if (rootItem.sourceURL != null) {
                UsageEvents.createFlipTap(section?.tocSection?.feedType, navFrom).submit()
                val flipSheet = FlipSheetView(activity, section, rootItem, navFrom, BottomSheetOpenListener(activity))
                flipSheet.setOnExpandListener(BottomSheetDismissListener(activity))
                val background = itemView.background
                val context: Context = activity
                // Gives the item a solid background while it floats over the darkening container.
                // The original is restored when the sheet hides, and that listener then removes
                // itself.
                itemView.background = ColorDrawable(context.getColorCompat(backgroundRes))
                activity.bottomSheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                        if (state == BottomSheetLayout.State.HIDDEN) {
                            itemView.background = background
                            activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
                        }
                    }
                })

                // Scale the item down so it fits into the upper third of the screen, inside the margins
                val margin = activity.resources.getDimension(R.dimen.container_margin)
                val thirdHeight = (activity.contentView.height / 3).toFloat()
                val doubleMargin = margin * 2.0f
                val maxHeight = thirdHeight - doubleMargin
                val maxWidth = activity.contentView.width - doubleMargin
                // Picks the tighter dimension. Example: a 1080x1920 content view with a 16-pixel
                // margin gives maxHeight 640-32=608 and maxWidth 1048. A 1000x800 item then has
                // ratios 0.95 and 1.32, so height decides and the scale is 608/800 = 0.76. An item
                // already within the limit keeps a scale of 1.
                val scale: Float = if (itemView.width / maxWidth > itemView.height / maxHeight) {
                    if (!(itemView.width < maxWidth)) {
                        maxWidth / itemView.width
                    } else {
                        1.0f
                    }
                } else if (!(itemView.height < maxHeight)) {
                    maxHeight / itemView.height
                } else {
                    1.0f
                }
                val location = AndroidUtil.getRelativeLocation(itemView, activity.contentView)
                val centerX = location[0] + itemView.width / 2.0f
                val centerY = location[1] + itemView.height / 2.0f
                // These offsets move the item's center to the center of the top-third box inside
                // the margins. Continuing the example with the item at (40, 500): its center is
                // (540, 900), so offsetX = 524+16-540 = 0 and offsetY = 304+16-900 = -580.
                val offsetX = maxWidth / 2.0f + margin - centerX
                val offsetY = maxHeight / 2.0f + margin - centerY
                val layeredViews: List<View>
                // The views that do not contain the item use hardware layers during the animation.
                // Clipping is turned off between the item and the content view so the moved item
                // can draw outside its parents. The dismiss listener below undoes both.
                if (activity.contentView !== itemView) {
                    layeredViews = AndroidUtil.viewsNotContaining(itemView, activity.contentView)
                    AndroidUtil.setClipChildren(itemView, activity.contentView, false)
                } else {
                    layeredViews = ArrayList()
                }
                for (view in layeredViews) {
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                }
                // No peek offset, so the sheet's translation runs straight from 0 to its maximum,
                // and that translation drives the progress below.
                activity.bottomSheetLayout.setPeekSheetTranslation(0.0f)
                activity.bottomSheetLayout.addOnSheetDismissedListener(OnSheetDismissedListener {
                    for (view in layeredViews) {
                        view.setLayerType(View.LAYER_TYPE_NONE, null)
                    }
                    if (activity.contentView !== itemView) {
                        AndroidUtil.setClipChildren(itemView, activity.contentView, true)
                    }
                })
                val containerBackground = sheetContainer.background
                // A container whose background is not a plain color starts from 0, which is fully
                // transparent.
                val colorBackground = if (containerBackground is ColorDrawable) containerBackground else null
                val startColor = if (colorBackground != null) colorBackground.color else 0
                val dominantColor = rootItem.availableImage?.dominantColors?.firstOrNull()
                // The target is the image's first dominant color blended with 30% translucent
                // black; with no dominant color, the container fades to black.
                val endColor = if (dominantColor != null) {
                    AndroidUtil.blendColors(context.getColorCompat(R.color.translucent_black_30), dominantColor)
                } else {
                    context.getColorCompat(R.color.black)
                }
                val containerDrawable = ColorDrawable(startColor)
                // The container gets a new drawable of its own, whose color is changed on each
                // frame.
                sheetContainer.background = containerDrawable
                val evaluator = ArgbEvaluator()
                activity.bottomSheetLayout.showWithSheetView(flipSheet.sheetView, object : BaseViewTransformer() {
                    override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float,
                                               parent: BottomSheetLayout, view: View) {
                        // Progress runs from 0 with the sheet closed to 1 at full translation, and
                        // a zero maximum counts as 0 to avoid dividing by zero. At a translation
                        // of 300 out of 600, the example item has scale 1+(0.76-1)*0.5 = 0.88 and
                        // translationY -290.
                        val progress = if (maxTranslation == 0f) 0f else translation / maxTranslation
                        itemView.translationX = offsetX * progress
                        itemView.translationY = offsetY * progress
                        val currentScale = 1.0f + (scale - 1.0f) * progress
                        itemView.scaleX = currentScale
                        itemView.scaleY = currentScale
                        containerDrawable.color = evaluator.evaluate(progress, startColor, endColor) as Int
                    }
                })
                return
            }
            // Reached when rootItem has no source URL.
            activity.toast.showError(activity.getString(R.string.flip_error_generic))
            return
        }
        // Fallback path: the item's primary URL goes to ShareActivity, marked as coming from
        // "detail".
        val intent = Intent(activity, ShareActivity::class.java)
        intent.putExtra(Intent.EXTRA_TEXT, rootItem.primaryItem.sourceURL)
        intent.putExtra("flipboard.extra.navigating.from", "detail")
        activity.startActivity(intent)
    }

    /**
     * Posts a compose request that flips url, with caption, into the magazine's target, showing a
     * "sending" progress indicator at once. On success it shows the flipped-into toast, marks the
     * user as having flipped, sets RESULT_OK and finishes the activity. On error the message
     * depends on whether the network is connected at that moment.
     */
    @JvmStatic
    fun flipToMagazine(activity: FlipboardActivity, magazine: Magazine, url: String, caption: String) {
        FlipboardManager.requireInstance().flapClient.client
                .compose(caption, magazine.service, url, magazine.remoteid, listOf(magazine.magazineTarget), null)
                .observeOnMain()
                .map { result -> result.result }
                .bindTo(activity)
                .subscribeOnIo()
                .compose(activity.progressIndicator.withMessage(R.string.sending).showImmediately().asTransformer())
                .doOnNext {
                    activity.toast.show(Format.format(activity.getString(R.string.flipped_into_format), magazine.title))
                    FlipboardManager.requireInstance().user.markFlipped(true)
                }
                .doOnCompleted {
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
                .doOnError {
                    val string = activity.getString(if (!FlipboardManager.requireInstance().networkManager.isConnected())
                        R.string.flip_error_offline else R.string.flip_error_generic)
                    activity.toast.showError(string)
                }
                .subscribe(ObserverAdapter())
    }

    /**
     * Open a FeedItem natively if we can, otherwise open it in an external browser.
     */
    @JvmStatic
    fun openLink(activity: FlipboardActivity, item: FeedItem?) {
        // A null item or a null source URL does nothing.
        val uri = item?.sourceURL
        uri?.let {
            // Prefers the last entry of the item's urls and falls back to the source URL.
            var shortUrl: String? = item.urls?.lastOrNull()
            if (shortUrl == null) {
                shortUrl = item.sourceURL
            }

            // try to open the content if the user is logged in to that service
            if (item.contentService != null) {
                val account = flipboardManager.user.getAccount(item.contentService)
                // An account alone is not enough; it must also carry a profile for the native view
                // to open.
                if (account != null && account.profile != null) {
                    ShareHelper.openDetailView(activity, shortUrl!!, item.sectionID)

                    return
                }
            }

            // we couldn't open it natively, so open it in a browser
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(shortUrl))
            // Tags the intent with an application id, so a browser that honors it can reuse one
            // window for links from this app.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, "flipboard")
            activity.startActivity(intent)
        }
    }

    /**
     * Saves the item to the user's read-later service. When none is set, it first asks the user to
     * pick and log in to one through ReadLaterActivity. The save runs after that only when the
     * activity returns RESULT_OK; cancelling the dialog or the login does nothing more.
     */
    @JvmStatic
    fun promoteItemWithLogin(activity: FlipboardActivity, item: FeedItem, section: Section) {
        if (flipboardManager.user.readLaterService != null) {
            saveForLater(section, item, activity)
            return
        }
        FLAlertDialogFragment().apply {
            setTitleId(R.string.login_alert_title)
            setMessageId(R.string.login_alert_read_later_msg_format)
            setNegativeButton(R.string.cancel_button)
            setPositiveButton(R.string.login_button)
            setListener(object : FLDialogAdapter() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    val intent = Intent(activity, ReadLaterActivity::class.java)
                            .putExtra("finishOnSuccessfulLogin", true)
                    // Request code 1; the activity is asked to finish itself once login succeeds.
                    activity.startActivityForResult(intent, 1, object : FlipboardActivity.ActivityResultCallback {
                        override fun onResult(resultCode: Int, data: Intent?) {
                            if (resultCode == Activity.RESULT_OK) {
                                saveForLater(section, item, activity)
                            }
                        }
                    })
                }
            })
            showDialog(activity.supportFragmentManager, "read_later")
        }
    }

    /**
     * Makes item the cover of the magazine section. The server request goes through
     * MagazineHelper, while the section's TOC item is updated locally right away without waiting
     * for the result. The callback only logs and records a change_cover edit, with 1 for success
     * and 0 for failure, and a failed request does not undo the local change.
     */
    @JvmStatic
    fun promoteToCover(activity: FlipboardActivity, item: FeedItem, section: Section,
                       navMethod: UsageEvent.MethodEventData, navFrom: String) {
        MagazineHelper.promoteToCover(section, item, object : Flap.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                MagazineHelper.log.debug("item has been successfully promoted to cover - %s", result)
                MagazineActions.trackSectionEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 1)
            }

            override fun onError(message: String) {
                MagazineHelper.log.debug("promoting to cover has failed %s", message)
                MagazineActions.trackSectionEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 0)
            }
        })
        // With no TOC item the local cover update is skipped, but the section is still reset,
        // persisted and notified.
        section.tocItem?.let { ts ->
            ts.mainItem = item
            ts.coverImage = item.coverImage
            // A TOC item that is not yet a section cover has its type changed to one.
            if (!ts.isSectionCover) {
                ts.type = "sectionCover"
            }
            // When the item has no cover image, the TOC item's own available image is used.
            if (ts.coverImage == null) {
                ts.coverImage = ts.availableImage
            }
            // Written back only when the result passes the section-cover validity check.
            if (SectionCovers.isValid(ts)) {
                section.tocItem = ts
            }
        }
        // In order: drop the cached items, persist the section, then tell observers about the
        // change, the new TOC item and the end of an update, with true.
        section.resetItems()
        Section.persist(section)
        section.notifyChanged()
        section.notifyObservers(Section.Message.NEW_TOC_ITEM, null)
        section.notifyObservers(Section.Message.END_UPDATE, true)
    }

    @JvmStatic
    fun openDetailSectionForFlip(activity: FlipboardActivity, item: FeedItem, section: Section) {
        // Removes the item from the magazine section on the server. Success posts
        // ItemRemovedRunnable to the UI thread, and failure shows the generic social error.
        MagazineHelper.removeItem(section, item, object : Flap.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                flipboardManager.runOnUiThread(ItemRemovedRunnable(item))
            }

            override fun onError(message: String) {
                FLToast.showError(activity, activity.getString(R.string.generic_social_error_message_generic))
            }
        })
    }

    /**
     * Shares a feed item on its primary item's service, first asking the user to log in to that
     * service when no account is linked. When offline it shows an error and stops, which requires
     * a non-null activity there. Past that point, a null or inactive activity makes the call do
     * nothing.
     */
    @JvmStatic
    fun shareItem(activity: FlipboardActivity?, section: Section, feedItem: FeedItem, navFrom: String) {
        if (!FlipboardManager.requireInstance().networkManager.isConnected()) {
            FLToast.showError(activity!!, activity.resources.getString(R.string.network_not_available))
            return
        }
        if (activity != null && activity.isActive()) {
            val item = feedItem.primaryItem
            val service = flipboardManager.getConfigService(item.service)
            if (flipboardManager.user.getAccount(service.id) == null) {
                FLAlertDialogFragment().apply {
                    setTitleId(R.string.login_alert_title)
                    setMessage(SocialFormatter.shareLoginMessage(activity, service))
                    setNegativeButton(R.string.cancel_button)
                    setPositiveButton(R.string.ok_button)
                    setListener(object : FLDialogAdapter() {
                        override fun onPositiveClick(dialog: DialogFragment) {
                            val intent = Intent(activity, ServiceLoginActivity::class.java)
                            intent.putExtra("service", service.id)
                            intent.putExtra("viewSectionAfterSuccess", false)
                            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                            // Request code 201; the share options open only when the login returns
                            // RESULT_OK.
                            activity.startActivityForResult(intent, 201, object : FlipboardActivity.ActivityResultCallback {
                                override fun onResult(resultCode: Int, data: Intent?) {
                                    if (resultCode == Activity.RESULT_OK) {
                                        showShareOptions(activity, section, item, navFrom)
                                    }
                                }
                            })
                        }
                    })
                    showDialog(activity.supportFragmentManager, "login")
                }
                return
            }
            showShareOptions(activity, section, item, navFrom)
        }
    }

    /**
     * Builds share choices for the item's service. The code adds at most one, the service's
     * primary share button, which calls flap.shareItem with a ShareCallback. A service without a
     * primary title leaves both lists empty and nothing happens. The chooser dialog is used only
     * when more than one title is listed.
     */
    @JvmStatic
    fun showShareOptions(act: FlipboardActivity, section: Section, item: FeedItem, navFrom: String) {
        val service = flipboardManager.getConfigService(item.service)
        val titles = ArrayList<CharSequence>()
        val actions = ArrayList<DialogInterface.OnClickListener>()
        val callback = ShareCallback(item, section, navFrom, service, act)
        val primaryTitle = service.primaryShareButtonTitle()
        if (primaryTitle != null) {
            titles.add(primaryTitle)
            actions.add(DialogInterface.OnClickListener { _, _ ->
                flipboardManager.flap.shareItem(FlipboardManager.requireInstance().user, item, callback)
            })
        }
        if (actions.size == 1) {
            // A single choice skips the dialog: its listener runs directly with a null dialog and
            // index 0.
            actions[0].onClick(null, 0)
            return
        }
        if (titles.size > 1) {
            FLAlertDialogFragment().apply {
                setItems(titles.toTypedArray())
                setListener(object : FLDialogAdapter() {
                    override fun onItemClick(dialog: DialogFragment, index: Int) {
                        actions[index].onClick(dialog.dialog, index)
                    }
                })
                showDialog(act.supportFragmentManager, "choose")
            }
        }
    }

    /**
     * Asks the user to log in to cService for a generic action and reports the result to
     * loginObserver. The observer is called only when the login screen returns RESULT_OK, with
     * success true when an account for the service now exists. Cancelling the dialog or the login
     * gives no callback.
     */
    @JvmStatic
    fun showLoginPrompt(activity: FlipboardActivity, cService: ConfigService, loginObserver: ConfirmDialogListener) {
        FLAlertDialogFragment().apply {
            setTitleId(R.string.login_alert_title)
            setMessage(Format.format(activity.getString(R.string.login_alert_generic_action_msg), cService.name))
            setNegativeButton(R.string.cancel_button)
            setPositiveButton(R.string.ok_button)
            setListener(object : FLDialogAdapter() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    val intent = Intent(activity, ServiceLoginActivity::class.java)
                    intent.putExtra("service", cService.id)
                    intent.putExtra("viewSectionAfterSuccess", false)
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")

                    activity.startActivityForResult(intent, 0, object : FlipboardActivity.ActivityResultCallback {
                        override fun onResult(resultCode: Int, data: Intent?) {
                            if (resultCode == Activity.RESULT_OK) {
                                val account = flipboardManager.user.getAccount(cService.id)
                                loginObserver.onLoginResult(account != null, cService)
                            }
                        }
                    })
                }
            })
            showDialog(activity, "login")
        }
    }

    /**
     * Sends the item to the user's read-later service through flap; with no service or no source
     * URL nothing happens. The service's config is looked up from its string form, and its name is
     * used only in the success log. On error, the message from the service is shown in a toast.
     */
    @JvmStatic
    fun saveForLater(section: Section, feedItem: FeedItem, activity: FlipboardActivity) {
        val readLaterService = FlipboardManager.requireInstance().user.readLaterService
        if (readLaterService != null && feedItem.sourceURL != null) {
            val service = flipboardManager.getConfigService(readLaterService.toString())
            val name = service.name
            val flap = flipboardManager.flap
            flap.saveForLater(FlipboardManager.requireInstance().user, readLaterService, feedItem,
                    object : Flap.Callback<Map<String, Any>> {
                        override fun onSuccess(result: Map<String, Any>) {
                            log.info("saved %s to %s", feedItem.sourceURL, name)
                        }

                        override fun onError(message: String) {
                            FLToast.showError(activity, message)
                        }
                    })
        }
    }

    /**
     * Blocks or unblocks the section's author, depending on whether the section is blocked now;
     * the section's TOC userid must not be null. Unblocking subscribes at once. Blocking waits for
     * confirmation in a dialog, and until then the request is only built, not sent.
     */
    @JvmStatic
    fun block(section: Section, activity: FlipboardActivity) {
        val request = if (section.isBlocked) {
            val network = FlipboardManager.requireInstance().flapClient.client
            val userid = section.tocSection.userid!!
            network.unblock(listOf(userid), "flipboard")
        } else {
            val network = FlipboardManager.requireInstance().flapClient.client
            val userid = section.tocSection.userid!!
            network.block(listOf(userid), "flipboard")
        }
        // Runs the call on the IO scheduler and delivers results on the main thread, bound to the
        // activity.
        val blockRequest = request.subscribeOn(Schedulers.io())
                .bindTo(activity)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted {
                    // Read at completion time, so it inverts whatever state the section is in at
                    // that moment.
                    val blocking = !section.isBlocked
                    section.tocSection.setBlockingAuthor(blocking)
                    // The section's pages are built again, their menus offering the other action.
                    SectionUpdater.refreshSection(section, false)
                }
                .doOnError {
                    // Any failure shows the compose_upload_failed_title string.
                    FLToast.showError(activity, activity.getString(R.string.compose_upload_failed_title))
                }
        if (section.isBlocked) {
            blockRequest.subscribe(ObserverAdapter())
            return
        }
        FLAlertDialogFragment().apply {
            setTitle(activity.getString(R.string.block_user_alert_title, section.authorDisplayName))
            setMessage(activity.resources.getString(R.string.block_user_alert_message))
            setNegativeButton(R.string.block_user_cancel_button)
            setPositiveButton(R.string.block_user_confirm_button)
            setListener(object : FLDialogAdapter() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    blockRequest.subscribe(ObserverAdapter())
                }
            })
            showDialog(activity, "block")
        }
    }

    /**
     * After confirmation, mutes the profile's author through the user object; cancelling does
     * nothing.
     */
    @JvmStatic
    fun muteProfile(activity: FlipboardActivity, profileSectionLink: FeedSectionLink) {
        FLAlertDialogFragment().apply {
            setTitleId(R.string.show_less_mute_user)
            setMessage(Format.format(activity.resources.getString(R.string.confirm_mute_user_optional_msg_format),
                    profileSectionLink.title))
            setNegativeButton(R.string.cancel_button)
            setPositiveButton(R.string.hide_confirm_button)
            setListener(object : FLDialogAdapter() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    FlipboardManager.requireInstance().user.muteAuthor(profileSectionLink)
                }
            })
            showDialog(activity, "mute_profile")
        }
    }

    /**
     * Flag the comment and confirm the action to the user.
     */
    @JvmStatic
    fun onFlagComment(comment: Commentary, section: Section, item: FeedItem, supportFragmentManager: FragmentManager,
                      listener: LoginObserver, view: View) {
        FLAlertDialogFragment().apply {
            setTitleId(R.string.are_you_sure)
            setMessageId(R.string.report_author_alert_message)
            setNegativeButton(R.string.cancel_button)
            setPositiveButton(R.string.flag_inappropriate)
            setListener(object : FLDialogAdapter() {
                // On confirmation the flag request is sent, bound to the view. Without waiting for
                // its result, the author is muted locally and the listener is told.
                override fun onPositiveClick(dialog: DialogFragment) {
                    val flapClient = FlipboardManager.requireInstance().flapClient
                    val id: String = comment.id
                    // Falls back to the section's remote id when the item names no section to
                    // report.
                    val sectionId = item.sectionIdToReportWhenFlagged ?: section.tocSection.remoteid
                    flapClient.client.flagComment(item.socialId, sectionId, item.sourceURL, "reportComment", id)
                            .observeOnMain()
                            .subscribeOn(Schedulers.io())
                            .compose(BindTransformer.bindTo(view))
                            .subscribe(SubscriberAdapter())
                    // The muted author is built from the comment's own fields.
                    val author = UserState.MutedAuthor().apply {
                        authorUsername = comment.authorUsername
                        authorDisplayName = comment.authorDisplayName
                        authorID = comment.userid
                        serviceName = comment.service
                    }
                    FlipboardManager.requireInstance().user.muteAuthors(listOf(author))
                    listener.onCommentFlagged()
                }
            })
            showDialog(supportFragmentManager, "flag_comment")
        }
    }

    /**
     * Flags a comment from its options menu, through the confirmation of [onFlagComment]. A comment
     * whose item is unknown cannot be reported, so nothing happens then. The source tag names the
     * screen the menu was opened from; flagging sends no usage event, so it is not used.
     */
    @JvmStatic
    fun flagComment(activity: FlipboardActivity, section: Section, item: FeedItem?, comment: Commentary,
                    sourceTag: String?) {
        if (item == null) {
            return
        }
        // Wraps a toast in a LoginObserver and binds the request to the activity's content view.
        onFlagComment(comment, section, item, activity.supportFragmentManager, object : LoginObserver {
            override fun onCommentFlagged() {
                // The toast uses the flag_inappropriate label right after confirmation, while the
                // request may still be pending.
                activity.toast.show(activity.getString(R.string.flag_inappropriate))
            }
        }, activity.contentView)
    }

    /**
     * Sends the vote's enum name for the comment on the IO scheduler; no result handling is
     * attached here.
     */
    @JvmStatic
    fun voteOnComment(comment: Commentary, vote: Commentary.CommentVote) {
        FlipboardManager.requireInstance().flapClient.client.voteComment(comment.id, vote.name)
                .subscribeOn(Schedulers.io())
                .subscribe(SubscriberAdapter())
    }

    /**
     * Adds one to the target's stored use count, so 2 becomes 3, and a target never used starts
     * from 0. apply updates the in-memory value at once and writes to disk in the background, so
     * the next sort already sees the new count.
     */
    @JvmStatic
    fun recordShare(activityInfo: IntentPickerSheetView.ActivityInfo) {
        val key = timesUsedKey(activityInfo)
        val editor = FlipboardManager.requireInstance().sharedPreferences.edit()
        editor.putInt(key, FlipboardManager.requireInstance().sharedPreferences.getInt(key, 0) + 1).apply()
    }

    /**
     * Receives the outcome of showLoginPrompt.
     */
    interface ConfirmDialogListener {
        fun onLoginResult(success: Boolean, service: ConfigService)
    }

    /**
     * Notified by onFlagComment after the user confirms flagging a comment.
     */
    interface LoginObserver {
        fun onCommentFlagged()
    }

    /**
     * Flagging helpers for items and authors, each confirmed in a dialog before anything is sent.
     */
    object FlagHelper {
        /**
         * After confirmation, hides the item if hideItem is set, announces FLAGGED_ITEM on the
         * item action bus, and reports it to the server. A section cover is reported as a flagged
         * magazine, a group post with the type "reportGroupPost", and anything else with the given
         * type. confirm runs once the request has been dispatched. cancel runs on both the
         * negative button and a cancelled dialog, each with a null view.
         */
        @JvmStatic
        fun flagItem(activity: FlipboardActivity, section: Section, item: FeedItem, type: String, hideItem: Boolean,
                     confirm: View.OnClickListener?, cancel: View.OnClickListener?) {
            FLAlertDialogFragment().apply {
                setTitleId(R.string.flag_inappropriate_confirm_title)
                setMessageId(R.string.flag_inappropriate_confirm_message)
                setNegativeButton(R.string.cancel_button)
                setPositiveButton(R.string.flag_inappropriate)
                setListener(object : FLDialogAdapter() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        if (hideItem) {
                            FlipboardManager.requireInstance().user.hideItem(item)
                        }
                        FlipboardManager.requireInstance().user.itemActionBus
                                .post(User.ItemActionBusMessage(User.ItemActionMessage.FLAGGED_ITEM, item))
                        // Falls back to the section's remote id when the item names no section to
                        // report.
                        var sectionIdToReportWhenFlagged = item.sectionIdToReportWhenFlagged
                        if (sectionIdToReportWhenFlagged == null) {
                            sectionIdToReportWhenFlagged = section.tocSection.remoteid
                        }
                        val socialId = item.socialId

                        // Section covers are reported by section id and type alone, without the
                        // item's social id or URL.
                        val request = if (item.isSectionCover) {
                            FlipboardManager.requireInstance().flapClient.client
                                    .flagMagazine(sectionIdToReportWhenFlagged, type)
                        } else {
                            // Inside a group the given type is replaced.
                            val s = if (section.isGroup()) "reportGroupPost" else type
                            FlipboardManager.requireInstance().flapClient.client
                                    .flagItem(socialId, sectionIdToReportWhenFlagged, item.sourceURL, s)
                        }
                        // Runs on the IO scheduler and only logs the outcome; the user sees no
                        // result from this request.
                        request.subscribeOn(Schedulers.io())
                                .doOnNext { log.info("flagged item %s", socialId) }
                                .doOnError { log.warning("failed to flag item %s", socialId) }
                                .subscribe(SubscriberAdapter())

                        confirm?.onClick(null)
                    }

                    override fun onNegativeClick(dialog: DialogFragment) {
                        cancel?.onClick(null)
                    }

                    override fun onCancel(dialog: DialogFragment) {
                        cancel?.onClick(null)
                    }
                })
                showDialog(activity.supportFragmentManager, "flag")
            }
        }

        /**
         * Confirms before reporting an author through flagUser2, passing type as flagUser2's last
         * argument.
         */
        @JvmStatic
        fun confirmReportAuthor(activity: FlipboardActivity, userId: String, type: String?, section: Section) {
            FLAlertDialogFragment().apply {
                setTitleId(R.string.are_you_sure)
                setMessage(activity.resources.getString(R.string.report_author_alert_message))
                setNegativeButton(R.string.cancel_button)
                setPositiveButton(R.string.flag_inappropriate)
                setListener(object : FLDialogAdapter() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        flagUser2(userId, section, activity, type)
                    }
                })
                showDialog(activity.supportFragmentManager, "report_user_confirmation_dialog")
            }
        }

        /**
         * Reports the author to the server for the section and mutes them locally right away,
         * without waiting for the response. Completion shows the flag_inappropriate toast, and
         * errors show the generic social error through SocialErrorCallback.
         */
        @JvmStatic
        fun flagUser2(authorID: String, section: Section, activity: FlipboardActivity, username: String?) {
            FlipboardManager.requireInstance().flapClient.client.flagUser(authorID, section.tocSection.remoteid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { log.info("user flagged") }
                    .doOnCompleted { activity.toast.show(activity.getString(R.string.flag_inappropriate)) }
                    .doOnError(SocialErrorCallback(activity))
                    .subscribe(SubscriberAdapter())
            val author = UserState.MutedAuthor().apply {
                this.authorID = authorID
                // A null username falls back to the section's title.
                authorUsername = if (username == null) section.title else username
                serviceName = "flipboard"
            }
            FlipboardManager.requireInstance().user.muteAuthors(listOf(author))
        }

        /**
         * Error action for the request in flagUser2: shows the generic social error string and
         * ignores the throwable.
         */
        private class SocialErrorCallback constructor(private val activity: FlipboardActivity) : Action1<Throwable> {
            override fun call(error: Throwable) {
                FLToast.showError(activity, activity.resources.getString(R.string.generic_social_error_message_generic))
            }
        }
    }

    /**
     * Forwards FlipSheetView's done event to a call on the activity's bottom sheet layout.
     */
    private class BottomSheetOpenListener(private val activity: FlipboardActivity) : FlipSheetView.OnDoneListener {
        override fun onDone() {
            activity.bottomSheetLayout.c()
        }
    }

    /**
     * Forwards FlipSheetView's expand event to a call on the activity's bottom sheet layout.
     */
    private class BottomSheetDismissListener(private val activity: FlipboardActivity) : FlipSheetView.OnExpandListener {
        override fun onExpand() {
            activity.bottomSheetLayout.a()
        }
    }

    /**
     * Flap callback for the share started in showShareOptions. On success it logs, submits a share
     * usage event under the section or item category, and shows the service's past-tense share
     * title on the UI thread when it has one. On error it logs and shows the service's share
     * error.
     */
    class ShareCallback internal constructor(private val item: FeedItem,
                                             private val section: Section,
                                             private val navFrom: String,
                                             private val service: ConfigService,
                                             private val activity: FlipboardActivity) : Flap.Callback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            // %6s pads the item id to at least six characters in the log.
            log.info("successfully shared %6s", item.id)
            val event = UsageEvents.create(if (item.isSection)
                UsageEvent.EventCategory.section else
                UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null)
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.submit(true)
            val s = service.pastTenseShareAlertTitle()
            if (s != null) {
                flipboardManager.runOnUiThread(Runnable {
                    activity.toast.show(0, s)
                })
            }
        }

        override fun onError(message: String) {
            log.warning("failed to share %s: %s", item.id, message)
            FLToast.showError(activity, SocialFormatter.shareErrorMessage(activity, service))
        }
    }

    /**
     * Posted to the UI thread from openDetailSectionForFlip to announce the removal on the user
     * bus.
     */
    private class ItemRemovedRunnable constructor(private val item: FeedItem) : Runnable {
        override fun run() {
            // Posts an ItemHiddenMessage carrying the removed-item text to the user bus.
            FlipboardManager.requireInstance().user.userBus
                    .post(User.ItemHiddenMessage(item, R.string.hidden_item_text_removed))
        }
    }
}
