/*
 * Builds a profile header that collapses with its AppBarLayout parent. The avatar, name,
 * username-and-followers row and bio are stacked top-down. The card is laid out behind them, and
 * an avatar placeholder sits in the minimum-height strip. onMeasure sets the collapse range and
 * the avatar's target scale, and onLayout sets the avatar's offset to the placeholder. The offset
 * listener, registered only while attached to an AppBarLayout, blends these values by scroll
 * position, so it relies on the last measure and layout. updateProfile and setFollowersCount fill
 * the views from the current user.
 */
package flipboard.gui.board

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.resources.AppResources
import flipboard.gui.MarginViewGroup
import flipboard.gui.findView
import flipboard.gui.getDimension
import flipboard.gui.section.SectionCoverHelper
import flipboard.service.FlipboardManager
import flipboard.toolbox.setTextOrGone
import flipboard.util.ImageManager

/**
 * Profile header inside an [AppBarLayout]. While the bar collapses the card stays in place and
 * the avatar shrinks to the toolbar icon size, moving onto the placeholder.
 */
class ProfileHeaderView : MarginViewGroup {
    constructor(context: Context) : super(context) {
        // Inflating into this view makes the layout's views its children, which the findView
        // delegates below look up by id. Each click lambda reads its callback when clicked, so
        // callbacks can be assigned after construction or left null.
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.profile_header, this)
        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.profile_header, this)
        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.profile_header, this)
        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }

    private val avatarImageViewPlaceholder by findView<View>(AppResources.IdRes.profile_header_avatar_placeholder)
    val avatarImageView by findView<ImageView>(AppResources.IdRes.profile_header_avatar)
    private val cardView by findView<View>(AppResources.IdRes.profile_header_card)
    val nameTextView by findView<TextView>(AppResources.IdRes.profile_header_name)
    private val usernameAndFollowersCountLayout by findView<View>(AppResources.IdRes.profile_header_username_and_followers_count)
    val usernameTextView by findView<TextView>(AppResources.IdRes.profile_header_username)
    private val followersCountSeparatorView by findView<View>(AppResources.IdRes.profile_header_followers_count_separator)
    private val followersCountTextView by findView<TextView>(AppResources.IdRes.profile_header_followers_count)
    val bioTextView by findView<TextView>(AppResources.IdRes.profile_header_bio)

    /**
     * Resource dimensions in pixels; profileButtonsIconSize is the avatar's target width once
     * fully collapsed.
     */
    val profileAvatarSize: Int by getDimension(AppResources.Dimen.profile_avatar_size)
    private val profileButtonsIconSize: Int by getDimension(AppResources.Dimen.home_carousel_header_profile_icon_size)
    val verifiedIconPadding: Int by getDimension(AppResources.Dimen.item_space_very_small)

    /**
     * Set in onMeasure as minimumHeight minus measuredHeight, so it is zero or negative, for
     * example 56 - 300 = -244.
     */
    private var collapseRange: Float = 0f
    private val offsetListener = OffsetListener()
    /**
     * Ratio applied to the avatar at full collapse; it stays 1 until a measure sees a non-zero
     * avatar width.
     */
    private var avatarScale: Float = 1f
    private var avatarTranslationX: Int = 0
    private var avatarTranslationY: Int = 0

    var onProfileClickListener: (() -> Unit)? = null

    var onFollowersClickListener: (() -> Unit)? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChild(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChild(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChild(cardView, widthMeasureSpec, heightMeasureSpec)
        measureChild(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChild(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChild(bioTextView, widthMeasureSpec, heightMeasureSpec)
        // Only the stacked rows and padding count toward the height; the card and placeholder
        // overlap them and add nothing.
        val headerHeight = paddingTop + avatarImageView.heightWithMargins + nameTextView.heightWithMargins + usernameAndFollowersCountLayout.heightWithMargins + bioTextView.heightWithMargins + paddingBottom
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // resolveSize lets an EXACTLY parent spec win and caps the content height under AT_MOST.
        val height = ViewGroup.resolveSize(headerHeight, heightMeasureSpec)
        setMeasuredDimension(width, height)
        collapseRange = (minimumHeight - measuredHeight).toFloat()
        // Skipping zero widths avoids a division by zero. With a 24 px icon and a 96 px avatar the
        // scale becomes 0.25.
        if (avatarImageView.measuredWidth > 0) {
            avatarScale = profileButtonsIconSize / avatarImageView.measuredWidth.toFloat()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        var y = paddingTop
        val contentRight = right - left - paddingRight

        // The card starts at the top too; the rows below are stacked from there
        layoutVerticalTop(cardView, y, paddingLeft, contentRight, Gravity.CENTER_HORIZONTAL)

        // The amount returned for each row advances y, so the next row starts directly below it.
        y += layoutVerticalTop(avatarImageView, y, paddingLeft, contentRight, Gravity.START)
        y += layoutVerticalTop(nameTextView, y, paddingLeft, contentRight, Gravity.START)
        y += layoutVerticalTop(usernameAndFollowersCountLayout, y, paddingLeft, contentRight, Gravity.START)
        y += layoutVerticalTop(bioTextView, y, paddingLeft, contentRight, Gravity.START)

        // Place the placeholder in the collapsed area and compute the move of the avatar onto its center
        val placeholderLeft = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) contentRight else paddingLeft
        // The placeholder is centered vertically in the strip from 0 to minimumHeight at the start
        // edge. Under RTL it is anchored from the right content edge.
        layoutHorizontal(avatarImageViewPlaceholder, placeholderLeft, 0, minimumHeight, Gravity.CENTER_VERTICAL, layoutDirection == View.LAYOUT_DIRECTION_RTL)
        // This is the distance between the two views' centers, since scaling uses the default
        // center pivot. In LTR, a placeholder at left 16 and width 40 against an avatar at left 16
        // and width 96 gives 0 + (40 - 96) / 2 = -28.
        avatarTranslationX = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            avatarImageViewPlaceholder.right - avatarImageView.right - (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        } else {
            avatarImageViewPlaceholder.left - avatarImageView.left + (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        }
        // Same center-to-center distance on the vertical axis.
        avatarTranslationY = avatarImageViewPlaceholder.top - avatarImageView.top + (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only a direct AppBarLayout parent is listened to; onDetachedFromWindow removes the same
        // listener instance before calling super.
        if (parent is AppBarLayout) {
            (parent as AppBarLayout).addOnOffsetChangedListener(offsetListener)
        }
    }

    override fun onDetachedFromWindow() {
        if (parent is AppBarLayout) {
            (parent as AppBarLayout).removeOnOffsetChangedListener(offsetListener)
        }
        super.onDetachedFromWindow()
    }

    private inner class OffsetListener : AppBarLayout.OnOffsetChangedListener {
        /**
         * verticalOffset runs from 0 down to negative values as the bar collapses. Negating it in
         * the card's translation cancels the scroll, so the card stays put.
         */
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            // Keep the card in place while the header scrolls
            cardView.translationY = -verticalOffset.toFloat()
            // Scale avatar to row icon size and move it onto the placeholder
            var collapseOffset: Float = verticalOffset / collapseRange // 0.0 (fully expanded) to 1.0 (fully collapsed)
            // Quick anim offset into 0.0 - 0.4
            collapseOffset = Math.min(collapseOffset / 0.4f, 1.0f)
            // The scale is interpolated linearly from 1 toward avatarScale. With offset -61 and
            // range -244, the ratio is 0.25, sped up to 0.625. That gives a scale of 1 + 0.625 *
            // (0.25 - 1) = 0.53125. The avatar finishes moving at 40% of the range.
            val actualAvatarScale = 1f + collapseOffset * (avatarScale - 1f)
            avatarImageView.scaleX = actualAvatarScale
            avatarImageView.scaleY = actualAvatarScale
            // The translations scale with the same eased ratio, so the avatar reaches the
            // placeholder at the same moment it reaches icon size.
            avatarImageView.translationX = collapseOffset * avatarTranslationX
            // Subtracting verticalOffset cancels the header's scroll, as for the card, so the move
            // toward the placeholder is measured from the unscrolled position.
            avatarImageView.translationY = collapseOffset * avatarTranslationY - verticalOffset
        }
    }

    /**
     * Fills the header from the user's Flipboard account, or shows a generic name when there is none.
     */
    fun updateProfile(context: Context) {
        // Only the token for the "flipboard" service is consulted. Without it there is no image,
        // screen name or bio, and the name falls back to a string resource.
        val userToken = FlipboardManager.instance.user.getTokenMagazineToken("flipboard")
        val userImage: String?
        val userName: String?
        val userScreenName: String?
        val userDescription: String?
        if (userToken != null) {
            userImage = userToken.profileImageUrl
            userName = userToken.name
            userScreenName = "@" + userToken.screenName
            userDescription = userToken.userService?.description
        } else {
            userImage = null
            userName = context.getString(AppResources.StringRes.your_profile)
            userScreenName = null
            userDescription = null
        }
        // The avatar drawable is built from the token's name, or from null when there is no token.
        // It serves as the loading placeholder when an image URL exists and as the final image
        // otherwise.
        val profileAvatar = SectionCoverHelper.getAvatarDrawable(context, userToken?.name, profileAvatarSize)
        if (userImage != null) {
            ImageManager.with(context).placeholder((profileAvatar)).withUrl(userImage).into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(profileAvatar)
        }
        // Null values are passed straight through, leaving the visibility of each row to
        // setTextOrGone.
        nameTextView.setTextOrGone(userName)
        usernameTextView.setTextOrGone(userScreenName)
        bioTextView.setTextOrGone(userDescription)
    }

    /**
     * Update followers count data.
     */
    fun setFollowersCount(followersCount: String?) {
        // When the user's followers are hidden, both views are hidden whatever count is passed.
        if (FlipboardManager.instance.user.shouldHideFollowers()) {
            // The user's followers are hidden
            followersCountSeparatorView.visibility = View.GONE
            followersCountTextView.visibility = View.GONE
        } else {
            // The separator is hidden for a null or blank count and shown otherwise; the count
            // view's own visibility is left to setTextOrGone.
            followersCountSeparatorView.visibility = if (followersCount == null || followersCount.isBlank()) View.GONE else View.VISIBLE
            followersCountTextView.setTextOrGone(followersCount)
        }
    }
}
