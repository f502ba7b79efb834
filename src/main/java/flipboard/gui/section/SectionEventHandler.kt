/*
 * Applies section events to an ArticleListener. Started shows the loading page, and FetchStarted
 * either clears everything or shows that page during an update. NewItem queues unread items that
 * aren't shown yet. FetchEnded paginates, may build the favorite cover, removes the loading page
 * or fetches more, and may open a preselected first item.
 */
package flipboard.gui.section

import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import rx.functions.Action1

internal class SectionEventHandler(private val owner: ArticleListener) : Action1<Section.Event> {

    /**
     * NewItem events are queued only after a FetchStarted. Without one, FetchEnded takes all of
     * the section's items at once.
     */
    private var sawFetchStarted: Boolean = false

    override fun call(event: Section.Event) {
        logDebug { "Got event of type ${event.javaClass.simpleName} for ${owner.section.title}" }
        when (event) {
            is Section.Event.Started -> {
                owner.addHeaderGroup()
            }

            is Section.Event.FetchStarted -> {
                sawFetchStarted = true
                // A fresh fetch resets the similar-article inserts, the queue, the pages and the
                // ads. An update keeps them.
                if (!event.endsUpdate) {
                    owner.similarArticleHandler.insertedItems.clear()
                    owner.ungroupedItems = listOf()
                    owner.groups = listOf(owner.headerGroup)
                    owner.adsNeedInit = true
                } else {
                    owner.addHeaderGroup()
                }

            }

            is Section.Event.NewItem -> {

                val sourceURLMap = owner.groupedItemSet.map { it.sourceURL }

                // Items whose sourceURL matches a grouped item are skipped.
                val isFavoriteItem = sourceURLMap.contains(event.item.sourceURL)
                if (sawFetchStarted) {
                    if (!FlipboardManager.instance.user.isReadItem(event.item) && !isFavoriteItem) {
                        owner.addUngroupedItem(event.item)
                    }
                }
            }

            is Section.Event.FetchEnded -> {
                if (!sawFetchStarted) {
                    if (!event.endsUpdate) {
                        owner.groups = listOf(owner.headerGroup)
                        owner.adsNeedInit = true
                    }
                    // Assigning through the setter drops items already on a page.
                    owner.ungroupedItems = owner.section.items
                    logDebug { "Paginating at the end, because we missed the fetch_started" }
                    owner.paginateAll()
                }
                if (owner.favoritesFirst && !owner.isFavoriteCoverFirst()) {
                    val favoriteCover = owner.buildFavoriteCover(owner.ungroupedItems.isNotEmpty())
                    if (favoriteCover != null) {
                        owner.groups = owner.groups.toMutableList().apply { add(0, favoriteCover) }
                    }
                }
                if (owner.section.isFetched) {
                    // Limit 1 lets on-demand sections keep grouping until the queue is empty. The
                    // loading page is then removed.
                    owner.paginate(1)
                    if (owner.groups.contains(owner.headerGroup)) {
                        owner.groups -= owner.headerGroup
                    }
                } else {
                    owner.fetchMoreIfNeeded(owner.pageIndex)
                }
                val activity = owner.getActivity()
                val firstItem = owner.section.items.firstOrNull()
                val validItem = firstItem?.toValidItem()
                // The flag is set before posting so that later FetchEnded events don't launch the
                // item again.
                if (activity != null && validItem != null && firstItem != null && firstItem.preselected && !owner.preselectedItemOpened) {
                    val section = owner.section
                    owner.preselectedItemOpened = true
                    DisplayUtil.post(PreselectedItemRunnable(owner, validItem, section, activity))
                }
            }
        }
    }
}
