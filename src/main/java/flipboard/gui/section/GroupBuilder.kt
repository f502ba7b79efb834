/*
 * Turns a section's feed items into page groups by choosing a layout template for each page.
 * buildGroups splits a franchise item's children into pages and labels each page with its
 * franchise page number and count. pickBestGroupPair handles one page: it uses a forced template,
 * a numbered-section template or a single-item page where those apply, and otherwise calls
 * buildPage. buildPage scores every allowed template, applies penalties for recently used item
 * types, looks one page ahead, and consumes any pagebox it places. Initialising this object needs
 * a live FlipboardManager instance, because the chosen templates and the toolbar height come from
 * its resources.
 */
package flipboard.gui.section

import android.content.res.Configuration
import flipboard.activities.PreferencesFragment
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.unwrapActivityItem
import flipboard.toolbox.DisplayUtil
import flipboard.util.ErrorReporter
import flipboard.util.Log

object GroupBuilder {
    /**
     * Template scoring is written here only when this log is enabled; the debug block in
     * pickBestGroupPair is skipped otherwise.
     */
    private val templateLog = Log.getLog(Log.defaultEnabled, "templates")
    @JvmStatic
    val defaultTemplate: SectionPageTemplate
    @JvmStatic
    val selectedTemplate: SectionPageTemplate
    /**
     * The resources object is captured when the object is initialised, but the dimension is only
     * read on first use. It is subtracted from the available height in pickBestGroupPair.
     */
    private val toolbarHeight: Int by FlipboardManager.requireInstance().resources.let { resources ->
        lazy { resources.getDimensionPixelSize(R.dimen.action_bar_height) }
    }

    /**
     * Large tablets get the large-tablet template, other tablets get the tablet template, and
     * phones fall back to the default template.
     */
    init {
        defaultTemplate = SectionTemplates.defaultTemplate
        selectedTemplate = if (FlipboardManager.requireInstance().isTablet) {
            if (FlipboardManager.requireInstance().resources.getBoolean(R.bool.is_tablet_large)) {
                SectionTemplates.largeTabletTemplate
            } else {
                SectionTemplates.tabletTemplate
            }
        } else {
            defaultTemplate
        }
    }

    /**
     * Build groups of a franchise item's items, based on its groupRenderHints and groupType
     * @return A list of groups containing the franchise's items
     */
    @JvmStatic
    public fun buildGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<Group>, offset: Int, availableHeight: Int): List<Group> {
        // sectionGroupIndex counts only the groups that were actually produced, so franchise page
        // numbers stay consecutive.
        val result = ArrayList<Group>()
        var sectionGroupIndex = 0

        // filtered items are left out; in a likes franchise, matching activity items are unwrapped
        val contentItems: MutableList<FeedItem> = ArrayList<FeedItem>(franchiseItem.items?.size ?: 0)
        // Every child gets the franchise as its parent group, including children the item filter
        // drops.
        franchiseItem.items?.let { items ->
            for (item in items) {
                if (!FlipboardManager.requireInstance().itemFilter.isFiltered(item)) {
                    // In a likes franchise on a profile the owner's own activity items are shown
                    // as the wrapped content; when unwrapping yields null, the wrapper itself is
                    // kept.
                    if ("likes" == franchiseItem.groupType && item.isActivityItem && section.isProfile() && section.isOwnedBy(item.userid)) {
                        contentItems.add(unwrapActivityItem(item) ?: item)
                    } else {
                        contentItems.add(item)
                    }
                }
                item.parentGroup = franchiseItem
            }
        }

        // Each pass removes the items used by the new page, and the loop runs until nothing is
        // left.
        while (contentItems.isNotEmpty()) {
            // The preferred three-up or four-up layout is only used when at least that template's
            // item count remains. The group is then handed all remaining items and the list is
            // cleared, which ends the loop.
            val useThreeUp = "threeUpCover" == franchiseItem.groupRenderHints?.preferredLayoutStyle &&
                    contentItems.size >= SectionTemplates.threeUpCoverTemplate.numberOfItems

            val useFourUp = "fourUpGrid" == franchiseItem.groupRenderHints?.preferredLayoutStyle &&
                    contentItems.size >= SectionTemplates.fourUpGridTemplate.numberOfItems

            val page: Group? = if (useThreeUp) {
                Group(section, SectionTemplates.threeUpCoverTemplate, contentItems, null, true, offset, availableHeight, true).apply { contentItems.clear() }
            } else if (useFourUp) {
                Group(section, SectionTemplates.fourUpGridTemplate, contentItems, null, true, offset, availableHeight, true).apply { contentItems.clear() }
            } else {
                // A fresh pagebox list is passed, so franchise pages never place pageboxes;
                // portrait is always passed as true.
                val picked = pickBestGroupPair(section, contentItems, precedingGroups, ArrayList<SidebarGroup>(), offset, availableHeight, true)
                contentItems.removeAll(picked.second)
                picked.first
            }

            // Pages are numbered from 0 in build order. For example, three groups get currentPage
            // 0, 1 and 2.
            page?.let { group ->
                group.setFranchise(Franchise(franchiseItem).apply {
                    title = franchiseItem.title
                    franchiseItem.detailSectionLink?.let {
                        remoteId = it.remoteid
                        footerTitle = it.title
                    }
                    currentPage = sectionGroupIndex
                }.also {
                    sectionGroupIndex++
                })
                // Each page carries the ad vendor verification scripts of the franchise's ad
                // holder, or null when there is none.
                group.verifications = franchiseItem.adHolder?.ad?.vendor_verification_scripts
                result.add(group)
            }
        }

        // The total is only known after the loop, so pageCount is set last; in the example above
        // every page gets 3.
        result.forEach { it.franchise.pageCount = result.size }
        return result
    }

    /**
     * Pick the best group to fill with items
     * @param section The section the group belongs to
     * @param items The items that can possibly be packed into a group
     * @param precedingGroups The groups that come before this group (in a given section)
     * @param pageboxes Pageboxes that may be placed on the page
     * @param offset Passed on to the group
     * @param availableHeight Height of the page, before the toolbar height is taken off
     * @return The best group to use, and the items used to fill that group
     */
    @JvmStatic
    fun pickBestGroupPair(section: Section, items: MutableList<FeedItem>, precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>, offset: Int, availableHeight: Int, adjustForLeftRightMargins: Boolean): Pair<Group?, List<FeedItem>> {
        // Empty input gives a null group with no used items.
        if (items.isEmpty()) {
            if (!items.isEmpty()) {
                ErrorReporter.report(
                        IllegalStateException("Brand safety checks caused potential section loading issue"),
                        "There are ${items.size} non-brand safe items. Section EOF: ${section.eof}. There are ${precedingGroups.size} pages."
                )
            }

            return Pair(null, emptyList<FeedItem>())
        }

        var group: Group? = null
        // Template layouts are given the page height minus the toolbar height.
        val height = availableHeight - toolbarHeight
        val isPortrait = FlipboardManager.requireInstance().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val itemsOf: (Group) -> List<FeedItem> = { it.items }
        // a forced template is used whenever there are enough items for it
        val forcedTemplate = PreferencesFragment.forcedSectionTemplate
        // A forced template from the preferences wins whenever enough items remain for it;
        // position numbering and debug scoring are skipped in that case.
        if (forcedTemplate != null && forcedTemplate.numberOfItems <= items.size) {
            group = Group(section, forcedTemplate, items, null, isPortrait, offset, height, adjustForLeftRightMargins)
            return Pair(group, itemsOf(group))
        }

        // Numbered sections always use the device's selected template and bypass template scoring.
        if (section.meta.numbered) {
            group = Group(section, selectedTemplate, items, null, isPortrait, offset, height, adjustForLeftRightMargins)
        } else {
            val first = items.get(0)
            // Only the first item is checked here, so an album or cover further down the list
            // waits for its turn at the front.
            if (first.isAlbum || first.isSectionCover) {
                // albums and section covers get a page of their own
                group = Group(section, defaultTemplate, first, Group.Type.REGULAR)
            }
            if (group == null) {
                group = buildPage(section, items, precedingGroups, pageboxes, offset, height, isPortrait, 1, adjustForLeftRightMargins)
            }
        }
        group?.let {
            // continue numbering after the last numbered preceding group
            var sectionPosition = 0
            // The walk goes from the newest preceding group back, and the first group with a
            // position above 0 decides the result. For example, a previous group at position 3
            // holding 4 items gives 3 + 3 = 6, so this group gets position 7. If no group is
            // numbered, it gets 1.
            for (i in precedingGroups.size - 1 downTo 0) {
                if (sectionPosition == 0) {
                    val previous = precedingGroups[i]
                    if (previous.position > 0) {
                        val lastItemOffset = if (previous.items.size > 0) previous.items.size - 1 else 0
                        sectionPosition = previous.position + lastItemOffset
                    }
                }
            }
            it.position = sectionPosition + 1
        }

        // This fallback applies when buildPage found no usable template. The resulting single-item
        // page does not get the position numbering above.
        if (group == null) {
            group = Group(section, defaultTemplate, items.first(), Group.Type.REGULAR)
        }

        // The caller removes these items from its list, so they must be exactly the items the
        // group holds.
        val usedItems = itemsOf(group)
        // Each item's score is recomputed against its template area only to log the reasoning; the
        // group's own score is not changed.
        if (templateLog.isEnabled) {
            val screenWidth = DisplayUtil.getScreenWidth()
            val screenHeight = DisplayUtil.getScreenHeight()
            val areas = group.template.getAreas(isPortrait)
            templateLog.debug("template %s - %s", group.template.name, group.template.description)
            for (i in 0 until group.items.size) {
                val builder = StringBuilder()
                val item = group.items[i]
                val itemScore = Group.scoreItem(screenWidth, screenHeight, areas[i], section, item, isPortrait, builder)
                templateLog.debug("item score, " + item.hashCode() + ", " + itemScore + ", " + item.type + ", " + item.id + ", " + item.title + ", " + builder)
            }
            templateLog.debug("group score, %d", group.score)
        }
        return Pair(group, usedItems)
    }

    /**
     * Chooses the best-scoring template for the next page from the given items, recursing
     * lookAhead pages deeper. It returns null when no template is allowed or none fits the
     * remaining items. It removes the pagebox it uses from pageboxes.
     */
    private fun buildPage(section: Section, items: MutableList<FeedItem>, precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>, offset: Int, availableHeight: Int, isPortrait: Boolean, lookAhead: Int, adjustForLeftRightMargins: Boolean): Group? {
        val isNytOrFt = section.partnerId == "nytimes" || section.partnerId == "ft"
        // on tablets, the nytimes and ft sections don't use the default template
        val filterDefaultTemplate = isNytOrFt && FlipboardManager.requireInstance().isTablet

        // the first page only takes templates allowed as first page
        val availableTemplates = FlipboardManager.requireInstance().availableTemplates2
                .filter {
                    // When there are no preceding groups this is the first page, so only templates
                    // allowed as a first page remain.
                    precedingGroups.isNotEmpty() || it.isAllowedAsFirstPage(isNytOrFt)
                }
                .filter {
                    !filterDefaultTemplate || it !== defaultTemplate
                }


        // The number of preceding pages is the index this page would get, and it is compared with
        // each pagebox's target index.
        val pageBoxPageIndex = precedingGroups.size
        var pageboxGroup: SidebarGroup? = null

        var needsHeight = true
        // Only the first inline pagebox whose target index has been reached is taken. A pagebox
        // that needs height but has no items is passed over, and later pageboxes are then tried.
        for (pb in pageboxes) {
            // take the first pagebox whose page index has been reached
            if (pageboxGroup == null) {
                val pageboxHints = pb.pageboxHints
                if (pageboxHints != null && pageboxHints.pageIndex <= pageBoxPageIndex) {
                    // only pageboxes shown inline are placed
                    if (pb.showInline) {
                        // Educational module types take no layout height, so they qualify even
                        // when they have no items.
                        needsHeight = !SidebarGroup.RenderHints.EDU_MODULES.contains(pageboxHints.type)
                        if (pb.hasItems() || !needsHeight) {
                            pageboxGroup = pb
                        }
                    }
                }
            }
        }

        // An educational module becomes its own page without any template scoring.
        if (pageboxGroup != null && !needsHeight) {
            // educational modules get a page of their own
            val eduGroup = Group(section, pageboxGroup)
            pageboxes.remove(pageboxGroup)
            return eduGroup
        }

        var bestGroup: Group? = null
        // penalties for repeating an item type, by distance to the earlier page
        val weightedPenalty = if (FlipboardManager.requireInstance().isTablet) {
            intArrayOf(500, 100, 120, 400, 10)
        } else {
            intArrayOf(50, 15, 5, 5)
        }

        for (template in availableTemplates) {
            if (template.numberOfItems > items.size) {
                templateLog.debug("Can't try " + template.name + ", not enough items")
                continue
            }
            if (template.maxFrequency > 0) {
                // A template with maxFrequency 0.25 may appear once every 4 pages. With 5
                // preceding groups, lookBack is min(4, 4) = 4, and groups 4 down to 2 are checked
                // for the same template instance.
                val numberOfPages = Math.ceil((1.0f / template.maxFrequency).toDouble()).toInt()
                val lookBack = Math.min(numberOfPages, precedingGroups.size - 1)
                val overused = ((precedingGroups.size - 1)
                        .downTo(precedingGroups.size - lookBack + 1))
                        .map { precedingGroups[it] }
                        .any { it.template === template }
                if (overused) {
                    templateLog.debug("Can't try " + template.name + ", it was excluded because it was overused")
                    continue
                }
            }
            val candidateGroup = Group(section, template, items, pageboxGroup, isPortrait, offset, availableHeight, adjustForLeftRightMargins)
            templateLog.debug("Trying " + template.name + " with " + items.size + " items left. Initial score is " + candidateGroup.score)
            // penalize proposed group for having the same type of item as recent preceding ones
            outer@ for (i in precedingGroups.size - 1 downTo 0) {
                val previousGroup = precedingGroups[i]
                val distance = precedingGroups.size - i
                if (distance == weightedPenalty.size) {
                    break@outer
                }
                for (s in template.types) {
                    for (s1 in previousGroup.template.types) {
                        if (s == s1) {
                            val penalty = weightedPenalty[distance - 1] / template.types.size
                            candidateGroup.score -= penalty
                        }
                    }

                }
            }
            // With lookAhead 1 from pickBestGroupPair, the nested call receives 0 and does not
            // recurse again. A candidate's score therefore becomes its own score plus the best
            // score of the page that would follow it.
            if (lookAhead > 0) {
                templateLog.debug("Score for " + template.name + " without looking ahead: " + candidateGroup.score)
                // this simulates that the candidate group has been filled,
                // and checks what the best group after it would be
                val excludedItems = ArrayList<FeedItem>(items)
                val bestGroupItems = candidateGroup.items
                excludedItems.removeAll(bestGroupItems)
                val precedingGroupsCopy = ArrayList<Group>(precedingGroups.size + 1)
                precedingGroupsCopy.addAll(precedingGroups)
                precedingGroupsCopy.add(candidateGroup)

                // the candidate's pagebox isn't available to the next page
                val sidebarGroupsCopy = ArrayList<SidebarGroup>(pageboxes)
                // The candidate's pagebox is removed so the simulated next page cannot reuse it.
                candidateGroup.pagebox?.let {
                    sidebarGroupsCopy.remove(it)
                }

                templateLog.debug("Looking ahead " + lookAhead + " pages")
                val nextBestPage = buildPage(section,
                        excludedItems,
                        precedingGroupsCopy,
                        sidebarGroupsCopy,
                        offset,
                        availableHeight,
                        isPortrait,
                        lookAhead - 1,
                        adjustForLeftRightMargins)
                if (nextBestPage != null) {
                    candidateGroup.score = candidateGroup.score + nextBestPage.score
                    templateLog.debug("Score for " + template.name + " after looking ahead: " + candidateGroup.score)
                } else {
                    templateLog.debug("Nothing to look ahead to for " + template.name)
                }
            }
            // Only a strictly higher score replaces the current best, so on a tie the template
            // that comes earlier in the available list is kept.
            if (bestGroup == null || bestGroup.score < candidateGroup.score) {
                bestGroup = candidateGroup
            }
        }
        // the chosen pagebox is used up
        if (pageboxGroup != null) {
            pageboxes.remove(pageboxGroup)
        }
        return bestGroup
    }

    /**
     * Placeholder page shown while content loads.
     */
    @JvmStatic
    fun createLoadingGroup(): Group {
        return Group(Group.Type.LOADING)
    }

    /**
     * Placeholder page for a section with nothing to show.
     */
    @JvmStatic
    fun createNoContentGroup(): Group {
        return Group(Group.Type.NO_CONTENT)
    }

    @JvmStatic
    fun createAdGroup(section: Section, ad: FLAdManager.AdHolder): Group {
        // The ad page is built around a synthetic image item that carries the section's service.
        val item = FeedItem()
        item.type = "image"
        item.service = section.service
        return Group(section, defaultTemplate, item, ad)
    }

    @JvmStatic
    fun createFollowDiscoveryGroup(section: Section): Group {
        // A synthetic item of type follow_discovery fills a regular page built on the default
        // template.
        val feedItem = FeedItem()
        feedItem.type = "follow_discovery"
        return Group(section, defaultTemplate, feedItem, Group.Type.REGULAR)
    }
}
