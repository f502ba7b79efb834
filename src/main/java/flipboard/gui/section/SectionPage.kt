/*
 * Lays out one flip page of a section as a ViewGroup holding a MarginViewGroup decoration layer,
 * an optional SectionHeaderView with its toolbar, and one view per template area, each placed by
 * fractional x, y, width and height from the page's SectionPageTemplate. Callers add SectionItem
 * holders in area order through addViewHolder until the template's count is reached, then call
 * bindItems to fill them with feed items, set padding and load ad verification, and bindToolbar to
 * build or reuse the header toolbar. onMeasure and onLayout subtract the scrubber and header
 * heights, then scale each area to the remaining box, with the portrait flag from measure choosing
 * which areas layout uses. The flipping container drives onActiveChanged, onSessionStarted and
 * onSessionEnded to log layout, ad impressions, pagebox displays and ad view counts. While
 * attached, bus subscriptions swap hidden items for FlaggedItemView placeholders and back, and
 * refresh the title when a fetch ends.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.SettingsDensityActivity
import flipboard.ads.AdVerification
import flipboard.app.flipping.FlippingContainer
import flipboard.app.flipping.PageContainer
import flipboard.core.AppResources
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.community.JoinButton
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.FlaggedItemView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.SectionItem
import flipboard.gui.section.item.SidebarItem
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.CrashReportListener
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.audio.FLAudioManager
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.ReusablePool
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.filter.BooleanFilter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ContextUtil
import flipboard.util.ErrorReporter
import flipboard.util.ImageManager
import flipboard.util.Log
import flipboard.util.ShareHelper
import flipboard.util.ToggleDurationTracker
import java.util.concurrent.atomic.AtomicInteger
import net.hockeyapp.android.ExceptionHandler
import rx.Observable
import rx.Subscription

/**
 * SectionPage is composed of one or more SectionItems (a cell on a page).
 * SectionPage is also a view wrapper around other views that compose the page
 * header and SectionItems
 */
open class SectionPage(
        context: Context,
        val group: Group,
        val section: Section,
        private val listener: SectionUsageTracker?,
        private val navFrom: String) : ViewGroup(context), PageContainer, BooleanFilter, ToggleDurationTracker.DurationCallback {

    /**
     * template and items come from the group and are indexed in step with itemViewHolders: holder
     * i shows items[i] inside template area i.
     */
    val template: SectionPageTemplate
    val items: List<FeedItem>

    /**
     * Holders in template area order, one per area; measure, layout and padding all index this
     * list, items and the template areas with the same i, so the three must stay aligned.
     */
    private val itemViewHolders = mutableListOf<SectionItem>()
    /**
     * Maps each holder taken out by replaceWithFlagged to the FlaggedItemView shown in its place,
     * so restoreHiddenItems can swap the original back.
     */
    private val hiddenViewHolders = hashMapOf<SectionItem, FlaggedItemView>()

    /**
     * Cleared by setDarkBackground and setHeaderBackground; only while it is true can bindToolbar
     * put the top text gradient behind an inverted header.
     */
    private var gradientEnabled = true

    var layouts = Log.getLog(Log.defaultEnabled, "layouts")

    var sectionCover = false
    var userPage = false
    var communityPage = false
    var darkHeader = false
    var fullBleed = false
    var alwaysHideSeperator = false
    /**
     * Recomputed on every measure as width < content height; it picks which template areas
     * measureItems and onLayout use, so layout depends on a measure pass having set it.
     */
    private var portrait = false
    var imagePage = false
    var videoPage = false
    var audioPage = false
    var sectionTilePage = false
    var fullMargin = false
    /**
     * When set, its measuredChildHeight is taken off the page height in both measure and layout,
     * and drawPage draws it with the container's flip progress.
     */
    var scrubber: SectionScrubber? = null
    private var darkBackground = false
    /**
     * Set by hideTitle; bindToolbar reads it so a toolbar bound later also keeps its title hidden.
     */
    private var titleHidden = false

    val mgr = FlipboardManager.requireInstance()
    private val pageView: MarginViewGroup
    var headerView: SectionHeaderView? = null

    /**
     * Receives every onActiveChanged call and reports durations back through this page as its
     * DurationCallback.
     */
    private val visibilityTracker = ToggleDurationTracker(this)
    /**
     * Counts events on the recent ads stream whose flint ad is the same instance as that of the
     * group's first item; reset at each session start.
     */
    private val viewedCount = AtomicInteger(0)
    private var feedSubscription: Subscription? = null
    /**
     * Filled only when the page becomes active with isDefaultEnabled true, and read for its size
     * in onSessionEnded.
     */
    private lateinit var itemsOnPage: ArrayList<FeedItem>
    /**
     * Rebuilt by loadVendorVerification after each bindItems and after each session ends; stays
     * null while the group has no verifications.
     */
    private var adVerifier: AdVerification? = null

    init {
        this.template = group.template
        this.items = group.items

        // ViewGroup sets this flag by default so the group's own drawing can be skipped; clearing
        // it makes the page draw itself, including the backgrounds set below.
        this.setWillNotDraw(false)

        // pageView is always child 0; the header, when present, becomes child 1, and item views
        // are added after both.
        this.pageView = MarginViewGroup(context)
        addView(pageView)
        // Pinned groups get no header, so every later use of headerView has to handle null.
        if (!group.isPinned) {
            headerView = View.inflate(getContext(), AppResources.LayoutRes.section_header, null) as SectionHeaderView
            addView(headerView)
        }

        // Turns on getChildDrawingOrder below, which places the header and pageView relative to
        // the item views.
        this.setChildrenDrawingOrderEnabled(true)
    }

    /**
     * Looks up the child at each drawing position and returns an index by its type: the header
     * maps to the last slot, pageView to the slot before it (or the last when pinned), and any
     * other child shifts down by one. With four children and a header, pageView maps to 2 and the
     * header to 3.
     */
    override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int {
        val child = getChildAt(drawingPosition)
        if (child is SectionHeaderView) {
            // Draw the header after the pageView.
            return childCount - 1
        } else if (child is MarginViewGroup) {
            // Draw the pageView right below the header, or last when there is no header.
            if (group.isPinned) {
                return childCount - 1
            } else {
                return childCount - 2
            }
        } else {
            // Shift everything else down by one to make room for the pageView.
            return drawingPosition - 1
        }
    }

    /**
     * Hides the title on the toolbar that is bound now, if any, and records the choice so a later
     * bindToolbar also hides it and the separator stays off.
     */
    fun hideTitle() {
        titleHidden = true
        headerView?.toolbar?.getTitleView()?.visibility = View.GONE
        alwaysHideSeperator = true
    }

    // On phones, full-bleed and media items get side spacing; on larger screens items get
    // spacing between each other and at the outer edges, unless they are full bleed.
    private fun applyPadding(amount: Int, edge: Int) {
        // Padding picks areas by the device configuration orientation, whereas measure and layout
        // use the portrait flag computed from the page's own size.
        val resources = resources
        val showPortraitLayout = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val size = itemViewHolders.size
        if (mgr.isPhone) {
            // A page with a single item keeps its existing padding on phones.
            if (items.size > 1) {
                // Indexes items and areas with the holder index, so there must be at least as many
                // items and areas as holders.
                for (i in 0..size - 1) {
                    val item = items[i]
                    if (fullBleed || item.isImage || item.isVideo) {
                        val area = template.getAreas(showPortraitLayout)[i]
                        val view = itemViewHolders[i].view
                        var left = view.paddingLeft
                        val top = view.paddingTop
                        var right = view.paddingRight
                        val bottom = view.paddingBottom
                        val spacing = resources.getDimensionPixelSize(AppResources.Dimen.item_space)
                        // Areas are fractions of the page width: one starting after x 0 gets left
                        // spacing, one ending before 0.99 (leaving room for float rounding) gets
                        // right spacing. An area at x 0.5 with width 0.5 gets left spacing only.
                        if (area.getX(showPortraitLayout) > 0) {
                            left = spacing
                        }
                        if (area.getX(showPortraitLayout) + area.getWidth(showPortraitLayout) < 0.99) {
                            right = spacing
                        }
                        view.setPadding(left, top, right, bottom)
                    }
                }
            }

        } else {
            // Larger screens: each holder's padding follows its area position and item type.
            for (i in 0..size - 1) {
                val view = itemViewHolders[i].view
                val area = template.getAreas(showPortraitLayout)[i]
                val item = items[i]
                if (mgr.isPhone && (item.type == null || item.isImage)) {
                    view.setPadding(0, 0, 0, 0)
                } else if (area.fullBleedLandscape || area.fullBleedPortrait) {
                    if (item.type == null || item.isImage) {
                        view.setPadding(0, 0, 0, 0)
                    }
                } else if (!(item.isVideo && mgr.isPhone) && !item.isSection && !item.isAudio) {
                    // Page edges get edge and inner boundaries get amount. An area at x 0 with
                    // width 0.5 gets edge on the left, amount on the right and amount at top and
                    // bottom.
                    view.setPadding(if (area.getX(showPortraitLayout) == 0f) edge else amount,
                            amount,
                            if (area.getX(showPortraitLayout) + area.getWidth(showPortraitLayout) == 1f) edge else amount,
                            amount)
                } else {
                    view.setPadding(0, 0, 0, 0)
                }
            }

            // Runs after the loop, so it overrides whatever the loop gave the first holder on a
            // full-bleed page whose first item is typed and not a post.
            if (fullBleed && items.size > 0 && items[0].type != null && !items[0].isPost) {
                itemViewHolders[0].view.setPadding(0, 0, 0, 0)
            }

            // Keeps only the first holder's top padding and zeroes the other three sides.
            if (fullMargin) {
                val view = itemViewHolders[0].view
                view.setPadding(0, view.paddingTop, 0, 0)
            }
        }
    }

    /**
     * Holders past template.numberOfItems are logged and dropped. When the last expected holder
     * arrives, the decoration layer is bound to the full set (or hidden on section tile pages) and
     * the header moved to the end of the child list.
     */
    fun addViewHolder(viewHolder: SectionItem) {
        if (itemViewHolders.size >= template.numberOfItems) {
            Log.main.warning("Too many items added to page, max allowed: %s", template.numberOfItems)
            return
        }
        itemViewHolders.add(viewHolder)
        addView(viewHolder.view)
        if (itemViewHolders.size == template.numberOfItems) {
            if (!sectionTilePage) {
                pageView.bind(template, items, itemViewHolders, fullBleed)
            } else {
                pageView.visibility = View.GONE
            }
            // Bring the header to the front so that it is drawn on top of the items.
            headerView?.let(::bringChildToFront)
        }
    }

    /**
     * Picks the header style from the page flags in order cover, user, community, franchise, then
     * gradient; reuses a pooled toolbar with the same inverted flag or inflates and configures a
     * new one; then sets the per-section menu items, title, divider and follow button before
     * giving the toolbar to the header. Does nothing when the page has no header.
     */
    fun bindToolbar(mastheadClickListener: View.OnClickListener,
                    menuListener: Toolbar.OnMenuItemClickListener?, compact: Boolean, followEnabled: Boolean, pool: ReusablePool?) {
        val sectionHeaderView = this.headerView ?: return
        // Kotlin's && binds tighter than ||, so the divider is hidden when always-hide is set,
        // when an image page is not full bleed, or when the preference is on.
        var hideDivider = alwaysHideSeperator || !fullBleed && imagePage || FlipboardManager.getDefaultPreferences().getBoolean("pref_key_hide_fullbleed_dividers", false)
        // Inverted means a light title over a dark backdrop; a full-bleed page without a dark
        // header counts as inverted.
        var inverted = darkBackground || fullBleed && !darkHeader

        if (sectionCover) {
            sectionHeaderView.setTopicHeader(section)
        } else if (userPage) {
            sectionHeaderView.setProfileHeader(section)
        } else if (communityPage) {
            sectionHeaderView.setCommunityHeader(section)
            inverted = true // Force white title.
        } else if (!group.franchise?.title.isNullOrBlank()) {
            sectionHeaderView.setFranchiseHeader(section, group.franchise!!)
            hideDivider = true
            inverted = false // Force black title.
        } else if (inverted && !darkHeader && gradientEnabled) {
            sectionHeaderView.setBackgroundResource(AppResources.Drawable2.top_text_gradient)
        }

        val user = mgr.user
        // Stays -1 when there is no pool or no pooled toolbar with the same inverted flag, which
        // leads to inflating a new toolbar.
        val pooledToolbarIndex = pool?.items?.indexOfFirst { it is FLToolbar && it.inverted == inverted } ?: -1
        // Removing the toolbar from the pool keeps another page from taking the same instance.
        val pooledToolbar: FLToolbar? = if (pooledToolbarIndex >= 0) pool!!.items.removeAt(pooledToolbarIndex) as FLToolbar else null
        if (pooledToolbar != null && pooledToolbar.parent != null) {
            ErrorReporter.report(IllegalStateException("Somehow the toolbar already had a parent"), "Type of parent is : " + pooledToolbar.parent::class)
        }
        // A pooled toolbar that still has a parent is reported above and then left unused; a fresh
        // toolbar is inflated in its place.
        val toolbar: FLToolbar = if (pooledToolbar != null && pooledToolbar.parent == null) {
            pooledToolbar
        } else {
            // Only a newly inflated toolbar gets the menu setup in this block; a reused toolbar
            // keeps the menu from when it was built, and only the steps after this block run for
            // every page.
            val res = if (inverted) AppResources.LayoutRes.toolbar_inverted else AppResources.LayoutRes.toolbar_regular
            val result = LayoutInflater.from(context).inflate(res, this, false) as FLToolbar
            menuListener?.let(result::addMenuItemListener)

            User.isAlwaysEnabled()

            result.loadMenu(AppResources.MenuRes.section_screen)
            result.setMenuItemVisible(AppResources.IdRes.section_open_search, FlipboardManager.requireInstance().isTablet)
            result.setMenuItemVisible(AppResources.IdRes.audio_controls, FLAudioManager.instance?.hasActiveSession() ?: false)
            result.setMenuItemVisible(AppResources.IdRes.section_report_user, section.isProfile && section.tocSection.getUserid() != null)
            result.setMenuItemVisible(AppResources.IdRes.section_reset_cover_magazine, false)
            result.setMenuItemVisible(flipboard.app.R.id.debug_report_bug, mgr.isReportBugEnabled)

            // Add the web links
            val serviceName = section.contentServiceName
            // Every web link is added with item id 0, so the listener below tells them apart by
            // title hash; two links with the same title both open the URL stored last.
            val links = android.support.v4.util.ArrayMap<Int, String>()
            for (webLink in user.getWebLinks(serviceName)) {
                result.menu.add(0, 0, 0, webLink.title)
                links.put(webLink.title.hashCode(), webLink.url)
            }
            if (!links.isEmpty()) {
                result.addMenuItemListener(object : Toolbar.OnMenuItemClickListener {
                    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                        if (menuItem.title != null && links.containsKey(menuItem.title.hashCode())) {
                            ShareHelper.openDetailViewForResult(getContext() as Activity, links[menuItem.title.hashCode()])
                            return true
                        }
                        return false
                    }
                })
            }

            result.setCustomTitleView(AppResources.LayoutRes.section_title_view)
            val uid = FlipboardManager.requireInstance().user.uid
            // The block toggle shows on Flipboard profiles unless the profile belongs to the
            // signed-in user; a uid of "0" never counts as a match.
            result.setMenuItemVisible(AppResources.IdRes.section_block_user_toggle,
                    section.isFlipboardProfile && !(section.isProfile && uid != null && uid != "0" && uid == section.tocSection.getUserid())
            )
            result.configure(true, compact, null)
            User.isAlwaysEnabled()
            if (section.meta.ecommerceCheckoutURL == null) {
                result.setMenuItemVisible(AppResources.IdRes.section_shopping_cart, false)
            }
            // Compact toolbars hide the density item; otherwise it shows the current density
            // label, except while in briefing, where it is hidden.
            if (compact) {
                result.setMenuItemVisible(AppResources.IdRes.section_item_prominence_override, false)
            } else {
                if (!FlipboardManager.requireInstance().isInBriefing) {
                    val densityLabel = SettingsDensityActivity.prominenceOverrideLabel(section.prominenceOverrideType, true)
                    val label = mgr.appContext.getString(AppResources.StringRes.prominence_override_density_display) + ": " + densityLabel
                    result.setMenuItemTitle(AppResources.IdRes.section_item_prominence_override, label)
                } else {
                    result.setMenuItemVisible(AppResources.IdRes.section_item_prominence_override, false)
                }
            }
            result
        }
        // The join button is created once per toolbar and kept in textView, so a reused toolbar
        // keeps it and only its visibility is switched per page.
        if (communityPage) {
            if (toolbar.textView == null) {
                val joinButton = JoinButton(ContextUtil.getActivity(toolbar), section, navFrom).joinButton
                toolbar.textView = joinButton
                // Phones put the join button at the end of the toolbar, larger screens at the
                // start, both vertically centred.
                val popupJoinButtonGravity = if (FlipboardManager.requireInstance().isPhone) Gravity.END else Gravity.START
                val layoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, popupJoinButtonGravity or Gravity.CENTER_VERTICAL)
                toolbar.addView(joinButton, layoutParams)
            }
            toolbar.textView?.visibility = View.VISIBLE
        } else {
            toolbar.textView?.visibility = View.GONE
        }

        // A cover story page is one whose first item is a section cover; an empty group counts as
        // not a cover story.
        val isCoverStory = group.items.firstOrNull()?.isSectionCover == true
        toolbar.setMenuItemVisible(AppResources.IdRes.section_share_section,
                isCoverStory && section.isPublicMagazine || communityPage)

        // add edit magazine and remove as contributor if magazine is yours or you are a contributor
        val isMagazine = section.isMagazine
        val isOwnMagazine = isMagazine && section.matchesUser(mgr.user)

        toolbar.setMenuItemVisible(AppResources.IdRes.section_edit_magazine, isCoverStory && isOwnMagazine)

        // Owning the magazine rules out the contributor items, so the two menu entries never show
        // together.
        val isContributor = !isOwnMagazine && mgr.user.isContributorSection(section)
        toolbar.setMenuItemVisible(AppResources.IdRes.section_remove_self_as_contributor, isCoverStory && isContributor)
        // Compose shows for magazines the user owns or has in their account, and for communities
        // the user is a member of.
        toolbar.setMenuItemVisible(AppResources.IdRes.menu_flip_compose,
                isMagazine && (section.matchesUser(user) || user.getMagazineByRemoteId(section.tocSection.getRemoteid()) != null) ||
                section.isCommunity && section.meta.isMember)

        toolbar.setMenuItemVisible(AppResources.IdRes.section_mute_user, userPage && section.meta.profileSectionLink != null)
        toolbar.setMenuItemTitle(AppResources.IdRes.section_block_user_toggle, context.getString(if (section.isBlockingAuthor) AppResources.StringRes.unblock_user_with_name else AppResources.StringRes.block_user_with_name, section.displayTitle))

        // Compact toolbars only get their title visibility set; the click listener, masthead, text
        // and drop arrow are set only when not compact.
        val titleView = toolbar.getTitleView()
        if (titleView != null) {
            titleView.visibility = if (titleHidden) View.GONE else View.VISIBLE
            if (!compact) {
                titleView.setOnClickListener(mastheadClickListener)

                // Masthead logo or Title
                val title = titleView.findViewById(AppResources.IdRes.header_title) as FLTextIntf
                // Inverted headers use the light masthead logo and others the dark one; a logo
                // with a valid URL replaces the text title.
                val mastheadImage = if (inverted) section.meta.mastheadLogoLight else section.meta.mastheadLogoDark
                if (mastheadImage != null && mastheadImage.hasValidUrl()) {
                    val mastheadView = titleView
                            .findViewById(AppResources.IdRes.header_title_image) as FLMediaView
                    mastheadView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                    ImageManager.with(titleView.context).withImage(mastheadImage).resizeToDefault2().into(mastheadView)
                    mastheadView.visibility = View.VISIBLE
                    title.setVisibility(View.GONE)
                } else {
                    title.setText(section.displayTitle)
                    title.setTextColor(ViewUtils.getColor(titleView.context, if (inverted) AppResources.ColorRes.text_white else AppResources.ColorRes.text_black))
                }

                // Overflow Scroll View
                val overflowArrow = titleView.findViewById(AppResources.IdRes.header_drop_arrow) as ImageView
                if (section.isCoverStories) {
                    overflowArrow.visibility = View.GONE
                } else {
                    // mutate gives this icon its own drawable state, so tinting it does not change
                    // other users of the same resource.
                    val overflowIcon = ResourcesCompat.getDrawable(titleView.resources, AppResources.Drawable2.ic_section_content_guide, null)!!.mutate()
                    overflowArrow.setImageDrawable(ColorUtil.tint(overflowIcon, if (inverted) Color.WHITE else Color.BLACK))
                    overflowArrow.setOnClickListener(DropArrowClickListener(titleView))
                }
            }
        }

        toolbar.dividerEnabled = !hideDivider

        // In compact mode the follow button is only shown on profile pages and cover stories.
        val showFollow = !compact || userPage || isCoverStory
        val followToolbarVisibility: Boolean
        if (!followEnabled || !showFollow) {
            followToolbarVisibility = false
        } else {
            // These section types should NOT show follow buttons.
            if (section.isSingleItem) {
                followToolbarVisibility = false
            } else {
                val isMagazineInUsersAccount = section.isMagazine && user.getMagazineByRemoteId(section.tocSection.getRemoteid()) != null
                // Follow is also hidden when the section is not visible, matches the fixed remote
                // id here, or cannot be added.
                val showCheckShare = !section.isVisible || section.tocSection.getRemoteid() == "auth/flipboard/curator%2Flikes" || !section.meta.canAddToFlipboard
                val privateProfile = section.hasStyle("privateProfile")
                if (showCheckShare || section.matchesUser(user) || isMagazineInUsersAccount || privateProfile
                        || section.isBlockingAuthor || section.isBoardFeed || section.isCoverStories) {
                    followToolbarVisibility = false
                } else {
                    followToolbarVisibility = true
                }
            }
        }
        // A shown follow button is bound to this section and the navigation source; a hidden one
        // is set to GONE through the toolbar.
        if (followToolbarVisibility) {
            val followButton = toolbar.followButton
            if (followButton != null) {
                followButton.setSection(section)
                followButton.from = navFrom
                followButton.visibility = View.VISIBLE
            }
        } else {
            toolbar.setFollowButtonVisibility(View.GONE)
        }
        // Assigned after all configuration, handing the finished toolbar to the header.
        sectionHeaderView.toolbar = toolbar
    }

    /**
     * Measures the header at the exact page width with unspecified height, takes scrubber and
     * header heights off the page height, measures items in that content box, then gives pageView
     * the full page size. For a 600 by 1000 page with a 100 px scrubber and a 150 px header, the
     * content box is 600 by 750, so portrait is true.
     */
    override fun onMeasure(inSpecWidth: Int, inSpecHeight: Int) {
        // Measure Width: tell children to match the dimensions of this element.
        val width = View.MeasureSpec.getSize(inSpecWidth)
        val height = View.MeasureSpec.getSize(inSpecHeight)

        // Don't include the height of scrubber in height calculations
        val scrubberHeightExclusive: Int
        if (scrubber != null) {
            // The scrubber is measured here only if it has not been measured yet, so its child
            // height is known.
            if (scrubber!!.measuredHeight == 0) {
                scrubber!!.measure(inSpecWidth, inSpecHeight)
            }
            scrubberHeightExclusive = height - scrubber!!.measuredChildHeight
        } else {
            scrubberHeightExclusive = height
        }

        var headerHeight = 0
        if (headerView != null && headerView!!.visibility != View.GONE) {
            val headerSpecWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
            val headerSpecHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED)
            headerView!!.measure(headerSpecWidth, headerSpecHeight)
            headerHeight = headerView!!.measuredHeight
        }
        val contentHeight = scrubberHeightExclusive - headerHeight

        // Portrait is judged on the content box, not the full page.
        portrait = width < contentHeight

        measureItems(width, contentHeight, itemViewHolders, 0)

        // Average the image widths of the image-right items so they can share one width
        var commonImageWidth = 0
        val size = itemViewHolders.size
        var totalWidth = 0
        var imageRightCount = 0
        for (i in 0..size - 1) {
            val viewHolder = itemViewHolders[i]
            val view = viewHolder.view
            val area = template.getAreas(portrait)[i]
            val item = items[i]

            // Collects the image widths of all image-right items from the first measure pass.
            if (isImageRightLayout(item, area, view)) {
                val textPhoneItem = view as PostItemPhone
                totalWidth += textPhoneItem.commonImageWidth
                ++imageRightCount
            }
        }

        // Needs two or more image-right items: widths 200 and 260 average to 230, and the second
        // pass re-measures only those items with that width.
        if (imageRightCount > 1) {
            commonImageWidth = totalWidth / imageRightCount
            measureItems(width, contentHeight, itemViewHolders, commonImageWidth)
        }

        pageView.setSubViewsOrientation(portrait)
        val specWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        val specHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        // pageView spans the whole page, header and scrubber included.
        pageView.measure(specWidth, specHeight)

        this.setMeasuredDimension(width, height)
    }

    /**
     * True only for a phone post item in a full-width area, on a page with more than one item, in
     * an unnumbered section, with the IMAGE_RIGHT layout.
     */
    private fun isImageRightLayout(item: FeedItem?, area: SectionPageTemplate.Area, view: View): Boolean {
        return item != null && if (view is PostItemPhone) area.getWidth() == 1f && items.size > 1 && !section.meta.getNumbered() && view.layout == PostItemPhone.Layout.IMAGE_RIGHT else false
    }

    /**
     * Scales each area's fractions by the width and content height and clamps the result to the
     * space left from the area's start. With a non-zero commonImageWidth only image-right items
     * are re-measured, each with that width set first.
     */
    private fun measureItems(width: Int, height: Int, viewHolders: List<SectionItem>, commonImageWidth: Int) {
        val setImageWidths = commonImageWidth != 0
        for (i in viewHolders.indices) {
            val viewHolder = viewHolders[i]
            val area = template.getAreas(portrait)[i]
            val item = items[i]
            if (setImageWidths) {
                val view = viewHolder.view
                if (!isImageRightLayout(item, area, view)) {
                    continue
                }
            }

            // An area with width 0.5 on a 600 px page gets 300 px.
            val areaWidth = (area.getWidth(portrait) * width).toInt()
            // Region height is the height of the current area's section
            var areaHeight = (area.getHeight(portrait) * height).toInt()

            val adjustedHeight: Int
            // Top-row areas on full-bleed pages extend under the header: with a 150 px header, a
            // 750 px content height and area height 0.5, the area grows from 375 to 525 and may
            // reach down to 900.
            if (fullBleed && area.getY(portrait) == 0f && headerView != null && headerView!!.visibility != View.GONE) {
                areaHeight += headerView!!.measuredHeight
                // The total drawable height need to take into account both header and body views
                adjustedHeight = headerView!!.measuredHeight + height
            } else {
                // If not a full bleed page, just use the total height.
                adjustedHeight = height
            }
            // startY and startX represent the top left of the region the child will live in
            val startX = (area.getX(portrait) * width).toInt()
            val startY = (area.getY(portrait) * height).toInt()

            // maxX represents the maximum X this view can support
            val maxX = width - startX
            // maxY represents the maximum Y this view can support
            val maxY = adjustedHeight - startY

            // Get correct measured width
            val specWidth: Int
            // Clamping keeps a child from extending past the right or bottom edge when its
            // fractions overrun the page.
            specWidth = Math.min(maxX, areaWidth)

            // Get correct measured height
            val specHeight: Int
            specHeight = Math.min(maxY, areaHeight)

            // Shrink the hidden-story label when it doesn't fit in the item
            if (viewHolder is FlaggedItemView) {
                val view = viewHolder.view.findViewById<View>(AppResources.IdRes.removed_text)
                if (view != null) {
                    val alertTextView = view as TextView
                    val layoutParams = alertTextView.layoutParams as ViewGroup.MarginLayoutParams
                    val availableHeight = specHeight - layoutParams.topMargin - layoutParams.bottomMargin
                    val textSize = ContextUtil.getActivity(this).resources.getDimensionPixelSize(AppResources.Dimen.default_flagged_text_size)

                    // Switches to the small text size only for the hidden-story title, and only
                    // when two lines of the default size don't fit in the space left after the
                    // label's margins.
                    if (alertTextView.text == resources.getText(AppResources.StringRes.story_hidden_label_title) && textSize * 2 > availableHeight) {
                        alertTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ContextUtil.getActivity(this).resources.getDimensionPixelSize(AppResources.Dimen.small_flagged_text_size).toFloat())
                    }
                }
            }

            // The shared width is set before measuring so this pass measures the item with it.
            if (setImageWidths) {
                val imageRightPhoneItem = viewHolder as PostItemPhone
                imageRightPhoneItem.setCommonImageWidth(commonImageWidth)
            }
            viewHolder.view.measure(
                    View.MeasureSpec.makeMeasureSpec(specWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(specHeight, View.MeasureSpec.EXACTLY)
            )
        }
    }

    /**
     * Places each item at its area origin, scaled by the content box and pushed down by the header
     * height, while top-row areas of full-bleed pages start at 0 under the header. With a 150 px
     * header, 750 px content and area y 0.5, startY is 375 + 150 = 525.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        var height = bottom - top

        // Don't include the height of scrubber in height calculations
        if (scrubber != null) {
            height -= scrubber!!.measuredChildHeight
        }

        val headerEndY = if (headerView != null && headerView!!.visibility != View.GONE) headerView!!.measuredHeight else 0
        height = height - headerEndY

        val size = itemViewHolders.size
        for (i in 0..size - 1) {
            val viewHolder = itemViewHolders[i]
            val child = viewHolder.view

            val area = template.getAreas(portrait)[i]

            // Bounds for area;
            val startX = (area.getX(portrait) * width).toInt()
            val startY = if (fullBleed && area.getY(portrait) == 0f) 0 else (area.getY(portrait) * height).toInt() + headerEndY

            // Position the child to its designated region based off the layout rules.
            // The measured width is based off the bounds and extra spacing between cells
            child.layout(startX, startY, startX + child.measuredWidth, startY + child.measuredHeight)
        }
        // The header is laid out across the full width at the top; the drawing order keeps it
        // above the items.
        val headerViewTemp = headerView
        if (headerViewTemp != null && headerViewTemp.visibility != View.GONE) {
            headerViewTemp.layout(0, 0, width, headerViewTemp.measuredHeight)
        }

        // pageView covers the whole page from the origin at its measured size.
        pageView.layout(0, 0, pageView.measuredWidth, pageView.measuredHeight)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    }

    /**
     * Either choice turns off the header gradient; the argument is returned unchanged.
     */
    fun setDarkBackground(darkBackground: Boolean): Boolean {
        this.darkBackground = darkBackground
        this.gradientEnabled = false
        if (darkBackground) {
            this.setBackgroundResource(AppResources.ColorRes.true_black)
        } else {
            this.setBackgroundResource(AppResources.ColorRes.background_light)
        }
        return darkBackground
    }

    /**
     * Any custom colour counts as dark, so a later bindToolbar uses the inverted toolbar.
     */
    fun setHeaderBackground(backgroundColor: Int) {
        this.darkBackground = true
        this.gradientEnabled = false
        this.setBackgroundColor(backgroundColor)
    }

    /**
     * Binds items[i] to holder i; an item with no matching holder is reported through the crash
     * handler with the items as JSON and both counts. Then it syncs audio views with the current
     * playback, applies padding and rebuilds ad verification, so it should run after all holders
     * have been added.
     */
    fun bindItems() {
        var i = 0
        val c = items.size
        val itemCount = c
        val holderCount = itemViewHolders.size
        while (i < c) {
            val feedItem = items[i]

            // These items are used to configure the Views using the model data on the screen.
            if (i < holderCount) {
                val viewHolder = itemViewHolders[i]
                viewHolder.bindItem(section, feedItem)
                if (viewHolder is SidebarItem) {
                    viewHolder.setPagebox(group.pagebox)
                }
            } else {
                ExceptionHandler.saveException(
                        IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                        Thread.currentThread(),
                        object : CrashReportListener() {
                            override fun a(): String {
                                return JsonUtil.toJson(items) + "\n\nnumber of items = " + itemCount + "\nnumber of itemViewHolders = " + holderCount
                            }
                        }
                )
            }
            i++
        }

        // If there's audio playing, update the state.
        val audioManager = FLAudioManager.instance
        // Only playing or buffering state is pushed, playing taking precedence, for the manager's
        // current item.
        if (audioManager != null && (audioManager.isPlaying() || audioManager.isBuffering())) {
            updateAudioState(if (audioManager.isPlaying()) FLAudioManager.AudioState.PLAYING else FLAudioManager.AudioState.BUFFERING, audioManager.currentItem())
        }

        // Image, video and audio pages use one margin for both inner and outer edges.
        if (!imagePage && !videoPage && !audioPage) {
            val dividerWidth = resources.getDimensionPixelSize(AppResources.Dimen.section_item_between)
            val outerEdge = resources.getDimensionPixelSize(AppResources.Dimen.section_item_outside)
            applyPadding(dividerWidth, outerEdge)
        } else {
            val imagePageMargin = resources.getDimensionPixelSize(AppResources.Dimen.section_item_image_page_margin)
            applyPadding(imagePageMargin, imagePageMargin)
        }

        loadVendorVerification()
    }

    /**
     * Only holders whose view is an AudioView receive the state change.
     */
    private fun updateAudioState(state: FLAudioManager.AudioState, feedItem: FeedItem) {
        for (view in itemViewHolders.map { it.view }) {
            if (view is AudioView) {
                view.onAudioStateChanged(state, feedItem)
            }
        }
    }

    /**
     * Subclasses can return false to skip item collection, layout logging and ad impression
     * logging in onActiveChanged; pagebox logging still runs.
     */
    open fun isDefaultEnabled(): Boolean {
        return true
    }

    /**
     * A section page is a single page inside the flip container, so the paging calls report 0 and
     * ignore updates.
     */
    override fun getCurrentPage(): Int {
        return 0
    }

    override fun setCurrentPage(currentPage: Int) {}

    override fun getPageCount(): Int {
        return 0
    }

    override fun setNextViewIndex(nextPageIndex: Int) {}

    override fun getView(): SectionPage {
        return this
    }

    /**
     * The parent must be a FlippingContainer, or the cast throws ClassCastException; the scrubber,
     * if any, is drawn on top with the flip progress.
     */
    final override fun drawPage(canvas: Canvas, depth: Int) {
        draw(canvas)
        val flippingContainer = parent as FlippingContainer
        scrubber?.drawFlipping(canvas, flippingContainer.flipProgress)
    }

    /**
     * Called when this page becomes active or inactive in the flip interface. When it becomes
     * active, the layout of the items on the page and their ad impressions are logged, and a
     * pagebox display is reported if the group uses one.
     *
     * @param active True if this page is currently showing on the screen, otherwise false.
     * @return [active]
     */
    final override fun onActiveChanged(active: Boolean): Boolean {
        // The tracker is told about every change, becoming active or inactive, before any logging.
        visibilityTracker.onActiveChanged(active)
        if (active && isDefaultEnabled()) {
            // Collect all feed items on the page.
            // If this is a list, log the referred by items on the page.
            itemsOnPage = ArrayList(items.size)
            for (item in items) {
                if (item.isType("list")) {
                    item.referredByItems?.let(itemsOnPage::addAll)
                } else {
                    itemsOnPage.add(item)
                }
            }

            // Log layout for all items on the page
            ViewUtils.onBackground(Observable.just<List<FeedItem>>(itemsOnPage)).subscribe { feedItems -> logLayoutItems(feedItems) }

            // Log ad impressions for each feed item with FLint metrics.
            val callUrls = ArrayList<String>()
            // An item's display URL comes from its own metrics, or else from the item it refers
            // to; items with neither are skipped.
            for (feedItem in itemsOnPage) {
                var display = feedItem.metricValues?.display
                if (display == null) {
                    display = feedItem.refersTo?.metricValues?.display
                }
                if (display != null) {
                    callUrls.add(display)
                }
            }
            for (callUrl in callUrls) {
                FLAdManager.logAdMetric(callUrl, null, false, false)
            }
        }
        // Pagebox display logging runs on activation whether or not isDefaultEnabled is true, and
        // only when the pagebox has hints.
        if (active && group.isPageboxUsed) {
            val pagebox = group.pagebox
            if (pagebox != null) {
                val hints = pagebox.pageboxHints
                if (hints != null) {
                    UsageEvent.create(UsageEvent.EventAction.pagebox_display,
                            UsageEvent.EventCategory.section)
                            .set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                            .set(UsageEvent.CommonEventData.display_style, hints.type)
                            .set(UsageEvent.CommonEventData.page_num, hints.pageIndex)
                            .set(UsageEvent.CommonEventData.type, pagebox.usageType)
                            .apply {
                                // The item count leaves out items that ShareHelper filters as
                                // hidden.
                                pagebox.items?.let {
                                    set(UsageEvent.CommonEventData.number_items, ShareHelper.filterHiddenItems(it).size)
                                }
                            }.submit()
                }
            }
        }
        return active
    }

    /**
     * Counts, for this session only, how often the group's first item's flint ad passes through
     * the recent ads stream, matched by identity, then starts ad verification and records an
     * impression.
     */
    final override fun onSessionStarted() {
        viewedCount.set(0)
        feedSubscription = FLAdManager.recentAds.events().doOnNext { flintAd ->
            if (flintAd === group.items.firstOrNull()?.flintAd) {
                viewedCount.incrementAndGet()
            }
        }.subscribe()
        adVerifier?.startSession()
        adVerifier?.trackImpression()
    }

    final override fun onSessionEnded(durationMs: Long) {
        if (group.type != Group.Type.AD) {
            // Only non-ad groups whose franchise item has a flint ad with a viewed metric log it,
            // with the session duration, page item count and viewed count.
            group.franchise?.item?.flintAd?.metricValues?.viewed?.let {
                FLAdManager.logAdMetricWithCounts(it,
                        durationMs,
                        itemsOnPage.size,
                        viewedCount.get(),
                        false)
            }
        }
        // Unsubscribing stops counting, so the next session starts from its own zero.
        feedSubscription?.unsubscribe()
        feedSubscription = null
        adVerifier?.endSession()
        // The verifier that just ended its session is replaced with a new one for the next
        // session.
        loadVendorVerification()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Listen to the user's bus while this view is attached
        val user = mgr.user
        // Each subscription here is passed through ContextUtil.bindTo with this view.
        ContextUtil.bindTo(user.userBus.events(), this).subscribe { message ->
            when (message) {
                is User.HideItemMessage -> replaceWithFlagged(message.item, message.titleResId)
                is User.HideItemsMessage -> {
                    // A multi-item hide checks every item in the group and flags each one the user
                    // now has hidden.
                    group.items.filter { user.isItemHidden(it) }.forEach { replaceWithFlagged(it, message.titleResId) }
                }
            }
        }

        ContextUtil.bindTo(user.itemActionBus.events(), this).subscribe {
            if (it.action == User.ItemActionMessage.UNMUTED_SOURCE) {
                // Unmuting a source restores every hidden holder whose item came from that domain.
                it.item.sourceDomain?.let { domain -> restoreHiddenItems(domain) }
            }
        }

        // When a fetch ends, the visible title is updated on the main thread if the section's
        // display title has changed.
        val fetchEnded = ContextUtil.bindTo(section.itemEventBus.events(), this).filter { it is Section.SectionItemEvent.FetchEnded }
        ViewUtils.onMainThread(fetchEnded).subscribe {
            // Update the pageTitle if it was different before the section messages arrive
            val sectionHeader = headerView
            val titleView = sectionHeader?.toolbar?.getTitleView()?.findViewById(AppResources.IdRes.header_title) as TextView?
            if (titleView != null && titleView.visibility == View.VISIBLE) {
                if (titleView.text != section.displayTitle) {
                    titleView.text = section.displayTitle
                }
            }
        }
    }

    /**
     * Each item is reported as tapped with the "layout" tag; with no listener nothing is logged.
     */
    private fun logLayoutItems(items: List<FeedItem>) {
        for (item in items) {
            listener?.onItemTapped(section, item, "layout")
        }
    }

    // Hide any view holders for the given item and show a FlaggedItemView in its place
    private fun replaceWithFlagged(item: FeedItem, titleResId: Int) {
        // Each matching holder is removed and a placeholder inserted at the same index, so the
        // list size and the loop's indices stay valid; matching uses equals on the item.
        val size = itemViewHolders.size
        for (i in 0..size - 1) {
            val viewHolder = itemViewHolders[i]
            val viewHolderItem = viewHolder.item
            if (viewHolderItem != null && viewHolderItem == item) {
                itemViewHolders.remove(viewHolder)
                removeView(viewHolder.view)

                // Replace with a flagged item
                val flaggedItem = FlaggedItemView(context, AppResources.LayoutRes.flagged_item)
                val flaggedItemTextView = flaggedItem.view.findViewById<View>(AppResources.IdRes.removed_text) as FLTextIntf
                flaggedItemTextView.setText(resources.getString(titleResId))
                // The placeholder takes the original holder's index, so it fills the same template
                // area even though its view is appended to the end of the children.
                itemViewHolders.add(i, flaggedItem)
                addView(flaggedItem.view)

                // Keyed by the original holder so restoreHiddenItems can find its placeholder.
                hiddenViewHolders.put(viewHolder, flaggedItem)
            }
        }
    }

    // Restore any view holders that were hidden by the given sourceDomain
    private fun restoreHiddenItems(sourceDomain: String) {
        // Only holders whose item's source domain equals the given domain are restored.
        val hiddenItems = hiddenViewHolders.keys.filter { it.item.sourceDomain == sourceDomain }
        for (hiddenItem in hiddenItems) {
            val flaggedItem = hiddenViewHolders[hiddenItem]
            if (flaggedItem != null) {
                val i = itemViewHolders.indexOf(flaggedItem)

                // Inserting at i pushes the placeholder to i + 1 before it is removed, leaving the
                // original at i: [A, F, C] becomes [A, B, F, C] and then [A, B, C].
                itemViewHolders.add(i, hiddenItem)
                itemViewHolders.remove(flaggedItem)
                removeView(flaggedItem.view)
                addView(hiddenItem.view)
                // Dropping the entry means a second unmute for the same domain finds nothing to
                // restore.
                hiddenViewHolders.remove(hiddenItem)
            }
        }
    }

    /**
     * A new verifier replaces the old one only when the group has verifications; otherwise the
     * existing adVerifier is kept.
     */
    private fun loadVendorVerification() {
        group.verifications?.let { verifications ->
            adVerifier = AdVerification.create(this, context, verifications)
        }
    }
}
