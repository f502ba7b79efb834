/*
 * Draws one follow-discovery row: avatar on the left, follow button on the right, and title over
 * subtitle in the space between. Each of the two setItem overloads turns its source into a
 * Section, reusing the user's existing section with the same id when there is one, and hands
 * everything to bindData. bindData sets the text, loads the avatar and wires up the follow button
 * and row click. A click on the follow button reports the view to onFollow. onMeasure sizes the
 * avatar and button first so the text gets the width that is left, and onLayout places the parts
 * in that order.
 */
package flipboard.gui.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.gui.findView
import flipboard.gui.getDimension
import flipboard.gui.section.SectionCoverHelper
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.ViewUtils

class FollowDiscoveryItemView(context: Context) : MarginViewGroup(context) {

    var onFollow: ((FollowDiscoveryItemView) -> Unit)? = null

    private val titleView: TextView by findView(R.id.follow_discovery_list_item_title)
    private val subtitleView: TextView by findView(R.id.follow_discovery_list_item_subtitle)
    private val avatarView: FLMediaView by findView(R.id.follow_discovery_list_item_avatar)
    private val followButton: FollowButton by findView(R.id.follow_discovery_list_item_follow_button)

    private val avatarSize: Int by getDimension(R.dimen.search_row_magazine_icon_width)
    private val borderThicknessPx: Int by getDimension(R.dimen.facepile_border_thickness)

    init {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    fun setItem(configSection: ConfigSection) {
        // A null remoteid gives a null section, which hides the follow button. This overload
        // passes a follower count of 0, so no count is added to the subtitle.
        val section = configSection.remoteid?.toString()?.let {
            FlipboardManager.instance.user.findSectionById(it)
                    ?: Section(configSection)
        }
        bindData(configSection.title, configSection.description, configSection.imageURL, section, 0)
    }

    fun setItem(recommendationItem: Section.ContentGuideEntry) {
        val section = recommendationItem.remoteId?.let {
            FlipboardManager.instance.user.findSectionById(it)
                    ?: Section(it, null, recommendationItem.title, null, null, false)
        }
        bindData(recommendationItem.title, recommendationItem.description, recommendationItem.image?.smallestAvailableUrl, section, recommendationItem.followers)
    }

    private fun bindData(title: String?, subtitle: String?, imageUrl: String?, section: Section?, followerCount: Int) {
        titleView.text = title
        // Prefix the subtitle with the follower count when there are followers
        val subtitleWithFollowers = if (followerCount > 0) {
            val followerString = if (followerCount == 1) {
                context.getString(R.string.follower_list_header_singular)
            } else {
                Format.format(context.getString(R.string.follower_list_header_plural_format), followerCount)
            }
            if (subtitle.isNullOrBlank()) followerString else followerString + context.getString(R.string.dot_separator) + subtitle
        } else subtitle
        ViewUtils.setTextOrHide(subtitleView, subtitleWithFollowers)
        SectionCoverHelper.loadAvatar(context, title, imageUrl, avatarView, avatarSize, borderThicknessPx)
        // With no section, the follow button is hidden and the row click is cleared.
        if (section != null) {
            followButton.visibility = View.VISIBLE
            followButton.from = "follow_discovery"
            followButton.setSection(section)
            // This replaces the button's click listener with one that passes this row to onFollow.
            followButton.setOnClickListener { onFollow?.invoke(this) }
            setOnClickListener { SectionNavigator.fromSection(section).launch(context, "follow_discovery") }
        } else {
            followButton.visibility = View.GONE
            setOnClickListener(null)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(avatarView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(followButton, widthMeasureSpec, heightMeasureSpec)
        // If the avatar takes 56 px with margins and the button 80 px, then 136 px is marked as
        // used and the text is measured in the remaining width.
        val usedWidth = avatarView.widthWithMargins + followButton.widthWithMargins
        measureChildWithMargins(titleView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
        // The height is the padding plus the tallest of the avatar, the stacked title and
        // subtitle, and the button.
        val height = paddingTop + paddingBottom + Math.max(avatarView.heightWithMargins,
                Math.max(titleView.heightWithMargins + subtitleView.heightWithMargins, followButton.heightWithMargins))
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val layoutRight = (r - l) - paddingRight
        val paddingTop = paddingTop
        val layoutBottom = (b - t) - paddingBottom
        // The offset that comes back, added to paddingLeft, is the left edge of the text column.
        val contentRight = paddingLeft + avatarView.layoutHorizontalStart(paddingLeft, paddingTop, layoutBottom, Gravity.TOP)
        // textBottom, taken from the title's height, becomes the top of the subtitle.
        val textBottom = paddingTop + titleView.layoutVerticalTop(paddingTop, contentRight, layoutRight, Gravity.LEFT)
        subtitleView.layoutVerticalTop(textBottom, contentRight, layoutRight, Gravity.LEFT)
        // The button is pinned to the right edge, and the text was measured so that it ends before
        // the button.
        followButton.layoutHorizontalEnd(layoutRight, paddingTop, layoutBottom, Gravity.TOP)
    }
}
