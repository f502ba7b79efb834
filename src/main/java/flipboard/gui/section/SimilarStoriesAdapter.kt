/*
 * RecyclerView adapter that shows a header row followed by one row per similar story. Position 0
 * is the header, and a story at adapter position p comes from items[p-1]. Binding fills the title
 * and publisher and wires a click that opens the item and logs the tap. When trackImpressions is
 * on, attaching a story row to the window reports a display to the optional SectionUsageTracker,
 * which sends each item only once.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.AppResources
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.usage.UsageTracker
import flipboard.util.ContextUtil

class SimilarStoriesAdapter(
        private val context: Context,
        private val section: Section,
        private val items: List<FeedItem>,
        private val usageTracker: SectionUsageTracker?
): RecyclerView.Adapter<RecyclerView.ViewHolder>()  {
    /**
     * This is off by default; rows attached before it is switched on are not reported.
     */
    var trackImpressions: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(parent)
            else -> StoryViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StoryViewHolder) {
            // The index skips the header; for example, position 3 shows items[2].
            val listItemIndex = position - 1
            val item = items[listItemIndex]
            holder.storyTitle.text = item.strippedTitle
            // The publisher is the author section title unless it is missing or contains
            // "cdn.example", in which case SectionCoverHelper's source name is used.
            val sectionName = item.authorSectionLink?.title
                    ?.takeIf { !it.contains("cdn.example") }
                    ?: SectionCoverHelper.getSourceName(item)
            holder.storyPublisher.text = sectionName

            holder.similarStoryView.setOnClickListener {
                // The item only opens when toValidItem returns non-null, but the tap below is
                // logged either way, using the adapter position that counts the header.
                item.toValidItem()?.let { validItem ->
                    val activity = ContextUtil.getActivity(holder.similarStoryView)
                    ItemClickHandler.openPostItem(
                            item = validItem, section = section, index = 0,
                            activity = activity, closeActivity = false,
                            startInfoView = holder.similarStoryView,
                            navFrom = "layout")

                }
                UsageTracker.trackItemTappedAtPosition(section, item, position)
            }
        }
    }

    /**
     * + 1 for header
     */
    override fun getItemCount(): Int {
        return items.size + 1
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // The header gives -1 and NO_POSITION gives -2, and the check below skips both. The
        // position passed on, listItemIndex + 1, equals the adapter position.
        val listItemIndex = holder.adapterPosition - 1
        if (trackImpressions && listItemIndex >= 0) {
            usageTracker?.let {
                it.trackItemDisplayed(section, items[listItemIndex], listItemIndex + 1)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the header; every other position is a story row.
        return when (position) {
            0 -> TYPE_HEADER
            else -> TYPE_STORY
        }
    }

    class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                    .inflate(AppResources.LayoutRes.similar_story, parent, false)) {
        val storyTitle: TextView by bindView(AppResources.IdRes.similar_story_title)
        val storyPublisher: TextView by bindView(AppResources.IdRes.similar_story_publisher)
        val similarStoryView: View by bindView(AppResources.IdRes.similar_story_view)
    }

    class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                    .inflate(AppResources.LayoutRes.similar_story_header, parent, false))

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_STORY = 1
    }
}
