/*
 * Supplies the pages of a FlipView, one flippable page per entry of groups, each built from that
 * group's feed items. instantiateItem picks a page kind: a no-content page, a loading page, an
 * ad-slot page, or a regular SectionPage. A SectionPage is filled with one item view per item
 * through the companion createItemView, and its full-bleed, dark-background and margin flags are
 * set from item type, template area and device. The first page is then turned into a topic,
 * profile or community header page. That page is either wrapped in a padded FrameLayout for the
 * home carousel or given a toolbar from a shared pool, which destroyItem refills. Items the user
 * hides, learned from the user bus, appear as flagged placeholders on pages built afterward, and
 * getItemPosition tells the flipper which live pages moved or must be rebuilt.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipAdapter
import flipboard.flip.FlipView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.AutoplayVideoView
import flipboard.gui.section.item.BundleItemView
import flipboard.gui.section.item.FlaggedItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.ItemView
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxItemView
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostItemCoverPhone
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.PostItemTablet
import flipboard.gui.section.item.PublisherAdItemView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.SimilarItemsRoundUpView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.StoryboardVideoItemView
import flipboard.gui.section.item.UnifiedAdItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.ReusablePool
import flipboard.util.ContextUtil
import flipboard.util.ErrorReporter
import flipboard.util.Log
import flipboard.util.ShareHelper.assertOnUiThread
import rx.functions.Action1

/**
 * mraidEnabled set to false pins every page. showHeader and showToolbar reach only pages that go
 * through bindToolbar, which excludes the home-carousel first page. homeCarousel changes how
 * position 0 alone is wrapped.
 */
class SectionViewAdapter(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val onClickListener: View.OnClickListener,
        private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
        private val mastheadClickListener: View.OnClickListener,
        private val onHorizontalPageChange: () -> Unit,
        private val navFrom: String,
        private val mraidEnabled: Boolean,
        private val showToolbar: Boolean,
        private val showHeader: Boolean,
        private val usageTracker: SectionUsageTracker?,
        private val homeCarousel: Boolean
) : FlipAdapter() {
    /**
     * This is the adapter's only data source: getCount, instantiateItem and getItemPosition all
     * read it. Assigning a new list does not by itself tell the flipper anything. Live pages are
     * matched back to their group through indexOf in getItemPosition.
     */
    var groups: List<Group> = emptyList()

    /**
     * Holds the ids of items hidden during this adapter's life. The set only grows and is read
     * only when a page is instantiated, so a page already built keeps showing the item until it is
     * rebuilt.
     */
    private val hiddenItemIds: MutableSet<String> = mutableSetOf()

    init {
        // The subscription is bound to the activity through ContextUtil.bindTo. Only
        // ItemHiddenMessage is acted on; every other user bus message is ignored.
        ContextUtil.bindTo(FlipboardManager.requireInstance().getUser().userBus.events(), activity)
                .subscribe(Action1<User.UserBusMessage> { message ->
                    if (message is User.ItemHiddenMessage) {
                        val remoteid = message.item.id
                        // An item without an id can never be matched against hiddenItemIds later,
                        // so nothing is added for it.
                        remoteid?.let { hiddenItemIds.add(it) }
                    }
                })
    }

    /**
     * Toolbars taken off destroyed pages are recycled here and handed to bindToolbar for new
     * pages. The pool is created with the argument 6.
     */
    private val toolbarPool = ReusablePool(6)

    /**
     * Exactly one page per group, with no extra header or footer pages.
     */
    override fun getCount(): Int {
        return groups.size
    }

    /**
     * -2 is returned for anything that is not a page, whose group is no longer in groups, or that
     * became the first page of a section whose first page has a header of its own (so that it is
     * built again); otherwise the result is the group's current index. The ViewGroup case unwraps the
     * home-carousel FrameLayout, whose child 0 is the SectionPage.
     */
    override fun getItemPosition(obj: Any): Int {
        val elementPage: SectionPage? = if (obj is SectionPage) {
            obj
        } else if (obj is ViewGroup) {
            obj.getChildAt(0) as? SectionPage
        } else {
            null
        }
        return if (elementPage != null) {
            val index = groups.indexOf(elementPage.group)
            // These three flags are set only by the position-0 block of instantiateItem, so a page
            // built at another position lacks them even after it shifts to index 0.
            val firstPageBuilt = elementPage.sectionCover || elementPage.userPage || elementPage.communityPage
            // For example, in a topic section a page built at index 3 that now sits at index 0 has
            // sectionCover false, so -2 makes the flipper rebuild it with the cover treatment. A
            // page built at index 0 and still there returns 0. A page whose group vanished gives
            // index -1 and therefore -2.
            if (index < 0 || index == 0 && !firstPageBuilt && (section.isTopic || section.shouldShowProfileCover() || section.isCommunity)) -2 else index
        } else {
            -2
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val group = groups[position]
        // A page is pinned when MRAID is disabled, when the group is all mraid items, or when any
        // item is a full-bleed MRAID AdX. isPinned also counts as an opaque header in every item's
        // ItemViewFlags below.
        group.isPinned = !mraidEnabled || group.isAllType("mraid") || group.items.any { it.isMraidAdxFullBleed }
        val isFavoriteCover = group.type === Group.Type.FAVORITE_COVER
        val p: SectionPage
        // Views are inflated and added to the container below, so the UI thread is asserted before
        // any of that work.
        assertOnUiThread("SectionViewAdapter.getPageForGroup")

        val slot = group.adSlot
        // NO_CONTENT and LOADING both use NoContentSectionView. Only NO_CONTENT hides its loading
        // indicator, so a LOADING page keeps showing it.
        if (group.type === Group.Type.NO_CONTENT) {
            val noContentView = NoContentSectionView(activity, section, navFrom)
            noContentView.hideLoading()
            p = noContentView
        } else if(group.type === Group.Type.LOADING) {
            p = NoContentSectionView(activity, section, navFrom)
        } else if (slot != null) {
            val ad = slot.ad
            val adPage = AdPage(activity, group, section, navFrom, ad)
            val adView = View.inflate(activity, R.layout.item_ad, null) as AdItemView
            // The view is bound to the slot first and then given video info from the page's ad.
            adView.bind(section, slot)
            adView.setVideoInfo(adPage.ad)
            adPage.addViewHolder(adView)
            adPage.fullBleed = true
            p = adPage

        } else {
            val sp = SectionPage(activity, group, section, usageTracker, navFrom)
            p = sp
            // futureColor is the argument to setDarkBackground. In this block only an all-image
            // group on a tablet asks for the dark background.
            var futureColor = false
            // At most one page-kind flag is set, tested in the order image, video, section, audio.
            // A group matching none of them sets no kind flag.
            if (group.isAllType("image")) {
                sp.imagePage = true
                futureColor = FlipboardManager.requireInstance().isTablet
            } else if (group.isAllType("video")) {
                sp.videoPage = true

            } else if (group.isAllType("section")) {
                sp.sectionTilePage = true

            } else if (group.isAllType("audio")) {
                sp.audioPage = true
            }

            // The result of setDarkBackground becomes inverted in every item's ItemViewFlags, and
            // createItemView uses it to choose the white or grey item selector.
            val inverted = sp.setDarkBackground(futureColor)

            val config = FlipboardManager.requireInstance().getResources().getConfiguration()
            val isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT
            var allowAutoPlay = true
            // Each item is paired by index with an area of the template for the current
            // orientation. The template therefore needs at least as many areas as the group has
            // items.
            for (i in 0..group.items.size - 1) {
                var fi = group.items[i]
                var type = fi.getType()
                // An item with no type is reported and treated as a status. If another item refers
                // to it, fi becomes the first referrer for the rest of this iteration, while type
                // stays "status".
                if (type == null) {
                    ErrorReporter.report(IllegalStateException("Unknown item in group"), JsonUtil.toJson(fi))
                    Log.main.warning("Not sure what kind of item %s is!", fi)
                    type = "status"
                    fi.referredByItems?.firstOrNull()?.let { maybeFi ->
                        fi = maybeFi
                    }
                }

                val area = group.template.getAreas(isPortrait)[i]
                val areaFullBleed = if (isPortrait) area.fullBleedPortrait else area.fullBleedLandscape
                val childView: ItemView?
                val hasExcerptContent = !fi.strippedExcerptText.isNullOrEmpty()
                val hasTitle = !fi.getTitle().isNullOrEmpty()
                val inflater = LayoutInflater.from(activity)

                // Pagebox items take their kind from the group's pagebox hints rather than from
                // the item itself. Unknown pagebox kinds yield null, so no view is added for them.
                if ("pagebox" == type) {
                    val pageboxAd = group.pagebox
                    val pageboxComponent = pageboxAd.pageboxHints
                    val phone = FlipboardManager.requireInstance().isPhone
                    childView = when (pageboxComponent.type) {
                        "pageboxFindFriends", "pageboxCreateAccount", "pageboxAddService", "pageboxCompleteProfile" -> {
                            PageboxItemView(activity)
                        }
                        "pageboxCarousel" -> {
                            val item = View.inflate(activity, R.layout.item_pagebox_paginated_carousel, null) as PageboxPaginatedCarousel
                            // The carousel makes the page full bleed on any device and a pagebox
                            // list does so only on phones. The other pagebox kinds leave the flag
                            // as it was.
                            sp.fullBleed = true
                            item.bindItem(section, null)
                            item
                        }
                        "pageboxGrid" -> {
                            View.inflate(activity, R.layout.item_pagebox_grid, null) as PageboxGrid
                        }
                        "pageboxList" -> {
                            val pageboxList = View.inflate(activity, R.layout.item_pagebox_list, null) as PageboxList
                            sp.fullBleed = phone
                            pageboxList
                        }
                        else -> null
                    }
                } else {
                    // A group with a franchise item never counts as full bleed here, and the same
                    // condition marks the header opaque in the flags on the next line.
                    val fullBleed = areaFullBleed && group.franchise?.item == null
                    // positionInSection is the group's position plus the item's index, so item 2
                    // of a group at position 10 gets 12. itemsOnPage comes from the template, not
                    // from the group's item count.
                    val itemViewFlags = ItemViewFlags(area, inverted, group.franchise?.item != null || group.isPinned, group.position + i, group.template.getNumberOfItems(), i)
                    // The video candidate is the item itself if it is a video, a post's inline
                    // H.264 video, or the inline video of the item a native ad refers to.
                    var videoItem = when {
                        fi.isVideo -> {
                            fi
                        }
                        fi.isPost -> {
                            fi.inlineH264VideoItem
                        }
                        fi.isNativeAd() -> {
                            fi.refersTo?.inlineH264VideoItem
                        }
                        else -> null
                    }
                    // Only the first playable video on a page may auto-play.
                    val autoPlay = videoItem?.h264URL != null && allowAutoPlay
                    // For example, for a page holding a plain post and then two videos that both
                    // have H.264 URLs, the post gets false, the first video true and the second
                    // video false.
                    if (autoPlay) {
                        allowAutoPlay = false
                    }
                    // A hidden item still gets a view, a flagged placeholder from createItemView,
                    // so the page keeps its layout slot.
                    val isHidden = hiddenItemIds.contains(fi.id)
                    childView = createItemView(inflater, sp, section, group, fi, isFavoriteCover, itemViewFlags, autoPlay, isHidden, onClickListener, onHorizontalPageChange, false, usageTracker)

                    val phone = FlipboardManager.requireInstance().isPhone
                    // This chain sets page-level full bleed, margin and background from each item
                    // in turn. Each assignment overwrites what earlier items on the page set, so
                    // the last item that reaches an assignment decides.
                    if (fi.captionItem != null) {
                        sp.fullBleed = false
                    } else if (type == "image" || type == "post" && !hasExcerptContent && !hasTitle && fi.availableImage != null || type == "video") {
                        // Full bleed for images, bare posts and videos requires a phone, an area
                        // marked full bleed outside a franchise group, and
                        // ImageItemViewPhone.canFullBleed accepting the item at the area's size.
                        if (!FlipboardManager.requireInstance().isTablet && ImageItemViewPhone.canFullBleed(fi, area.getWidth(isPortrait), area.getHeight(isPortrait)) && fullBleed) {
                            sp.fullBleed = true
                        }
                    } else if (type != "post" && type != "promotedAction") {
                        // A non-empty album gets the full margin instead of full bleed, but only
                        // when it is the first item and alone in its group.
                        if (fi.isAlbum) {
                            val images = fi.items
                            if (images != null && !images.isEmpty()) {
                                if (i == 0) {
                                    if (group.items.size == 1) {
                                        sp.fullMargin = true
                                    }
                                }
                            }
                        } else if (type == "audio") {
                            // Audio goes full bleed only on phones and only when the area allows
                            // it.
                            if (!FlipboardManager.requireInstance().isTablet) {
                                if (fullBleed) {
                                    sp.fullBleed = true
                                }
                            }
                        } else {
                            if (type == "section") {
                                sp.fullBleed = phone && fullBleed
                            } else if (type == "sectionCover" || fi.isMraidAdxFullBleed()) {
                                sp.setDarkBackground(true)
                                sp.fullBleed = fullBleed
                                sp.hideTitle()
                            } else if (fi.isVideoAd()) {
                                // A video ad on a one-item template tints the page header with the
                                // item's background color.
                                if (group.template.getNumberOfItems() == 1) {
                                    sp.setHeaderBackground(ColorUtil.parseColor(fi.getBackgroundColor()))
                                }
                            } else if (fi.isStoryBoard) {
                                sp.alwaysHideSeperator = true
                            } else if (fi.isMraidAd) {
                                // A lone MRAID ad takes the whole page on a dark background. When
                                // it shares the page, its view is told to use a light background
                                // instead.
                                if (itemViewFlags.itemsOnPage == 1) {
                                    sp.fullBleed = true
                                    sp.setDarkBackground(true)
                                } else {
                                    (childView as? MraidAdItemView)?.lightBackground = true
                                }
                            }
                        }
                    } else {
                        // This branch is reached by posts and promoted actions. Numbered sections
                        // never turn the page full bleed from them.
                        if (!section.meta.numbered) {
                            // For example, a post with 12 or more images on a single-area template
                            // counts as too many images and never turns the page full bleed, even
                            // if its area is marked full bleed.
                            val tooManyImages = fi.imageCount >= 12 && group.template.getAreas().size == 1
                            val isPost = fi.captionItem != null
                            if (!tooManyImages && fullBleed && fi.canShowFullBleedImage(area.getWidth(isPortrait), area.getHeight(isPortrait)) && !isPost) {
                                sp.fullBleed = true
                            }
                        }
                    }
                }
                if (childView != null) {
                    // A muted item is swapped for a new flagged view here, after its real view was
                    // already built, and that built view is not added. Both branches put the page
                    // click listener on the view's root and an ItemViewClickListener at index 0.
                    if(Section.isMuted(fi)) {
                        val viewToReturn = FlaggedItemView(activity, R.layout.flagged_item)
                        viewToReturn.getView().setOnClickListener(onClickListener)
                        viewToReturn.setClickListener(0, ItemViewClickListener(viewToReturn.getView(), activity, section))
                        sp.addViewHolder(viewToReturn)
                    } else {
                        childView.getView().setOnClickListener(onClickListener)
                        childView.setClickListener(0, ItemViewClickListener(childView.getView(), activity, section))
                        sp.addViewHolder(childView)
                    }
                }
            }
        }
        // This runs for whatever page kind was built, including ad and no-content pages. The topic
        // check comes first, so a topic section that also shows a profile cover gets the topic
        // treatment. These flags are what getItemPosition later checks.
        if (position == 0) {
            if (section.isTopic) {
                p.hideTitle()
                p.darkHeader = true
                p.sectionCover = true
                p.fullBleed = false
                p.setDarkBackground(false)

            } else {
                val useProfileCover = section.shouldShowProfileCover()
                if (useProfileCover) {
                    p.hideTitle()
                    p.darkHeader = true
                    p.userPage = true
                    p.alwaysHideSeperator = true
                    p.fullBleed = false
                    p.setDarkBackground(false)
                } else if (section.isCommunity) {
                    p.hideTitle()
                    p.darkHeader = true
                    p.communityPage = true
                    p.alwaysHideSeperator = true
                    p.fullBleed = false
                    p.setDarkBackground(false)
                }
            }
        }


        // On the home carousel the first page gets no toolbar. It sits in a FrameLayout padded by
        // the carousel title bar height, and addPage receives false for it.
        val homePage = homeCarousel && position == 0
        val pageView: ViewGroup
        if (homePage) {
            pageView = FrameLayout(activity)
            pageView.setPadding(0, pageView.getResources().getDimensionPixelSize(R.dimen.home_carousel_title_bar_height), 0, 0)
            pageView.addView(p)
        } else {
            p.bindToolbar(mastheadClickListener, onMenuItemClickListener, showHeader, showToolbar, toolbarPool)
            pageView = p
        }
        // On a tablet the pages leave room for the scrubber that lies over the flip view's bottom.
        p.scrubber = (container.parent as? View)?.findViewById(R.id.section_view_scrubber)
        // bindItems runs after every page flag and the scrubber are set, so binding sees their
        // final values.
        p.bindItems()
        (container as FlipView).addPage(pageView, !homePage)
        return pageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // obj is the view returned by instantiateItem: the FrameLayout wrapper for the home page,
        // or the page itself. The wrapper fails the SectionPage check below, but no toolbar was
        // ever bound to it.
        container.removeView(obj as ViewGroup)
        if (obj is  SectionPage) {
            val header = obj.headerView
            if (header != null) {
                val toolbar = header.toolbar
                if (toolbar != null) {
                    header.removeView(toolbar)
                    // A toolbar that still has a parent cannot be added to a new header, since
                    // Android rejects adding a view that already has a parent. It is therefore
                    // reported and left out of the pool rather than recycled.
                    if (toolbar.getParent() == null) {
                        toolbarPool.recycle(toolbar)
                    } else {
                        val e = IllegalStateException("Toolbar still had a parent")
                        ErrorReporter.report(e, "Parent was a " + toolbar.getParent()?.javaClass)
                    }
                }
            }
        }
    }

    /**
     * The same object both identifies the page and is the page's view.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    companion object {
        /**
         * Builds one item view through a first-match chain over the item's kind, and recurses for
         * wrapper kinds (round-up, activity, magazine native ad) with itemIsInRoundup true, so the
         * inner view cannot become another round-up. It never returns null: kinds with no view,
         * such as an empty album or an unknown type, fall back to a bare FlaggedItemView without a
         * selector background. A hidden item is matched before every other kind.
         */
        fun createItemView(inflater: LayoutInflater, group: ViewGroup?, section: Section, sectionGroup: Group?, item: FeedItem, isFavoriteCover: Boolean,
                       flags: ItemViewFlags, allowAutoPlay: Boolean, isHidden: Boolean, onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit, itemIsInRoundup: Boolean, usageTracker: SectionUsageTracker?): ItemView {
            val config = FlipboardManager.requireInstance().getResources().getConfiguration()
            val isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT
            // hasOpaqueHeader cancels full bleed. The wrapper branches set it on the passed flags
            // object before recursing, so the inner view sees it and the value also stays set for
            // the caller.
            val fullBleed = (if (isPortrait) flags.area.getFullBleedPortrait() else flags.area.getFullBleedLandscape()) && !flags.hasOpaqueHeader
            // isWide compares the area's on-screen aspect ratio with 1.25. For example, a
            // full-width, half-height area on a 1080 by 1920 portrait screen gives 1080 / 960 =
            // 1.125, so it is not wide; a full area on a 1920 by 1080 landscape screen gives about
            // 1.78, so it is wide.
            val isWide = DisplayUtil.getScreenWidth() * flags.area.getWidth(isPortrait) / (DisplayUtil.getScreenHeight() * flags.area.getHeight(isPortrait)) > 1.25
            val viewToReturn: ItemView?
            if (isHidden) {
                val flaggedItemView = FlaggedItemView(inflater.getContext(), R.layout.flagged_item)
                (flaggedItemView.getView().findViewById<View>(R.id.removed_text) as FLTextIntf).setText(inflater.getContext().getResources().getString(R.string.hidden_item_text_hidden))
                viewToReturn = flaggedItemView

            } else if (item.isStoryBoard) {
                val storyboardView = StoryboardItemView(inflater.getContext())
                storyboardView.sectionViewUsageTracker = usageTracker
                storyboardView.setViewFlags(flags)

                storyboardView.storyBoardClickListener = onClickListener
                storyboardView.onHorizontalPageChange = onHorizontalPageChange
                viewToReturn = storyboardView
            } else if (FlipboardManager.requireInstance().isPhone && sectionGroup != null && sectionGroup.items?.size == 1 && !itemIsInRoundup && item.isRoundUp) {
                val roundUpView = SimilarItemsRoundUpView(inflater.getContext())
                roundUpView.sectionViewUsageTracker = usageTracker
                roundUpView.setTag(item)
                val childView = createItemView(inflater, roundUpView, section, sectionGroup, item, isFavoriteCover, flags, false, false, onClickListener, onHorizontalPageChange, true, usageTracker)
                roundUpView.setChildView(childView)
                val view = childView.getView()
                childView.bindItem(section, item)
                view.setOnClickListener(onClickListener)
                view.setTag(item)
                viewToReturn = roundUpView
            } else if (item.isStatus) {
                viewToReturn = inflater.inflate(R.layout.item_status, group, false) as StatusItemView

            } else if (item.isVideo && "youtube" != item.videoService && item.customizerVideoUrl != null) {
                viewToReturn = StoryboardVideoItemView(inflater.getContext())

            } else if (item.isVideo && item.h264URL != null) {
                val autoplayVideoView = AutoplayVideoView(inflater.getContext())
                autoplayVideoView.sectionViewUsageTracker = usageTracker
                autoplayVideoView.allowAutoPlay = allowAutoPlay
                autoplayVideoView.setTag(item)
                viewToReturn = autoplayVideoView

            } else if (item.isImage || item.isVideo) {
                if (FlipboardManager.requireInstance().isTablet) {
                    val imageTabletView = inflater.inflate(R.layout.item_image_tablet, group, false) as ImageItemViewTablet
                    imageTabletView.findViewById<View>(R.id.attribution).setTag(item)
                    viewToReturn = imageTabletView
                } else {
                    val imagePhoneView = inflater.inflate(R.layout.item_image_phone, group, false) as ImageItemViewPhone
                    imagePhoneView.setInverted(flags.inverted)

                    imagePhoneView.setIsFullBleed(ImageItemViewPhone.canFullBleed(item, flags.area.getWidth(isPortrait), flags.area.getHeight(isPortrait)) && fullBleed)
                    viewToReturn = imagePhoneView
                }

            } else if (item.isPost || item.isPromotedAction()) {
                if (FlipboardManager.requireInstance().isPhone && isFavoriteCover) {
                    val t = PostItemCoverPhone(inflater.getContext())
                    t.allowAutoPlay = allowAutoPlay
                    viewToReturn = t
                    t.getView().setTag(item)
                } else {
                    if (section.meta.numbered) {
                        val enumeratedView = inflater.inflate(R.layout.item_post_enumerated, group, false) as PostItemEnumeratedView
                        enumeratedView.setNumber(flags.positionInSection)
                        viewToReturn = enumeratedView
                        enumeratedView.getView().setTag(item)
                    } else {
                        // The item at section position 1 of a community section is kept out of
                        // full bleed, both here and in setCanFullBleed.
                        val itemIsTaller = section.isCommunity && flags.positionInSection == 1
                        val canHaveFullBleedContent = fullBleed && item.canShowFullBleedImage(flags.area.getWidth(isPortrait), flags.area.getHeight(isPortrait)) && !itemIsTaller
                        if (FlipboardManager.requireInstance().isPhone) {
                            val postItemPhone = PostItemPhone(inflater.getContext())
                            postItemPhone.setAllowAutoPlay(allowAutoPlay)
                            // For example, a post with 12 images that is alone on the page is a
                            // gallery and is never forced to full bleed.
                            val isGallery = item.imageCount >= 12 && flags.itemsOnPage == 1
                            // setCanFullBleed requires an area at the top (y 0) at full width, on
                            // a page of one item or of three or more. A two-item page never
                            // qualifies.
                            postItemPhone.setCanFullBleed(flags.area.getY(isPortrait) == 0f && flags.area.getWidth(isPortrait) == 1.0f && !itemIsTaller && (flags.itemsOnPage == 1 || flags.itemsOnPage >= 3))
                            if (!isGallery && canHaveFullBleedContent) {
                                postItemPhone.setMustFullBleed(true)
                            }
                            postItemPhone.setIsGalleryPost(isGallery)
                            viewToReturn = postItemPhone
                        } else {
                            val postItemTablet = PostItemTablet(inflater.getContext())
                            postItemTablet.mustFullBleed = canHaveFullBleedContent
                            postItemTablet.setOneUp(flags.itemsOnPage == 1)
                            viewToReturn = postItemTablet
                        }
                        viewToReturn.getView().setTag(item)
                    }
                }

            } else if (item.isAlbum) {
                val images = item.items
                if (images != null && !images.isEmpty()) {
                    val albumView = inflater.inflate(R.layout.item_album, group, false) as AlbumItemView
                    albumView.findViewById<View>(R.id.attribution).setTag(item)
                    viewToReturn = albumView
                } else {
                    viewToReturn = null
                }

            } else if (item.isAudio) {
                val audioView: AudioView
                if (isWide) {
                    audioView = inflater.inflate(R.layout.audio_item_land, group, false) as AudioView
                } else {
                    audioView = inflater.inflate(R.layout.audio_item_core, group, false) as AudioView
                }
                audioView.setFlippingUI(fullBleed)
                audioView.setTag(item)
                viewToReturn = audioView

            } else if (item.isType("list")) {
                viewToReturn = inflater.inflate(R.layout.item_list_tablet, group, false) as ListItemView

            } else if (item.isSection && item.getSection()?.feedType == "bundle") {
                val bundleView = BundleItemView(inflater.getContext())
                bundleView.setIsFullBleed(fullBleed)
                viewToReturn = bundleView
                bundleView.getView().setTag(item)
            } else if (item.isSection) {
                val sectionLinkView: SectionLinkItemView
                if (isWide) {
                    sectionLinkView = inflater.inflate(R.layout.section_link_item_land, group, false) as SectionLinkItemView
                } else {
                    sectionLinkView = inflater.inflate(R.layout.section_link_item_core, group, false) as SectionLinkItemView
                }
                sectionLinkView.setIsFullBleed(fullBleed)
                viewToReturn = sectionLinkView
                sectionLinkView.getView().setTag(item)
            } else if (item.isSectionCover) {
                val sectionCover = inflater.inflate(R.layout.section_cover, group, false) as SectionCover
                viewToReturn = sectionCover
                sectionCover.getView().setTag(item)

            } else if (item.isActivityItem()) {
                val activityItem = inflater.inflate(R.layout.item_activity, group, false) as ActivityItemView
                flags.hasOpaqueHeader = true
                // refersTo must be non-null for activity items. The inner view is built with
                // auto-play off, and by now the flags mark the header as opaque.
                val childView = createItemView(inflater, activityItem, section, sectionGroup, item.refersTo!!, isFavoriteCover, flags, false, false, onClickListener, onHorizontalPageChange, true, usageTracker)
                activityItem.setChildView(childView)
                viewToReturn = activityItem
                activityItem.getView().setTag(item.refersTo)
                childView.getView().setTag(item.refersTo)

            } else if (item.isNativeAd()) {
                // Only magazine-subtype native ads wrap the referred item. Any other native ad
                // becomes a UnifiedAdItemView, which is told whether a DFP unified native ad is
                // present.
                if (item.flintAd?.sub_type == "magazine") {
                    val nativeAdView = inflater.inflate(R.layout.item_native_ad, group, false) as NativeAdItemView
                    flags.hasOpaqueHeader = true
                    val nativeItemView = createItemView(inflater, nativeAdView, section, sectionGroup, item.refersTo!!, isFavoriteCover, flags, allowAutoPlay, false, onClickListener, onHorizontalPageChange, true, usageTracker)
                    val view = nativeItemView.getView()
                    // When a Facebook native ad is attached, the click listener and tags are left
                    // off the inner view and the wrapper.
                    if (item.facebookNativeAd == null) {
                        view.setOnClickListener(onClickListener)
                        view.setTag(item.refersTo)
                        nativeAdView.setTag(item.refersTo)
                    }
                    nativeAdView.setChildView(nativeItemView)
                    viewToReturn = nativeAdView
                } else {
                    viewToReturn = UnifiedAdItemView(inflater.getContext(), item.dfpUnifiedNativeAd != null)
                }
            } else if (item.isMraidAd()) {
                // MRAID views come prebuilt from the item's ad holder and may still sit in an
                // earlier page. They are detached first so the new page can add them.
                val mraidView = item.adHolder?.view!! as MraidAdItemView
                viewToReturn = mraidView

                val view = mraidView.getView()
                val parent = view.getParent()

                if (parent is ViewGroup) {
                    parent.removeView(view)
                }

            } else if (item.isMraidAdx()) {
                // The same detach step as for MRAID, applied to the prebuilt AdX view.
                val mraidAdxView = item.adHolder?.view!! as PublisherAdItemView
                viewToReturn = mraidAdxView

                val view = mraidAdxView.getView()
                val parent = view.getParent()

                if (parent is ViewGroup) {
                    parent.removeView(view)
                }

            } else if (item.isRateMe) {
                viewToReturn = inflater.inflate(R.layout.item_rate_me, group, false) as RateMeItemView
            } else if (item.isVideoAd()) {
                val ad = inflater.inflate(R.layout.item_video_ad, group, false) as VideoAdItemView
                // A video ad that shares its page with other items is set to blend.
                if (flags.itemsOnPage > 1) {
                    ad.setBlend(true)
                }
                viewToReturn = ad
            } else if (item.getType() == "follow_discovery") {
                val followDiscoveryView = inflater.inflate(R.layout.item_follow_discovery_list, group, false) as FollowDiscoveryListView
                followDiscoveryView.sectionViewUsageTracker = usageTracker
                viewToReturn = followDiscoveryView

            } else {
                viewToReturn = null
            }
            // The selector follows inverted: white on inverted pages, grey otherwise.
            if (viewToReturn != null) {
                if (flags.inverted) {
                    viewToReturn.getView().setBackgroundResource(R.drawable.rich_item_white_selector)
                } else {
                    viewToReturn.getView().setBackgroundResource(R.drawable.rich_item_grey_selector)
                }
                return viewToReturn
            }
            // Reached only when no branch produced a view. This placeholder gets no selector
            // background.
            return FlaggedItemView(inflater.getContext(), R.layout.flagged_item)
        }
    }

    /**
     * Per-item layout inputs. The fields are mutable, and createItemView writes hasOpaqueHeader,
     * so a flags object passed to it may come back changed.
     */
    data class ItemViewFlags(
            var area: SectionPageTemplate.Area,
            var inverted: Boolean,
            var hasOpaqueHeader: Boolean,
            var positionInSection: Int,
            var itemsOnPage: Int,
            var positionInGroup: Int)
}
