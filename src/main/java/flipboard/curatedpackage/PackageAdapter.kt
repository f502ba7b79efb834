/*
 * Turns feed items into package rows and shows them in a RecyclerView. createItem maps each
 * ValidItem to a PackageItem, each item's viewType picks the holder and layout, and binding is
 * delegated to the holder's bind. Binding a row near the end of the list asks the action listener
 * to sync more, and getVisibleItems reads the layout manager to return the rows now on screen.
 */
package flipboard.curatedpackage

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.AppResources as R
import flipboard.model.CustomizationsRenderHints
import flipboard.model.FranchiseItem
import flipboard.model.PostItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.toolbox.ReusablePool
import flipboard.util.ErrorReporter

/**
 * Displays items that compose a package.
 */
class PackageAdapter(private val layoutManager: LinearLayoutManager,
                     private val actionHandler: PackageFeedController.ActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The single list behind counts, view types and binding; it is internal, so other code in the
     * module can change it.
     */
    internal val items = mutableListOf<PackageItem>()
    /**
     * One pool, created with 20, is shared by every post holder this adapter creates.
     */
    private val mediaViewReusePile = ReusablePool(20)

    companion object {
        fun createItem(item: ValidItem, franchiseItem: FranchiseItem?, integer: Int?): PackageItem? {
            // The item's own display size wins, then the franchise's, then Medium.
            val size = item.displaySize ?: franchiseItem?.displaySize ?: CustomizationsRenderHints.Size.Medium
            return when (item) {
                is SectionCoverItem -> PackageHeaderItem(item)
                is SectionLinkItem -> SectionItem(item, size)
                is StatusItem -> {
                    // Only the style "intro", taken from the item or else its franchise, makes an
                    // IntroItem; any other status becomes a StatusPackageItem carrying integer.
                    val style = item.style ?: franchiseItem?.style
                    if (style == "intro") {
                        IntroItem(item)
                    } else
                        StatusPackageItem(item, integer)
                }
                is VideoItem -> VideoPackageItem(item, size, integer)
                is PostItem -> PostPackageItem(item, size, integer)
                else -> {
                    // Unsupported types are reported and yield null, so the caller gets no row for
                    // them.
                    ErrorReporter.report(IllegalArgumentException("Coudln't create package item for item of type ${item::class}"), null)
                    null
                }
            }
        }
    }

    override fun getItemViewType(position: Int) = items[position].viewType

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> PackageHeaderViewHolder(parent, actionHandler)
            1 -> CoverViewHolder(parent, actionHandler)
            2 -> GroupHeaderViewHolder(parent)
            3 -> IntroViewHolder(parent, actionHandler)
            // Section rows share one holder class and differ only in layout: 4 small, 5 medium, 6
            // large.
            4, 5, 6 -> {
                val layoutId = when (viewType) {
                    4 -> R.layout.package_item_section_small
                    5 -> R.layout.package_item_section_medium
                    6 -> R.layout.package_item_section_large
                    else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${SectionItemViewHolder::class.java.simpleName}!")
                }
                SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false), actionHandler)
            }
            // Post rows likewise use 7 small, 8 medium and 9 large, and also get the shared media
            // view pool.
            7, 8, 9 -> {
                val layoutId = when (viewType) {
                    7 -> R.layout.package_item_post_small
                    8 -> R.layout.package_item_post_medium
                    9 -> R.layout.package_item_post_large
                    else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${PostItemViewHolder::class.java.simpleName}!")
                }
                PostItemViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false), actionHandler, mediaViewReusePile)
            }
            10 -> {
                val layoutId = R.layout.package_item_status_small
                StatusItemViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false), actionHandler)
            }
            else -> {
                // Any view type outside 0 to 10 fails here at creation.
                throw IllegalArgumentException("View type ($viewType) is not recognized!")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ItemViewHolder

        holder.bind(items[position])

        // Sync more items if the user is getting close to the end of the list.
        if (position + 5 >= items.size - 1) {
            actionHandler.onSync()
        }
    }

    fun getVisibleItems(): List<PackageItem> {
        if (itemCount == 0) return listOf()
        val lastIndex = itemCount - 1
        // The layout manager returns -1 when nothing is laid out, and the clamp turns that into
        // index 0, so the result then holds just the first item.
        val firstIndex = layoutManager.findFirstVisibleItemPosition().coerceIn(0, lastIndex)
        val lastVisibleIndex = layoutManager.findLastVisibleItemPosition().coerceIn(0, lastIndex)
        return items.subList(firstIndex, lastVisibleIndex + 1)
    }
}
