/*
 * Lays out a section's header area as a view group with up to three measured children: an optional
 * toolbar pinned to the top, the current header view, and a bottom divider found after inflation.
 * Each set*Header method builds one kind of header (community, topic, profile or franchise) from a
 * Section, adds it as a child and records it as currentHeader. The community, topic and profile
 * headers also show the divider. The community and profile headers set headerAttached, which makes
 * onMeasure overlap the toolbar with the header instead of stacking them. onLayout pins the
 * toolbar to the top and places the divider and the header upward from the bottom edge.
 */
package flipboard.gui.section

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.MetricBar
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.BoardItemActions
import flipboard.gui.board.ProfileHeaderView
import flipboard.gui.community.CommunityHeaderBinder
import flipboard.gui.community.GroupHeaderView
import flipboard.gui.community.MetricClickListener
import flipboard.gui.community.SidebarGroupFilter
import flipboard.gui.section.header.TopicHeaderView
import flipboard.gui.userlist.FollowersListView
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.toolbox.ViewUtils
import flipboard.util.ImageManager
import flipboard.util.IntentLauncher

/**
 * A customizable view that allows for defining arbitrary section header.
 */
open class SectionHeaderView : MarginViewGroup {
    /** The toolbar shown at the top of the header. */
    open var toolbar: FLToolbar? = null
        set(toolbar) {
            // Removes the previous toolbar child before adding the new one, so at most one toolbar
            // is a child at a time.
            if (field != null) {
                removeView(field)
            }
            field = toolbar
            addView(toolbar)
        }

    /**
     * Set only by the community and profile headers; when true, the toolbar is drawn over the
     * header rather than above it.
     */
    private var headerAttached: Boolean = false
    /** The border line between this view and whatever is below it. */
    private var bottomLine: View? = null
    /** The view that is currently being displayed. */
    private var currentHeader: View? = null

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {}

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle) {}

    override fun onFinishInflate() {
        super.onFinishInflate()

        bottomLine = findViewById(R.id.bottom_line)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(toolbar, widthMeasureSpec, heightMeasureSpec)
        measureChildView(currentHeader, widthMeasureSpec, heightMeasureSpec)
        measureChildView(bottomLine, widthMeasureSpec, heightMeasureSpec)

        val height: Int
        // With a 56px toolbar, a 200px header and a 1px divider, the attached case measures
        // max(56, 201) = 201, and the stacked case measures 56 + 200 + 1 = 257.
        if (headerAttached) {
            height = Math.max(MarginViewGroup.getHeightWithMargins(toolbar as View?),
                    MarginViewGroup.getHeightWithMargins(currentHeader) + MarginViewGroup.getHeightWithMargins(bottomLine as View?))
        } else {
            height = MarginViewGroup.getHeightWithMargins(toolbar as View?) + MarginViewGroup.getHeightWithMargins(currentHeader) + MarginViewGroup.getHeightWithMargins(bottomLine as View?)
        }

        // The width is always the size from the spec, whatever its mode; only the height is
        // computed from the children.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val padLeft = paddingLeft
        // padRight is the inner right edge in this view's own coordinates, not a padding amount.
        val padRight = right - left - paddingRight
        layoutChildTop(toolbar, paddingTop, padLeft, padRight, 1)
        // Layout starts at the inner bottom edge, and the divider goes first. Subtracting what
        // layoutChildBottom returns puts the header directly above the divider, so in a 300px view
        // with no bottom padding and a 1px divider, the header's bottom sits at 299.
        var yPos = bottom - top - paddingBottom
        yPos -= layoutChildBottom(bottomLine, yPos, padLeft, padRight, 1)
        layoutChildBottom(currentHeader, yPos, padLeft, padRight, 1)
    }

    // region View Setters

    /**
     * Sets the current header for a community.
     * @param section The section corresponding to the community.
     */
    fun setCommunityHeader(section: Section) {
        val groupHeader = GroupHeaderView(context)

        ViewUtils.setText(groupHeader.titleTextView, section.displayTitle)
        ViewUtils.setText(groupHeader.subtitleTextView, section.meta.authorDescription)

        val groupImageUrl = section.tocSection.imageUrl
        // The background image is loaded only when the community's toc section has an image URL;
        // otherwise the view keeps its default.
        if (groupImageUrl != null) {
            ImageManager.with(groupHeader.context)
                    .withUrl(groupImageUrl)
                    .into(groupHeader.backgroundImageView)
        }
        // The sidebar groups are requested on an IO thread, filtered by SidebarGroupFilter, and
        // bound into the group header on the main thread.
        ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(section.sidebarGroups)
                .filter(SidebarGroupFilter()))
                .doOnNext(CommunityHeaderBinder(groupHeader))

                .subscribe()

        groupHeader.metricBar.onMetricClickListener = MetricClickListener(groupHeader, section)

        addView(groupHeader)

        bottomLine?.visibility = View.VISIBLE
        currentHeader = groupHeader
        headerAttached = true
    }

    /**
     * Sets the current header for a topic.
     * @param section The section corresponding to the topic.
     */
    fun setTopicHeader(section: Section) {
        // Inflating with a null parent leaves the header without layout params, so addView gives
        // it the ones from generateDefaultLayoutParams.
        val headerView = LayoutInflater.from(context).inflate(R.layout.section_header_topic, null) as TopicHeaderView

        headerView.setItem(section)
        addView(headerView)

        bottomLine?.visibility = View.VISIBLE
        // headerAttached is left unchanged here, so a topic header is stacked below the toolbar
        // unless an earlier header set the flag.
        currentHeader = headerView
    }

    /**
     * Sets the current header for a profile.
     * @param section The section corresponding to the profile.
     */
    fun setProfileHeader(section: Section) {
        // Inflated against this view without attaching, so the layout root keeps its own XML
        // layout params.
        val headerView = LayoutInflater.from(context).inflate(R.layout.section_header_profile, this, false)

        val profileHeaderView = headerView.findViewById(R.id.section_header_profile_header) as ProfileHeaderView

        val metricBar = headerView.findViewById(R.id.section_header_profile_metric_bar) as MetricBar
        // Only the "magazineCount" and "favorite" metric ids act; clicks on any other metric are
        // ignored.
        metricBar.onMetricClickListener = { id ->
            when(id) {
                "magazineCount" -> {
                    val magazinesListIntent = GenericFragmentActivity.createIntent(context, section.displayTitle, 10, "profile")

                    magazinesListIntent.putExtra("extra_section_id", section.tocSection.remoteid)
                    context.startActivity(magazinesListIntent)
                }
                "favorite" -> {
                    IntentLauncher.openCuratorLikes(context, section.tocSection.userid, "profile")
                }
            }
        }

        val groupsRequest = ViewUtils.observeOnMain(section.sidebarGroups)
        // The subscriber fills the profile header and the metric bar once the sidebar groups
        // arrive on the main thread.
        groupsRequest.subscribe(ProfileHeaderSubscriber(this, profileHeaderView, metricBar))
        profileHeaderView.onFollowersClickListener = {
            val followersSheet = BottomSheetDialog(context)
            followersSheet.setContentView(FollowersListView(context, section.tocSection.userid, section.authorName).contentView)
            followersSheet.show()
        }

        // Populate header with author information.
        val authorName = section.authorName
        val profileSectionLink = section.meta.profileSectionLink
        val avatarImage = profileSectionLink?.image
        val verifiedType = profileSectionLink?.verifiedType
        // Becomes null when the section has no profile link, and the username view is then given
        // null text.
        val user_combined_username = profileSectionLink?.let { "@" + it.username }
        val description = profileSectionLink?.description

        // The avatar drawable is built from the author's name and sized for the header. It serves
        // as the placeholder while a remote avatar loads, and as the avatar itself when the
        // profile link has no image.
        val avatarDrawable = SectionCoverHelper.getAvatarDrawable(
                profileHeaderView.context,
                authorName,
                profileHeaderView.profileAvatarSize)

        if (avatarImage != null) {
            ImageManager.with(profileHeaderView.context)
                    .placeholder(avatarDrawable)
                    .withImage(avatarImage)
                    .into(profileHeaderView.avatarImageView)
        } else {
            profileHeaderView.avatarImageView.setImageDrawable(avatarDrawable)
        }
        ViewUtils.setText(profileHeaderView.nameTextView, authorName)
        // Any non-null verified type adds the badge drawable at the end of the name.
        if (verifiedType != null) {
            profileHeaderView.nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vip_account, 0)
            profileHeaderView.nameTextView.compoundDrawablePadding = profileHeaderView.verifiedIconPadding
        }
        ViewUtils.setText(profileHeaderView.usernameTextView, user_combined_username)
        ViewUtils.setText(profileHeaderView.bioTextView, description)

        addView(headerView)

        headerAttached = true
        bottomLine?.visibility = View.VISIBLE
        currentHeader = headerView
    }

    /**
     * Sets the current header for a franchise.
     * @param section The section the franchise is shown in, if any.
     * @param franchise The franchise to show.
     */
    fun setFranchiseHeader(section: Section?, franchise: Franchise) {
        val context = context
        val headerView = LayoutInflater.from(context).inflate(R.layout.actionbar_franchise_components, this, false)

        with(headerView) {
            // NOTE: Explicitly label the following view variables to make the code easier to comprehend.
            val franchisePromotedTextView = findViewById(R.id.actionbar_franchise_promoted_text) as FLTextView
            val franchiseTitleTextView = findViewById(R.id.actionbar_franchise_title) as FLTextView
            val franchiseMoreTextView = findViewById(R.id.actionbar_franchise_more_text) as FLTextView
            val optOutImageView = findViewById(R.id.actionbar_franchise_opt_out) as FLChameleonImageView
            val headerImageView = findViewById(R.id.actionbar_franchise_header_image) as FLChameleonImageView

            val franchiseTitle = franchise.title
            val franchiseSectionId = franchise.remoteId
            val flipboardAd = franchise.item.reason
            val feedItem = franchise.item

            // Set the title of the header here.
            with(franchiseTitleTextView) {
                visibility = View.VISIBLE
                // The title is upper-cased with the device's default locale.
                text = franchiseTitle.toUpperCase()
            }

            // If this item contains opt-out information, ensure that the opt-out image is shown and
            // is clickable.
            feedItem.optOutSectionLink?.let { optOutSectionLink ->
                with (optOutImageView) {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        // When no section was passed in, the opt-out icon is still shown but its
                        // click does nothing. A click with a section casts the view's context to
                        // FlipboardActivity.
                        if (section != null) {
                            val activity  = context as FlipboardActivity
                            BoardItemActions.showOptOutOptions(activity, section, feedItem, optOutSectionLink, franchiseTitle)
                        }
                    }
                }
            }

            // If there is a header image in this item's render hints, show it.
            feedItem.groupRenderHints?.headerImage?.let { headerImage ->
                headerImageView.visibility = View.VISIBLE
                ImageManager.with(context)
                        .withImage(headerImage)
                        .into(headerImageView)
            }

            // If there is promoted text, make the promoted text view visible and align the "more" text
            // to the bottom.
            if (flipboardAd != null) {
                // Promoted text appears only when the item's reason carries text; the "more" label
                // then moves to the bottom of its line to sit beside it.
                if (flipboardAd.text != null) {
                    with(franchisePromotedTextView) {
                        text = flipboardAd.text
                        visibility = View.VISIBLE
                    }
                    (franchiseMoreTextView.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.BOTTOM
                }
            }

            // If there is no section ID, hide the "More" text view.
            if (null == franchiseSectionId) {
                // With no franchise section id there is nowhere to navigate, so the "More" label
                // is removed from layout rather than left inert.
                franchiseMoreTextView.visibility = View.GONE
            } else {
                headerView.setBackgroundResource(R.drawable.rich_item_white_selector)
                franchiseMoreTextView.setOnClickListener {
                    // Opens the first page of the franchise section and then reports the ad click
                    // with the item's click value and tracking URLs.
                    SectionNavigator.fromSectionIdAd(franchiseSectionId, franchiseTitle, null, null, feedItem.flintAd, section)
                            .startFirstPage(context, "franchise_more")

                    FLAdManager.trackAdClick(feedItem.clickValue, feedItem.clickTrackingUrls, feedItem.flintAd, false)
                }
            }

            addView(headerView)
            // Unlike the other headers, the franchise header neither shows the divider nor sets
            // headerAttached.
            currentHeader = headerView
        }
    }

    // endregion

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        // Children added without params get margin-aware params that span the full width and wrap
        // their height.
        return ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
    }

}
