/*
 * Builds a full-screen invite cover from an inflated layout, with a background image filling the
 * screen, the cover content above it and an EduSheetView action bar placed directly beneath the
 * content. Measurement and layout are done by hand and use the screen height instead of the
 * parent's height spec. The companion's acceptInvite shows a loading state on the action bar's
 * primary button while the activity accepts the invite. The two click listeners route accept and
 * decline taps to a callback supplied by the caller.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.app.AppResources as R
import flipboard.gui.section.acceptInvite
import flipboard.gui.section.showLoginForInvite
import flipboard.model.Invite
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.util.AccountHelper
import flipboard.util.activity

class GroupInviteCoverView(context: Context) : MarginViewGroup(context) {
    private val coverView: View by findView(this, R.id.private_magazine_accept_cover_layout)
    val backgroundImageView: FLMediaView by findView(this, R.id.private_magazine_accept_cover_image)
    val titleTextView: TextView by findView(this, R.id.private_magazine_accept_cover_title)
    val avatarImageView: FLMediaView by findView(this, R.id.private_magazine_accept_cover_avatar)
    val authorTextView: TextView by findView(this, R.id.private_magazine_accept_cover_author)
    val borderThicknessPx: Int by getDimension(this, R.dimen.facepile_border_thickness)
    val actionBar = EduSheetView(this@GroupInviteCoverView.activity)

    init {
        LayoutInflater.from(context).inflate(R.layout.private_group_magazine_accept_invite_cover, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = DisplayUtil.getScreenHeight()
        setMeasuredDimension(widthSize, heightSize)

        val imageHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
        measureChildView(backgroundImageView, widthMeasureSpec, imageHeightSpec)
        // The action bar must be measured before the cover layout, because its height with margins
        // is passed to the cover as height already used. The cover therefore gets the screen
        // height minus the action bar.
        val actionBarHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST)
        measureChildView(actionBar, widthMeasureSpec, actionBarHeightSpec)
        val coverLayoutHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
        measureChildWithMargins(coverView, widthMeasureSpec, 0, coverLayoutHeightSpec, actionBar.heightWithMargins)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        backgroundImageView.layoutVerticalTop(0, 0, r - l, Gravity.CENTER)
        // The cover's top is 0, and the value returned by its layoutVerticalTop becomes the top
        // edge for the action bar.
        val bottomEdge = coverView.layoutVerticalTop(0, 0, r - l, Gravity.CENTER_HORIZONTAL) + 0
        actionBar.layoutVerticalTop(bottomEdge, 0, r - l, Gravity.CENTER_HORIZONTAL)
    }

    companion object {
        fun acceptInvite(coverView: GroupInviteCoverView, section: Section, invite: Invite, onResult: (Boolean) -> Unit) {
            // Loading is cleared only inside the result callback, so it stays visible until
            // acceptInvite reports back.
            coverView.actionBar.actionButtonPrimary.showLoading(coverView.resources.getString(R.string.accepting_contributor_invite))
            coverView.activity.acceptInvite(section, invite) {
                coverView.actionBar.actionButtonPrimary.hideLoading()
                onResult(it)
            }
        }
    }

    class AcceptInviteClickListener(private val coverView: GroupInviteCoverView, private val section: Section, private val invite: Invite, private val onResult: (Boolean) -> Unit) : View.OnClickListener {
        override fun onClick(view: View) {
            // With pending account details, the login flow runs first and the invite is accepted
            // in its completion callback; otherwise the invite is accepted at once.
            if (AccountHelper.hasPendingAccountDetails()) {
                coverView.activity.showLoginForInvite(section, invite) {
                    acceptInvite(coverView, section, invite, onResult)
                }
            } else {
                acceptInvite(coverView, section, invite, onResult)
            }
        }
    }


    class DeclineInviteClickListener(private val onResult: (Boolean) -> Unit) : View.OnClickListener {
        /**
         * Declining only reports false to the callback; no request is made here.
         */
        override fun onClick(v: View?) {
            onResult(false)
        }
    }
}
