/*
 * Shows magazines as a two-column vertical grid of tiles inside a RecyclerView built from the
 * given activity. Callers assign groupItems, and the inner adapter reads that list for both its
 * count and its bindings, so the adapter must be notified after each change. Each recycled view
 * holder keeps the item it was last bound to. Its click handlers use that item to open the
 * magazine or to build an overflow menu of section actions.
 */
package flipboard.gui.section.component

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.core.AppResources.IdRes
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.gui.OverflowMenu
import flipboard.gui.findView
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import flipboard.util.IntentLauncher

class MagazineGridView(private val activity: FlipboardActivity) {
    val recyclerView: RecyclerView = RecyclerView(activity)
    val adapter: MagazineAdapter = MagazineAdapter()
    /**
     * Replacing this list does not refresh the grid by itself, because the adapter reads it only
     * when asked for counts or bindings.
     */
    var groupItems: List<MagazineGroupItem> = listOf()

    init {
        recyclerView.layoutManager = GridLayoutManager(activity, 2, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(recyclerView.context, 2))
        recyclerView.adapter = adapter
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    private inner class MagazineViewHolder(parent: ViewGroup)
            : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {
        /**
         * This is set on every bind, so a click that arrives before the first bind would throw
         * because the property is still uninitialized.
         */
        lateinit var groupItem: MagazineGroupItem
        val tileView: MagazineTileView = itemView as MagazineTileView
        val actionMenu by findView<View>(itemView, IdRes.magazine_tile_options)

        init {
            tileView.setOnClickListener {
                IntentLauncher.openMagazine(activity, groupItem.magazine, "profile")
            }
            actionMenu.setOnClickListener {
                val groupItem = groupItem
                val actionView = actionMenu
                val menu = OverflowMenu(activity, actionView)
                val magazine = groupItem.magazine
                // The menu acts on the user's section looked up from the magazine's remote id,
                // feed type, title, service and image URL.
                val section = FlipboardManager.requireInstance().user.getMagazineSection(
                        magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL)
                SectionMenuActions.addSectionMenuItems(menu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile", false)
                menu.menu.show()
            }
        }
    }

    inner class MagazineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = groupItems.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates MagazineViewHolder
            // instances.
            val viewHolder = holder as MagazineViewHolder
            val groupItem = this@MagazineGridView.groupItems[position]
            viewHolder.groupItem = groupItem
            // Placeholders cycle by position
            val placeholderIds = SectionMenuActions.getPlaceholderIds()
            // For example, with three ids, position 4 takes index 1. The list must not be empty,
            // since modulo by zero throws.
            val placeholderId = placeholderIds[position % placeholderIds.size]
            val tileView = viewHolder.tileView
            val magazine = groupItem.magazine
            // Holders are recycled, so the previous image is cleared before the new load, and the
            // fields below are reset for the same reason.
            tileView.backgroundImageView.clear()
            ImageManager.with(tileView.context)
                    .placeholder(placeholderId)
                    .withImage(magazine.image)
                    .into(tileView.backgroundImageView)

            tileView.privateIconView.visibility = View.GONE
            tileView.typeIconView.visibility = View.GONE

            tileView.subtitleTextView.text = ""
            tileView.titleTextView.text = magazine.title
            tileView.optionsIconView.visibility = View.VISIBLE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return MagazineViewHolder(parent)
        }
    }
}
