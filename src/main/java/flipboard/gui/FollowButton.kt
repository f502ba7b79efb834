/*
 * Shows and changes whether the user follows one Section, using a ViewFlipper that switches
 * between a follow text button and a following image. Each constructor inflates the layout and
 * hooks both views to their click listener classes. setSection must come first, since setFollowing
 * returns at once while no section is held. setFollowing then runs account and login checks before
 * subscribing, or asks for confirmation before unfollowing. It never flips the button itself: the
 * shown state comes from setSection, followButtonInit and, while attached to a window, the user's
 * message bus events for the held section.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.app.DialogFragment
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionBriefingAction
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.AlertDialogListener
import flipboard.model.Ad
import flipboard.res.AppResources
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.Format
import flipboard.toolbox.ViewUtils
import flipboard.util.AccountHelper
import flipboard.util.ContextUtil
import flipboard.util.IntentLauncher

class FollowButton : FrameLayout {

    /**
     * Found in the layout each constructor inflates, so these are read only after that inflate
     * call.
     */
    private val followButton: TextView by bindView(AppResources.IdRes.follow_button_internal)

    private val followingButton: FLChameleonImageView by bindView(AppResources.IdRes.following_button_internal)

    private val followingButtonFlipper: ViewFlipper by bindView(AppResources.IdRes.follow_button_flipper)

    /**
     * Null until setSection and again after followButtonInit; setFollowing does nothing while it
     * is null.
     */
    private var section: Section? = null

    /**
     * Receives what callers pass to setOnClickListener, which is overridden so the frame itself
     * gets no listener.
     */
    internal var clickListener: View.OnClickListener? = null

    /* A string identifying the place from which the follow occurred */
    var from: String = "follow_button"

    /* An ad item with Follow / Subscribe event information. */
    var ad: Ad? = null

    /**
     * When true, a follow with pending account details first sends the user to log in, and a user
     * without a Flipboard account sees a lock icon.
     */
    private var requireAccount: Boolean = false

    /**
     * All three constructors run the same steps: inflate into this frame, attach the two click
     * listeners, and give the flipper fade animations loaded from the application context.
     */
    constructor(context: Context) : super(context) {
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(AppResources.LayoutRes.follow_button, this, true)

        followButton.setOnClickListener(FollowButtonClickListener(this))

        followingButton.setOnClickListener(FollowingButtonClickListener(this))

        followingButtonFlipper.setInAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AppResources.AnimRes.fade_in))
        followingButtonFlipper.setOutAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AppResources.AnimRes.fade_out))
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(AppResources.LayoutRes.follow_button, this, true)

        followButton.setOnClickListener(FollowButtonClickListener(this))

        followingButton.setOnClickListener(FollowingButtonClickListener(this))

        followingButtonFlipper.setInAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AppResources.AnimRes.fade_in))
        followingButtonFlipper.setOutAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AppResources.AnimRes.fade_out))
    }

    constructor(context: Context, attributeSet: AttributeSet, i: Int) : super(context, attributeSet, i) {
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(AppResources.LayoutRes.follow_button, this, true)

        followButton.setOnClickListener(FollowButtonClickListener(this))

        followingButton.setOnClickListener(FollowingButtonClickListener(this))

        followingButtonFlipper.setInAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AppResources.AnimRes.fade_in))
        followingButtonFlipper.setOutAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AppResources.AnimRes.fade_out))
    }

    /**
     * Picks one of two fixed colour schemes for both views. Nothing is stored, so a reused button
     * keeps whichever scheme was set last.
     */
    fun setInverted(isInverted: Boolean) {
        if (isInverted) {
            followButton.setBackgroundResource(AppResources.Drawable2.paperbutton_round)
            followButton.setTextColor(ViewUtils.getColor(getContext(), AppResources.ColorRes.text_black))

            followingButton.setBackgroundResource(AppResources.Drawable2.paperbutton_following)
            followingButton.setDefaultColorResource(AppResources.ColorRes.separator_inverted)
        } else {
            followButton.setBackgroundResource(AppResources.Drawable2.follow_button)
            followButton.setTextColor(ViewUtils.getColor(getContext(), AppResources.ColorRes.text_white))

            followingButton.setBackgroundResource(AppResources.Drawable2.paperbutton_following_dark)
            followingButton.setDefaultColorResource(AppResources.ColorRes.grey_text_attribution)
        }
    }

    /**
     * The checks run in order, and each one that fires ends the call: pending-account login,
     * profile login, the unfollow limit, then the change itself.
     */
    internal fun setFollowing(following: Boolean) {
        section ?: return

        // Only for a follow with requireAccount set and pending account details. The login screen
        // opens, and a true result calls setFollowing again with the same value.
        if (following && AccountHelper.hasPendingAccountDetails() && requireAccount) {
            val briefingAction = SectionBriefingAction(section!!.getDisplayTitle())
            AccountLoginActivity.launchForBriefingResult(ContextUtil.getActivity(this), from, briefingAction) { o ->
                if (o as Boolean) {
                    setFollowing(following)
                }
            }
            return
        }
        // Enforce login requirement on profiles.
        if (section!!.isProfile && FlipboardManager.instance.getUser().hasNoFlipboardAccount()) {
            val alert = AlertDialogFragment()
            alert.setTitle(AppResources.StringRes.login_alert_title)
            alert.setMessage(AppResources.StringRes.login_alert_follow_item_msg_format)
            alert.setPositiveButton(AppResources.StringRes.ok_button)
            alert.setNegativeButton(AppResources.StringRes.cancel_button)
            alert.setListener(object : AlertDialogListener() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    IntentLauncher.openProfile(ContextUtil.getActivity(this@FollowButton), from)
                }
            })
            alert.show(ContextUtil.getActivity(this).supportFragmentManager, "login")
            return
        }
        // An unfollow of a section with new items is refused while the user has two or fewer
        // sections; a follow always goes ahead.
        if (!following && section!!.hasNewItems && FlipboardManager.instance.getUser().sections.size <= 2) {
            // For example, a user with two sections who unfollows one that has new items sees this
            // failure message and keeps the section.
            ContextUtil.getActivity(this).getMessageView().showFailure(getContext().getString(AppResources.StringRes.unfollow_fail_error_title))
            return
        }

        if (following) {
            // The follow goes straight to User.subs with the origin tag, the section's follow ad
            // metric when present, and any ad.
            FlipboardManager.instance.getUser().subs(section!!, from, section!!.adMetrics?.follow, ad)
        } else {
            // An unfollow needs confirmation, and UnfollowListener handles the answer.
            val alert = AlertDialogFragment()
            alert.setTitle(AppResources.StringRes.remove_subscription_alert_title)
            alert.setMessage(Format.format(resources.getString(AppResources.StringRes.remove_subscription_alert_message), section!!.getDisplayTitle()))
            alert.setPositiveButton(AppResources.StringRes.unfollow_button)
            alert.setNegativeButton(AppResources.StringRes.cancel_button)
            alert.setListener(UnfollowListener(section!!))
            alert.show(context as FlipboardActivity, "unfollow_confirmation")
            // The section is marked pending as soon as the dialog is shown, before the user
            // answers.
            FlipboardManager.instance.getUser().addPendingSection(section!!)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resynced on attach, because bus events are only observed while attached and the state
        // may have changed meanwhile.
        if (section != null) {
            followingButtonFlipper.setFollowingState(section!!.isFollowedOrAuthor)
        }
        if (!isInEditMode) {
            // Listens for section added, section removed, following changed and sync failed
            // events. The stream is passed through ContextUtil.bindTo with this view, then
            // ViewUtils.bindToMain, before subscribing.
            ViewUtils.bindToMain(ContextUtil.bindTo(FlipboardManager.instance.getUser().messageBus.observe(User.Message.SECTION_ADDED, User.Message.SECTION_REMOVED, User.Message.FOLLOWING_CHANGED, User.Message.SYNC_FAILED), this))
                    .doOnNext { event: User.UserEvent ->
                        val changedSection = event.section
                        if (changedSection != null) {
                            val remoteId = changedSection.tocSection.getRemoteid()
                            // Events for other sections are ignored by comparing the changed
                            // section's remote id with the held section.
                            if (section != null && section!!.matchesRemoteId(remoteId)) {
                                // A failed sync for this section shows a failure toast and leaves
                                // the flipper as it was.
                                if (event.message == User.Message.SYNC_FAILED) {
                                    ProgressToast.showFailureToast(context as FlipboardActivity, resources.getString(AppResources.StringRes.generic_social_error_message_generic))
                                    return@doOnNext
                                }
                                followingButtonFlipper.setFollowingState(changedSection.isFollowedOrAuthor)
                            }
                        }
                    }
                    .subscribe()
        }
    }

    /**
     * Clears what an earlier binding set (section and ad), showing the follow state, before the
     * button is bound to another section.
     */
    fun followButtonInit() {
        section = null
        ad = null
        followingButtonFlipper.setFollowingState(false)
    }

    fun setSection(section: Section) {
        this.section = section
        // Shows the state at once, counting a section the user authored as followed.
        followingButtonFlipper.setFollowingState(section.isFollowedOrAuthor)

    }

    fun setRequireAccount(requireAccount: Boolean) {
        this.requireAccount = requireAccount
        // Width depends only on whether the user lacks a Flipboard account, not on requireAccount;
        // in that case the follow button gets the fixed lock size.
        var width = ViewGroup.LayoutParams.WRAP_CONTENT

        if (FlipboardManager.instance.getUser().hasNoFlipboardAccount()) {
            width = resources.getDimensionPixelOffset(AppResources.Dimen.search_lock_follow_button_size)
        }
        followButton.layoutParams.width = width


        // The lock icon needs both no account and requireAccount; otherwise any icon is removed.
        if (FlipboardManager.instance.getUser().hasNoFlipboardAccount() && requireAccount) {
            val drawable = ViewUtils.getDrawable(ContextUtil.getActivity(this), AppResources.Drawable2.ic_lock_small)
            drawable.setColorFilter(ColorUtil.getColor(context, AppResources.ColorRes.white))
            // setCompoundDrawables draws with the bounds set here, scaled to 65%: a 24px icon
            // becomes 15px (15.6 truncated).
            drawable.setBounds(0, 0, (drawable.intrinsicWidth * .65).toInt(), (drawable.intrinsicHeight * .65).toInt())
            followButton.setCompoundDrawables(drawable, null, null, null)
        } else {
            followButton.setCompoundDrawables(null, null, null, null)
        }
    }

    override fun setOnClickListener(onClickListener: View.OnClickListener?) {
        // super is not called, so the listener is only stored and a click on the frame itself does
        // nothing.
        this.clickListener = onClickListener
    }

    fun centerFollowingButton() {
        // Centres the following image inside its FrameLayout parent.
        val layoutParams = followingButton.layoutParams as FrameLayout.LayoutParams
        layoutParams.gravity = Gravity.CENTER
        followingButton.layoutParams = layoutParams
    }

}

/**
 * Shows child 1 when following and child 0 otherwise; every flipper update in this class goes
 * through it.
 */
fun ViewFlipper.setFollowingState(following: Boolean) {
    displayedChild = if (following) 1 else 0
}
