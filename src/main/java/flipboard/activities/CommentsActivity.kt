/*
 * Shows the comment thread for one feed item in a section and lets the user post comments or
 * replies to it. onCreate reads the section id and item id from the intent built by createIntent,
 * finishes at once if either cannot be resolved, then wires the mention-aware input, its send
 * button and the CommentsView. On phones that view sits in a bottom sheet whose drag position
 * moves and fades the input bar and button. sendComment posts through the flap client to the
 * target held by the shared CommentaryHandler, then resets the input with prefilled mentions.
 * finish stores any unsent draft in CommentsView.commentCache, which onCreate restores when it
 * reopens for the same item object.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.EditorInfo
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.core.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.gui.comments.CommentaryHandler
import flipboard.gui.comments.ReplyState
import flipboard.gui.community.GroupJoinDialogs
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.UserService
import flipboard.service.ErrorDialogs
import flipboard.service.FLAdManager
import flipboard.service.FeedItemActions
import flipboard.service.FlipboardManager
import flipboard.service.PreloadStats
import flipboard.service.Section
import flipboard.service.ServiceAlerts
import flipboard.service.ServiceConfig
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.Utils
import flipboard.toolbox.ActivityTransformer
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.AccountHelper
import flipboard.util.ImageManager
import flipboard.util.IntentLauncher
import flipboard.util.SocialActions

class CommentsActivity : FlipboardActivity() {
    lateinit var commentsView: CommentsView
    lateinit var commentsInputContainer: View
    lateinit var commentsInput: FLMentionEditText
    lateinit var inputFab: FloatingActionButton
    /**
     * Pixel size of R.dimen.container_margin, added to the input's right padding so typed text
     * stays clear of the floating send button.
     */
    var containerMargin: Int = 0
    /**
     * Service the comment is posted through; sendComment looks up the user's account by its id and
     * may replace it after a successful login prompt.
     */
    lateinit var configService: ConfigService
    var item: FeedItem? = null
    var primaryItem: FeedItem? = null
    private var section: Section? = null

    /**
     * Created only in onCreate after the CommentsView is chosen, and shared with that view so both
     * see the same reply target and reply state.
     */
    private var commentaryHandler: CommentaryHandler? = null

    override fun getScreenName(): String = "social_card"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        bottomSheetEnabled = false
        setContentView(R.layout.comments_screen)
        val commentsStub = findViewById<ViewStub>(R.id.comments_content_stub)
        // Phones inflate comments_content, which holds the bottom sheet; tablets inflate
        // commentary_view, which already contains comments_view_global.
        commentsStub.setLayoutResource(if (FlipboardManager.instance.isPhone) R.layout.comments_content else R.layout.commentary_view)
        commentsStub.inflate()

        if (FlipboardManager.instance.isTablet) {
            setFinishOnTouchOutside(false)
        }

        commentsInputContainer = findViewById(R.id.comments_input_container)
        commentsInput = findViewById(R.id.comments_input)
        inputFab = findViewById(R.id.comments_input_fab)
        inputFab.setOnClickListener { sendComment() }

        containerMargin = resources.getDimensionPixelSize(R.dimen.container_margin)

        disableTouchNavigation()

        val i = intent
        val sectionRemoteId = i.getStringExtra("sid")
        if (sectionRemoteId != null) {
            // Uses the user's own section for this remote id when there is one; otherwise a new
            // Section is built from the id and registered as pending.
            section = flipboardManager.user.getSection(sectionRemoteId)
            if (section == null) {
                val cs = Section(sectionRemoteId, null, null, "flipboard", null, false)
                section = cs
                FlipboardManager.instance.user.addPendingSection(cs)
            }
        }

        val fromUser = i.getStringExtra("from_user")
        if (!TextUtils.isEmpty(fromUser)) {
            commentsInput.hint = String.format(getString(R.string.reply_to_user_button_title), fromUser)
        }
        // Only IME_ACTION_DONE sends the comment and is reported as handled; any other editor
        // action is passed on to the default handling.
        commentsInput.setOnEditorActionListener { v, actionId, event ->
            val handledInputCommand = actionId == EditorInfo.IME_ACTION_DONE
            if (handledInputCommand) {
                sendComment()
            }

            handledInputCommand
        }

        val itemIdString = i.getStringExtra("item_id_string")

        if (itemIdString != null && section != null) {
            item = section!!.findItemById(itemIdString)
            item = PreloadStats.resolveActivityItem(item)
        }

        // Without both a resolved item and a section there is nothing to comment on, so the screen
        // closes before any view below is set up.
        if (item == null || section == null) {
            finish()
            return
        }

        // Get the service for the primary item.
        primaryItem = item!!.primaryItem
        // Items with social context or from Google Reader post through their primary item's own
        // service; every other item posts through "flipboard".
        if (item!!.hasSocialContext() || item!!.isGoogleReaderItem) {
            configService = FlipboardManager.instance.getConfigService(primaryItem!!.service)
        } else {
            configService = FlipboardManager.instance.getConfigService("flipboard")
        }

        if (primaryItem!!.canReply) {
            commentsInputContainer.visibility = View.VISIBLE

            // Posted so it runs after layout, when inputFab.measuredWidth is known; for example a
            // 56px button and a 16px margin add 72px to the right padding.
            commentsInput.post { commentsInput.setPadding(commentsInput.paddingLeft, commentsInput.paddingTop, commentsInput.paddingRight + inputFab.measuredWidth + containerMargin, commentsInput.paddingBottom) }
            prefillMentions()
        } else {
            commentsInputContainer.visibility = View.GONE
            inputFab.visibility = View.GONE
        }

        commentsInput.addMentionWatcher(this, primaryItem!!.service, commentaryHandler)

        val showPreview = i.getBooleanExtra("show_preview", false)

        val bottomSheet = if (FlipboardManager.instance.isPhone) {
            findViewById<BottomSheetLayout>(R.id.comments_bottomsheet)
        } else {
            null
        }
        // On phones the view is inflated without being attached and is handed to the bottom sheet
        // later in the post below; on tablets it is taken from the inflated layout.
        commentsView = if (FlipboardManager.instance.isPhone) {
            layoutInflater.inflate(R.layout.commentary_view, bottomSheet, false) as CommentsView
        } else {
            findViewById<CommentsView>(R.id.comments_view_global)
        }
        commentaryHandler = CommentaryHandler(commentsInput)

        commentsView.apply {
            this.section = this@CommentsActivity.section!!
            item = this@CommentsActivity.item!!.primaryItem
            commentaryHandler = this@CommentsActivity.commentaryHandler!!
            item!!.addObserver(this)
            // Get the service for the primary item.
            val service: String
            if (item!!.hasSocialContext() || item!!.isGoogleReaderItem) {
                service = item!!.service
            } else {
                service = "flipboard"
            }
            this.configService = FlipboardManager.requireInstance().getConfigService(service)

            // The preview card is shown only when the intent asks for it and the item is not a
            // status; createIntent never sets show_preview, so that path hides it.
            if (showPreview && !this@CommentsActivity.item!!.isStatus) {
                preview.visibility = View.VISIBLE
                preview.run {
                    this@CommentsActivity.item?.let { feedItem ->
                        titleTextView.text = feedItem.title
                        sourceDomainTextView.text = feedItem.sourceDomain
                        // The image URL falls back to the configured default magazine image when
                        // the item has no image or the best-fit URL for the preview's measured
                        // size is empty.
                        if (feedItem.availableImage != null) {
                            imageView.visibility = View.VISIBLE
                            val url = feedItem.availableImage!!.getBestFitUrl(measuredWidth, measuredHeight)
                            if (TextUtils.isEmpty(url)) {
                                ServiceConfig.getInstance().DefaultMagazineImageURLString
                            } else {
                                url
                            }
                        } else {
                            ServiceConfig.getInstance().DefaultMagazineImageURLString
                        }.let { ImageManager.with(context).withUrl(it).into(imageView) }
                    }
                }
            } else {
                preview.visibility = View.GONE
            }
            show(false, fromUser)
        }
        commentsView.setPreviewClickListener(View.OnClickListener {
            IntentLauncher.openFeedItem(this@CommentsActivity, item, "social_card")
        })
        // Whenever the input container is laid out again, the list's bottom padding becomes its
        // original bottom padding plus the container height plus half the button height, e.g. 16 +
        // 120 + 56/2 = 164px.
        val recyclerView = commentsView.commentaryRecyclerView
        val bottomPadding = commentsInputContainer.paddingBottom
        commentsInputContainer.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            // add padding so the InputContainer never covers our commentRecyclerView
            recyclerView.setPadding(recyclerView.paddingLeft, recyclerView.paddingTop, recyclerView.paddingRight, bottomPadding + v.measuredHeight + inputFab.measuredHeight / 2)
        }
        // Restores a draft saved by finish only when the cached entry refers to this very item
        // object (identity, not equality), including the reply target it was aimed at.
        val cache = CommentsView.commentCache
        if (cache != null && cache.socialCardItem === item) {
            commentsInput.setText(cache.comment)
            commentaryHandler!!.restoreState(cache.relatedItem)
        }
        if (bottomSheet != null) {
            // The sheet peeks at two thirds of the screen height, e.g. 1200px on an 1800px screen.
            bottomSheet.setPeekSheetTranslation((DisplayUtil.getScreenHeight() * 2 / 3).toFloat())
            bottomSheet.setShouldDimContentView(true)
            // The button starts invisible on phones; the drag callback below fades it in as the
            // sheet rises.
            inputFab.alpha = 0f
            bottomSheet.post {
                bottomSheet.a(commentsView, object : com.flipboard.bottomsheet.a_2 {
                    override fun a(translation: Float, maxTranslation: Float, bottomSheetLayout: BottomSheetLayout, contentView: View) {
                        // When replies are not allowed the input bar is gone, so it is left
                        // untouched.
                        if (commentsInputContainer.visibility == View.GONE) {
                            return
                        }
                        // The ratio is clamped to 0..1. At 300 of 600 it is 0.5: the bar sits half
                        // its height down, the button a quarter of its height down, and both are
                        // half opaque; at 1 both rest at 0 and are fully opaque.
                        val offsetRatio = Utils.clampFloat(translation / maxTranslation, 0f, 1f)
                        commentsInputContainer.translationY = (commentsInputContainer.height - commentsInputContainer.height * offsetRatio)
                        inputFab.translationY = (inputFab.height - (inputFab.height * (0.5f + offsetRatio / 2f)))
                        // A hardware layer is kept on the button only while the sheet is between
                        // its ends, and dropped once the translation is 0 or the full layout
                        // height.
                        if (translation == 0f || translation == bottomSheetLayout.height.toFloat()) {
                            DisplayUtil.setLayerType(inputFab, View.LAYER_TYPE_NONE)
                        } else {
                            DisplayUtil.setLayerType(inputFab, View.LAYER_TYPE_HARDWARE)
                        }
                        inputFab.alpha = offsetRatio
                    }
                })
            }
            bottomSheet.a(object : BottomSheetLayout.c {
                // Once the sheet reports HIDDEN the screen closes, and this listener is passed
                // back to the sheet's b method.
                override fun a(state: BottomSheetLayout.State) {
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        finish()
                        bottomSheet.b(this)
                    }
                }
            })
        }
        val navFrom = intent.getStringExtra("flipboard_nav_from")
        UsageTracker.createEvent(UsageEvent.EventCategory.item,
                UsageEvent.EventAction.social_card_view, section, primaryItem,
                null).set(UsageEvent.CommonEventData.nav_from, navFrom).submit(true)

        // Focus on the input is taken back, with the keyboard hidden, when the profile is private,
        // or in a community section when the user is not a member or is a member without a
        // confirmed email; each case first shows its matching dialog.
        commentsInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val user = FlipboardManager.instance.user
                val flipboardAccount = user.getAccount("flipboard")
                var userService: UserService? = null
                if (flipboardAccount != null) {
                    userService = flipboardAccount.userService
                }
                if (user.privateProfile) {
                    ServiceAlerts.showMakeProfilePublicDialog(this@CommentsActivity, "comment")
                    commentsInput.clearFocus()
                    DisplayUtil.hideKeyboard(this@CommentsActivity)

                } else if (section!!.isCommunity) {
                    val groupMeta = section!!.meta
                    if(groupMeta.isMember) {
                        //Check if user has confirmed their email address
                        if (userService != null && !userService.confirmedEmail) {
                            ServiceAlerts.showConfirmEmailDialog(
                                    this@CommentsActivity,
                                    section!!.tocSection.remoteid, section!!.displayTitle,
                                    userService.email, "comment", "social_card")
                            commentsInput.clearFocus()
                            DisplayUtil.hideKeyboard(this@CommentsActivity)
                        }
                    } else {
                        //Not a member, lets show the join prompt first
                        GroupJoinDialogs.showJoinPrompt(this@CommentsActivity, section!!, "social_card")
                        commentsInput.clearFocus()
                        DisplayUtil.hideKeyboard(this@CommentsActivity)
                    }
                }
            }
        }
        val interpolator = AccelerateInterpolator()
        // Each text change is reduced to an is-empty flag and repeats are dropped, so the button
        // only animates when the input switches between empty and non-empty.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(commentsInput)
                .map { text -> TextUtils.isEmpty(text) }
                .distinctUntilChanged()
                .compose(ActivityTransformer.forActivity(this@CommentsActivity))
                .subscribe(CommentInputAnimator(this@CommentsActivity, interpolator)::call)

        // Requests focus, so the focus checks above run at once, and asks for the soft keyboard to
        // be shown.
        if(intent.getBooleanExtra("show_keyboard", false)) {
            commentsInput.requestFocus()
            @Suppress("DEPRECATION")
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
    }

    /**
     * Scales the send button down to nothing while the input is empty and back to full size once
     * it has text, using the given accelerating interpolator.
     */
    class CommentInputAnimator(private val activity: CommentsActivity, private val interpolator: AccelerateInterpolator) {
        fun call(isEmpty: Boolean) {
            activity.inputFab.animate().scaleX(if (isEmpty) 0f else 1f).scaleY(if (isEmpty) 0f else 1f).setInterpolator(interpolator).start()
        }
    }

    private fun prefillMentions() {
        DisplayUtil.hideKeyboard(this)
        commentsInput.reset()
        val editable = commentsInput.text
        editable?.clear()
        if (configService.defaultShareTextEnabled) {
            val targetItem = primaryItem
            val addedNames = mutableSetOf<String>()
            val twitterAccount = FlipboardManager.instance.user.getAccount("twitter")
            if (twitterAccount != null) {
                addedNames.add(twitterAccount.userService.screenname)
            }
            val sb = StringBuilder()
            if (targetItem!!.authorUsername != null) {
                val username = targetItem.authorUsername
                if (addedNames.add(username)) {
                    sb.append(Format.format("@%s ", username))
                }
            }
            targetItem!!.sectionLinks?.forEach {
                if (it.username != null) {
                    val username = it.username
                    if (addedNames.add(username)) {
                        sb.append(Format.format("@%s ", username))
                    }
                }
            }
            val initialText = sb.toString()
            commentsInput.setText(initialText)
            commentsInput.setSelection(initialText.length)
        }
    }

    @SuppressLint("CheckResult")
    fun sendComment() {
        // With no account for the current service the comment is not posted in this call;
        // "flipboard" with pending account details retries sendComment after a successful login,
        // while other cases only show a login prompt and switch to the returned service on
        // success, leaving the user to press send again.
        val fbAccount = flipboardManager.user.getAccount(configService.id)
        if(fbAccount == null) {
            if("flipboard" == configService.id && AccountHelper.hasPendingAccountDetails()) {
                AccountLoginActivity.launch(this@CommentsActivity, "social_card_view", LoginCallback(null), { loggedIn ->
                    if(loggedIn as Boolean) {
                        sendComment()
                    }
                    Unit
                })
            } else {
                SocialActions.showLoginPrompt(this, configService, object : SocialActions.ConfirmDialogListener {
                    override fun onLoginResult(success: Boolean, service: ConfigService) {
                        if (success) {
                            configService = service
                        }
                    }
                })
            }
            return
        }
        val mentions = commentsInput.mentions
        val text = commentsInput.strippedText
        // Posts to the handler's target item when it has one, otherwise to the primary item.
        var targetItem = commentaryHandler!!.targetItem
        if(targetItem == null) {
            targetItem = primaryItem
        }
        val replyComment = commentaryHandler!!.replyComment

        var replyToCommentId: String? = null
        // In reply-to-comment state the request carries the reply comment's parent id when it has
        // one, else the comment's own id; in any other state it carries null.
        if (commentaryHandler!!.replyState === ReplyState.REPLY_TO_COMMENT && replyComment != null) {
            replyToCommentId = replyComment.parentCommentId
            if (replyToCommentId == null) {
                replyToCommentId = replyComment.id
            }
        }
        // The request runs on the io scheduler, and its result is delivered on the main thread
        // because the handlers below touch views and dialogs.
        FlipboardManager.instance.flapClient.client.comment(targetItem!!.socialId, text.toString(), mentions, replyToCommentId).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(object : ErrorSubscriber<FlapObjectResult<Map<String, Any>>>() {

            override fun onNext(result: FlapObjectResult<Map<String, Any>>) {
                if (result.success) {
                    UsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment,
                            section, primaryItem, primaryItem!!.service)
                            .set(UsageEvent.CommonEventData.tap_count, mentions.size).submit(true)
                    val metricValues = item!!.adMetricValues
                    if(metricValues != null) {
                        FLAdManager.logAdMetric(metricValues.comment, item!!.flintAd, true, false)
                    }
                    // On success the comment is counted with the number of mentions, an ad comment
                    // metric is logged when the item has ad metric values, and the thread is shown
                    // again.
                    commentsView.show(true, intent.getStringExtra("from_user"))
                } else {
                    // A failed result whose map has action "relogin" opens ServiceLoginActivity
                    // for this service so the user can sign in again.
                    if (result.result != null && "relogin" == (result.result as Map<*, *>)["action"]) {
                        val intent = Intent(this@CommentsActivity, ServiceLoginActivity::class.java)
                        intent.putExtra("service", configService.service)
                        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
                        startActivity(intent)
                    }
                }
            }

            override fun onError(e: Throwable?) {
                val message: String
                val title: String
                // Both cases use the same title; only the message changes with whether the network
                // is reachable.
                if (FlipboardManager.instance.networkManager.isReachable) {
                    message = getString(R.string.reply_to_error_generic)
                    title = getString(R.string.social_action_reply_to_error_title)
                } else {
                    message = getString(R.string.reply_to_error_offline)
                    title = getString(R.string.social_action_reply_to_error_title)
                }
                ErrorDialogs.showErrorDialog(this@CommentsActivity, title, message, false)
            }
        })
        // Runs as soon as the request is started, not when it returns, so the input is reset and
        // prefilled whether or not the post later succeeds.
        prefillMentions()
        // The next comment is a comment of its own again, not another reply.
        commentaryHandler!!.startComment(commentaryHandler!!.targetItem)
    }

    override fun finish() {
        super.finish()
        // Any text left in the input is saved with the item and the current target item for
        // onCreate to restore; an empty input clears the cache.
        if (!commentsInput.text.toString().isEmpty()) {
            CommentsView.commentCache = CommentsView.SocialCardEntry(item!!, commentsInput.strippedText, commentaryHandler!!.targetItem)
        } else {
            CommentsView.commentCache = null
        }

        // On phones the exit transition is turned off, leaving the sheet's own hide motion as the
        // visible exit.
        if (FlipboardManager.instance.isPhone) {
            overridePendingTransition(0, 0)
        }
    }

    companion object {
        /**
         * Puts in the extras onCreate reads; from_user and show_preview are not set, so an intent
         * built here keeps the default hint and hides the preview.
         */
        @JvmStatic
        fun createIntent(context: Context, section: Section, item: FeedItem, navFrom: String?, showKeyboard: Boolean): Intent {
            FeedItemActions.ensureValid(item)
            val intent = Intent(context, CommentsActivity::class.java)
            intent.putExtra("sid", section.tocSection.remoteid)
            intent.putExtra("item_id_string", item.idString)
            intent.putExtra("flipboard_nav_from", navFrom)
            intent.putExtra("show_keyboard", showKeyboard)
            return intent
        }
    }
}
