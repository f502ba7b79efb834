/*
 * Builds a bottom-sheet guide for one section: a header with title, avatar, description and an
 * optional options menu, above a list of header, action and article rows. Construction inflates
 * the layout into a view flipper, wires the list and calls loadContent at once, so requests start
 * before show() is ever called. loadContent picks one branch by the kind of section, fills the
 * header and fetches list data on background threads, then hands the finished list to the adapter
 * on the main thread. Nearly every row action and menu callback dismisses the shared
 * switcherDialog.
 */
package flipboard.gui.section

import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import android.widget.ViewFlipper

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.BottomSheetDialog
import flipboard.gui.OverflowMenu
import flipboard.gui.board.addBoardMenuItems
import flipboard.gui.board.addMagazineMenuItems
import flipboard.gui.section.component.SectionMenuActions
import flipboard.io.FavoriteSections
import flipboard.model.BoardsResponse
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.HtmlUtil
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker

/**
 * navFrom is used only when a board source is removed, as the usage origin passed to
 * updateSectionMembership; the secondary constructor fills it with the switcher's own tag.
 */
class SectionContentGuideController(private val activity: FlipboardActivity, private val section: Section,
                                    private val navFrom: String) {
    private val viewFlipper: ViewFlipper = ViewFlipper(activity)
    /**
     * Inflating with the flipper as root attaches the layout as the flipper's first child (page 0)
     * and returns the flipper itself, so the lookups below search the whole flipper.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.section_content_guide, viewFlipper)
    private val header: SectionContentGuideHeaderView =
            contentView.findViewById<View>(R.id.section_content_guide_header) as SectionContentGuideHeaderView
    private val contentList: RecyclerView = contentView.findViewById<View>(R.id.section_content_guide_content) as RecyclerView
    /**
     * The dialog exists from construction but receives the flipper as content only in show().
     */
    private val switcherDialog: BottomSheetDialog = BottomSheetDialog(activity)
    private val adapter: SectionContentAdapter = SectionContentAdapter()

    /**
     * Properties are initialized in declaration order before this block, so header, contentList
     * and adapter already exist when loadContent starts writing to them.
     */
    init {
        contentList.layoutManager = LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false)
        contentList.adapter = adapter
        header.setTitle(section.title)
        // Loading starts in the constructor, so header text and list rows may arrive before or
        // after the dialog is shown.
        loadContent()
    }

    constructor(activity: FlipboardActivity, section: Section) : this(activity, section, "fast_section_switcher") {}

    /**
     * Each call sets the flipper as the dialog content again and submits one more usage event.
     */
    fun show() {
        switcherDialog.setContentView(viewFlipper)
        switcherDialog.setExpandOnShow(true)
        switcherDialog.setCanceledOnTouchOutside(true)
        switcherDialog.show()
        UsageTracker.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section)
                .submit()
    }

    /**
     * The branches are tested in order, so a section that is both a board without root and hidden
     * takes only the first branch; each branch sets the avatar and description in its own way and
     * most fill the list asynchronously.
     */
    private fun loadContent() {
        val user = FlipboardManager.instance.user
        val isCurrentUsersMagazine: Boolean
        if (section.isMagazine) {
            val magazine = user.getMagazine(section.meta.magazineTarget)
            // A magazine missing from the user's own list counts as not owned; otherwise ownership
            // means the magazine author's user id equals the current user's uid.
            isCurrentUsersMagazine = magazine != null && user.uid == magazine.author.userid
        } else {
            isCurrentUsersMagazine = false
        }

        // Example: a non-dynamic, non-hidden topic that is already a favorite shows no button,
        // while the same topic not in favorites shows one.
        header.setOptionsButtonVisibility(
                if (section.meta.dynamicFeed) {
                    // No options menu for dynamic feeds.
                    false
                } else {
                    // Options are shown for hidden sections, the current user's own magazines and sections that are not favorites.
                    section.isHidden || isCurrentUsersMagazine || FavoriteSections.containsSection(section).not()
                }
        )
        // The menu is rebuilt on every click: hidden sections get board items, other magazines get
        // magazine items, and every section then gets the general section items.
        header.onOptionsClick = { optionsButton ->
            OverflowMenu(activity, optionsButton).apply {
                if (section.isHidden) {
                    addBoardMenuItems(activity, section, UsageEvent.MethodEventData.overflow_menu,
                            "fast_section_switcher") {
                        switcherDialog.dismiss()
                    }
                } else if (section.isMagazine) {
                    addMagazineMenuItems(activity, section, UsageEvent.MethodEventData.overflow_menu,
                            "fast_section_switcher") {
                        switcherDialog.dismiss()
                    }
                }
                // Added after any kind-specific items; its callback dismisses the sheet like the
                // others.
                SectionMenuActions.addSectionMenuItems(this, activity, section, UsageEvent.MethodEventData.overflow_menu,
                        "fast_section_switcher", false, false) {
                    switcherDialog.dismiss()
                }
                menu.show()
            }
        }

        // The account may be null, in which case the avatar URL and the byline name are passed as
        // null.
        val account = user.getAccount("flipboard")
        // A board without root shows the current user's own avatar and byline, not the section
        // author's.
        if (section.isBoardWithoutRoot) {
            header.setAvatarUrl(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                    account?.profileImageUrl,
                    Format.format(activity.getString(R.string.toc_magazine_byline), account?.name))

            // Kept as a local function so the remove icon below can rebuild the list from the
            // server's updated response. Only the first board is read; with no results the list is
            // cleared. Example: one board with two subsections gives one action row, one header
            // and two article rows; with no subsections only the action row remains.
            fun populateList(boardsResponse: BoardsResponse) {
                val board = boardsResponse.results.firstOrNull()
                val itemList = ArrayList<Any>()
                if (board != null) {
                    val subsections = board.subsections
                    itemList.add(ActionItem(activity.getString(R.string.add_sources_row_title),
                            activity.getString(R.string.add_sources_row_description),
                            R.drawable.ic_add_source) {
                        switcherDialog.dismiss()
                    })
                    if (subsections.isNotEmpty()) {
                        itemList.add(HeaderItem(activity.getString(R.string.source_magazines_title)))
                        itemList.addAll(subsections.map { topicInfo ->
                            val isProfile = topicInfo.feedType == "profile"
                            // A section object is looked up or created for each subsection so its
                            // author name and images can fill the row.
                            val sourceSection = FlipboardManager.instance.user
                                    .findOrCreateSection(topicInfo.remoteid, topicInfo.feedType, topicInfo.title, topicInfo.service, null)
                            // Prefer the topic image, then the section image, then an image from its items
                            val image = sourceSection.meta.topicImage
                                    ?: sourceSection.tocSection.image
                                    ?: sourceSection.previewItem?.availableImage
                            // Profile feeds get a round image and the avatar placeholder. The
                            // remove icon passes the topic's index in the current subsection list,
                            // and on success the whole list is rebuilt from the returned board.
                            ArticleItem(
                                    title = topicInfo.title,
                                    subtitle = sourceSection.authorName,
                                    image = image,
                                    placeholder = if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                                    roundImage = isProfile,
                                    action = { switcherDialog.dismiss() },
                                    iconRes = R.drawable.dismiss,
                                    iconTint = R.color.gray,
                                    onIconClick = {
                                        updateSectionMembership(activity, false, topicInfo.remoteid, section,
                                                subsections.indexOf(topicInfo), navFrom) { populateList(it) }
                                    }
                            )
                        })
                    }
                }
                // The whole item list is replaced, so a full data-set change is signalled rather
                // than per-row updates.
                adapter.setItems(itemList)
                adapter.notifyDataSetChanged()
            }

            // The request runs on the IO scheduler and is observed on main, so the header
            // description and adapter are changed only on the main thread.
            ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(FlipboardManager.instance.flapClient.fetchBoards(section)))
                    .doOnNext { boardsResponse ->
                        header.setDescription(boardsResponse.results.firstOrNull()?.description)
                        populateList(boardsResponse)
                    }
                    .subscribe(ErrorSubscriber())

        } else if (section.isHidden) {
            // Hidden sections run two independent requests: one for the header description and one
            // for the list rows, finishing in any order.
            header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(FlipboardManager.instance.flapClient.fetchBoards(section)))
                    .doOnNext { response ->
                        val podcastTopics = response.results.first().subsections.take(3)
                        // Example: two topics use the two-topic format with both titles; zero or
                        // one topic falls back to the one-topic format filled with the section's
                        // own title.
                        val description = when (podcastTopics.size) {
                            2 -> {
                                Format.format(activity.resources.getString(R.string.stories_about_2_topics_and_more_html_format), podcastTopics[0].title, podcastTopics[1].title)
                            }
                            3 -> {
                                Format.format(activity.resources.getString(R.string.stories_about_3_topics_and_more_html_format), podcastTopics[0].title, podcastTopics[1].title, podcastTopics[2].title)
                            }
                            else -> {
                                Format.format(activity.resources.getString(R.string.stories_about_1_topic_and_more_html_format), section.title)
                            }
                        }
                        // The format strings hold HTML, which is parsed and flattened to plain
                        // text before display.
                        header.setDescription(HtmlUtil.fromHtml(description).toString())
                    }
                    .subscribe(ErrorSubscriber())

            // The list rows are built on the computation scheduler, then switched to main before
            // the adapter is touched.
            val magazinesQuery = FlipboardManager.instance.flapClient.api.getContentGuide(section.tocSection.remoteid)
            ViewUtils.observeOnComputation(ViewUtils.subscribeOnIo(magazinesQuery))
                    .map { contentGuideResponse ->
                        val itemList = ArrayList<Any>()
                        buildSidebarItems(itemList, contentGuideResponse.sidebarGroups)
                        itemList
                    }
                    .let {
                        ViewUtils.observeOnMain(it)
                                .doOnNext { itemList ->
                                    adapter.setItems(itemList)
                                    adapter.notifyDataSetChanged()
                                }
                                .subscribe(ErrorSubscriber())
                    }
        } else if (section.isMagazine) {
            // The author sees their own account avatar and name; others see the image from the
            // section's profile link and the section's author name.
            if (section.isAuthor(user)) {
                header.setAvatarUrl(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                        account?.profileImageUrl,
                        Format.format(activity.getString(R.string.toc_magazine_byline), account?.name))
            } else {
                header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                        section.meta.profileSectionLink?.image,
                        Format.format(activity.getString(R.string.toc_magazine_byline), section.authorName))
            }

            val description = section.tocSection.description
            val firstItemActivityId = section.coverItem?.itemActivityId
            if (firstItemActivityId != null) {
                // The fetched activities are ignored; the fetch only delays when the description
                // is set, which then happens on completion of that call.
                FlipboardManager.instance.fetchActivity(listOf(firstItemActivityId)) { _ ->
                    header.setDescription(description)
                }
            } else {
                header.setDescription(description)
            }

            val magazineContributors = FlipboardManager.instance.flapClient.api
                    .magazineContributors(section.tocSection.remoteid)
            ViewUtils.observeOnComputation(ViewUtils.subscribeOnIo(magazineContributors))
                    .map { contributorsResponse ->
                        section.contributors = contributorsResponse.contributors
                        val itemList = ArrayList<Any>()
                        val isOwner = section.isAuthor(FlipboardManager.instance.user)
                        // The contributors header appears only when the list is non-empty; for the
                        // owner it also carries an edit button that dismisses the sheet.
                        if (contributorsResponse.contributors.isNotEmpty()) {
                            if (isOwner) {
                                itemList.add(HeaderItem(activity.getString(R.string.contributors_header),
                                        activity.getString(R.string.edit_button)) {
                                    switcherDialog.dismiss()
                                })
                            } else {
                                itemList.add(HeaderItem(activity.getString(R.string.contributors_header)))
                            }
                        }
                        val magazineTarget = section.meta.magazineTarget
                        // Example: a contributor who is not the owner sees the invite row only
                        // when the magazine allows contributors to invite others. The invite row
                        // does not depend on the contributor list, so it can appear without a
                        // header.
                        val canInvite = isOwner || (magazineTarget != null
                                && FlipboardManager.instance.user.isContributor(magazineTarget)
                                && section.meta.magazineContributorsCanInviteOthers)
                        if (canInvite) {
                            itemList.add(ActionItem(activity.getString(R.string.add_contributors_title),
                                    activity.getString(R.string.add_contributors_row_description),
                                    R.drawable.ic_add_source) {
                                switcherDialog.dismiss()
                            })
                        }
                        // When a contributor has no description, the username is shown as the
                        // subtitle.
                        itemList.addAll(contributorsResponse.contributors.map { commentary ->
                            ArticleItem(
                                    title = commentary.authorDisplayName,
                                    subtitle = commentary.authorDescription ?: commentary.authorUsername,
                                    image = Image(SectionCoverHelper.getImageUrl(commentary.authorImage, commentary.service)),
                                    placeholder = R.drawable.avatar_default,
                                    roundImage = true,
                                    action = { switcherDialog.dismiss() }
                            )
                        })
                        itemList
                    }
                    .flatMap { itemList ->
                        ViewUtils.observeOnComputation(section.getSidebarGroups())
                                .map { sidebarGroups ->
                                    buildSidebarItems(itemList, sidebarGroups)
                                    // Sidebar rows are appended to the same list after the
                                    // contributor rows, so contributors always come first, and the
                                    // adapter is updated only once both requests have produced
                                    // results.
                                    itemList
                                }
                    }
                    .let {
                        ViewUtils.observeOnMain(it)
                                .doOnNext { itemList ->
                                    adapter.setItems(itemList)
                                    adapter.notifyDataSetChanged()
                                }
                                .subscribe(ErrorSubscriber())
                    }
        } else if (section.isTopic) {
            header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            // A null follower metric yields a null description.
            section.getMetric("follower")
                    .map { metric ->
                        metric?.let { SectionCoverHelper.getFollowerText(activity, metric) }
                    }
                    .let {
                        ViewUtils.observeOnMain(it)
                                .doOnNext { description -> header.setDescription(description) }
                                .subscribe(ErrorSubscriber())
                    }
        } else if (section.isFlipboardProfile) {
            // User profile page
            val profileSectionLink = section.meta.profileSectionLink
            // Profiles show a large avatar above the title, using the profile link's image.
            header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.LARGE_TOP, profileSectionLink?.image)
            section.getMetric("follower")
                    .map { metric ->
                        var description = metric?.let { SectionCoverHelper.getFollowerText(activity, metric) }
                        val bio = profileSectionLink?.description
                        // Example: follower text "12 followers" and bio "Writer" join with the
                        // separator string; with no metric the bio is used alone, and with a blank
                        // bio the follower text stands alone.
                        if (description == null) {
                            description = bio
                        } else if (bio != null && !bio.isBlank()) {
                            description += activity.getString(R.string.attribution_inline_activity_separator) + bio
                        }
                        description
                    }
                    .let {
                        ViewUtils.observeOnMain(it)
                                .doOnNext { description -> header.setDescription(description) }
                                .subscribe(ErrorSubscriber())
                    }
            // The profile list holds only sidebar groups, built on the computation scheduler and
            // applied on main.
            ViewUtils.observeOnComputation(section.getSidebarGroups())
                    .map { sidebarGroups ->
                        val itemList = ArrayList<Any>()
                        buildSidebarItems(itemList, sidebarGroups)
                        itemList
                    }
                    .let {
                        ViewUtils.observeOnMain(it)
                                .doOnNext { itemList ->
                                    adapter.setItems(itemList)
                                    adapter.notifyDataSetChanged()
                                }
                                .subscribe(ErrorSubscriber())
                    }
        } else {
            // Other sections show an inline avatar and byline only when a profile link exists;
            // otherwise the avatar is hidden.
            val profileSectionLink = section.meta.profileSectionLink
            if (profileSectionLink != null) {
                header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, profileSectionLink.image,
                        Format.format(activity.getString(R.string.toc_magazine_byline), profileSectionLink.title))
            } else {
                header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            }

            header.setDescription(section.tocSection.description)
            ViewUtils.observeOnComputation(section.getSidebarGroups())
                    .map { sidebarGroups ->
                        val itemList = ArrayList<Any>()
                        buildSidebarItems(itemList, sidebarGroups)
                        itemList
                    }
                    .let {
                        ViewUtils.observeOnMain(it)
                                .doOnNext { itemList ->
                                    adapter.setItems(itemList)
                                    adapter.notifyDataSetChanged()
                                }
                                .subscribe(ErrorSubscriber())
                    }
        }
    }

    /**
     * Appends to the caller's list instead of returning a new one, so callers can place these rows
     * after earlier ones. A group is skipped when none of its items is non-null with a remote id;
     * null items and items without one are dropped from shown groups.
     */
    private fun buildSidebarItems(items: MutableList<Any>, sidebarItems: List<SidebarGroup>) {
        sidebarItems.forEach {
            val validItems = it.items.filter { it?.remoteid != null }
            if (validItems.isNotEmpty()) {
                // Example: on a magazine the user does not author, a group with usage type
                // "magazines" gets its title wrapped in the magazines-by format; all other groups
                // keep their own title.
                val title = if (section.isMagazine && !section.isAuthor(FlipboardManager.instance.user) && it.usageType == "magazines") {
                    Format.format(activity.getString(R.string.magazines_by_format), it.title)
                } else {
                    it.title
                }
                items.add(HeaderItem(title))
                items.addAll(validItems.map {
                    ArticleItem(
                            title = it.title,
                            subtitle = it.description,
                            image = it.image,
                            placeholder = R.drawable.light_gray_box,
                            roundImage = false,
                            action = { switcherDialog.dismiss() }
                    )
                })
            }
        }
    }

    // Shows the given view as the next page, optionally expanding the sheet
    private fun pushView(view: View, expand: Boolean) {
        // The view is added at the end, and the displayed index is advanced by one, so the new
        // view is shown only when the flipper was on its last page.
        viewFlipper.addView(view)
        // Animations are set before the index changes so that this switch uses the forward slide.
        viewFlipper.setInAnimation(activity, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(activity, R.anim.slide_out_to_start)
        viewFlipper.displayedChild = viewFlipper.displayedChild + 1
        if (expand) {
            // Only expands; passing false leaves the sheet in its current state.
            switcherDialog.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    // Returns to the first page and removes all pushed views
    private fun showPreviousView() {
        viewFlipper.setInAnimation(activity, R.anim.slide_in_from_start)
        viewFlipper.setOutAnimation(activity, R.anim.slide_out_to_end)
        // The first page is shown before removal so the displayed child is never one being
        // removed; removing from the end keeps indexes stable.
        viewFlipper.displayedChild = 0
        while (viewFlipper.childCount > 1) {
            viewFlipper.removeViewAt(viewFlipper.childCount - 1)
        }
    }

    companion object {

        /**
         * isCollecting picks the add or the remove call for the board; userId and sectionPosition
         * are passed through unchanged. The progress dialog is shown before the request starts and
         * dismissed on both success and error.
         */
        fun updateSectionMembership(activity: FlipboardActivity, isCollecting: Boolean, userId: String, section: Section, sectionPosition: Int, usageNavFrom: String, success: (BoardsResponse) -> Unit) {
            // Show a progress indicator while the board is updated
            activity.progressDialog.setMessage(R.string.editing_magazine_progress_text).setIndeterminate().show()

            // Execute the call
            val s = if (isCollecting) {
                FlipboardManager.instance.flapClient.api
                        .updateBoardAddSection(section.boardId, userId, sectionPosition)
            } else {
                FlipboardManager.instance.flapClient.api
                        .updateBoardRemoveSection(section.boardId, userId, sectionPosition)
            }

            // The success callback runs on the main thread with the updated board, so callers can
            // touch views directly; on error a network-error toast is shown instead.
            ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(s))
                    .doOnNext { boardsResponse ->
                        success(boardsResponse)
                    }
                    .doOnError { _ ->
                        Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
                    }
                    .doOnTerminate {
                        activity.progressDialog.dismiss()
                    }
                    .subscribe(ErrorSubscriber())
        }
    }

}
