/*
 * Turns one flat list of search rows into RecyclerView views of about a dozen kinds, and routes
 * each tap back out to the caller. getItemViewType reads each row's viewType, onCreateViewHolder
 * maps that number to a holder class, and onBindViewHolder casts the row to the subtype that
 * holder expects, so a row's viewType and its class must agree. Taps leave through the six
 * constructor lambdas, except story rows, which open the post themselves through ItemClickHandler.
 * The caller changes the list only through setItems, appendItems or insertItems, each of which
 * sends the matching change notice.
 */
package flipboard.gui.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.resources.AppResources
import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TopicTagView
import flipboard.gui.UsernameTextView
import flipboard.gui.section.ItemClickHandler
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.PostItem
import flipboard.model.SearchResultItem
import flipboard.service.Section
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.Format
import flipboard.toolbox.ViewUtils
import flipboard.util.ContextUtil
import flipboard.util.ImageManager

/**
 * The lambdas are the adapter's only link back to the caller: see-more rows go to the three
 * seeMore callbacks, topic, magazine and general rows go to onItemClicked, and reachEndOfList asks
 * for the next page.
 */
class SearchResultAdapter(private val seeMoreSearch: (category: String, searchType: String, position: Int) -> Unit,
                          private val seeMoreNavigate: (text: String) -> Unit,
                          private val seeMoreSocial: (type: String, position: Int) -> Unit,
                          private val onItemClicked: (position: Int, searchResultItem: SearchResultItem) -> Unit,
                          private val onSocialMoreItemClicked: (id: String) -> Unit,
                          private val reachEndOfList: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Entries are nullable in type, but getItemViewType dereferences them with !!, so every
     * position the RecyclerView asks about must hold a non-null row.
     */
    private var items: List<ResultItem?> = emptyList()

    /**
     * Any number not listed below, including 2 and 7, falls through to a GeneralViewHolder.
     */
    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the ResultItem's viewType value
        return when (viewType) {
            0 -> TopicTagViewHolder(parent)
            1 -> MagazineViewHolder(parent)
            3 -> MoreViewHolder(parent)
            4 -> MoreNavigateViewHolder(parent)
            5 -> HeaderViewHolder(parent)
            6 -> NoResultsViewHolder(parent)
            8 -> LoadingViewHolder(parent)
            9 -> StoryViewHolder(parent)
            10 -> FetchingViewHolder(parent)
            else -> GeneralViewHolder(parent)
        }
    }

    public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch casts this row to the class its holder expects, so a row whose viewType does
        // not match its class throws ClassCastException here; no-results, loading and fetching
        // holders have no branch because their layouts need no data.
        val item = items[position]
        if (holder is HeaderViewHolder) {
            val headerItem = (item as HeaderResultItem)
            holder.titleView.text = headerItem.title.toUpperCase()
            holder.separatorView.visibility = if (headerItem.showSeparator) View.VISIBLE else View.GONE
        } else if (holder is MoreViewHolder) {
            val moreItem = item as MoreResultItem
            holder.moreItem = moreItem
            // The position is kept on the holder at bind time, so a tap reports the index this row
            // had when it was last bound.
            holder.itemPosition = position
            // Social rows show their title as given; other rows put the title into the "see all"
            // string.
            val text = if (moreItem.isSocial) {
                moreItem.title
            } else {
                Format.format(holder.itemView.context.resources.getString(AppResources.StringRes.see_all_search_results), moreItem.title)
            }
            holder.textView.text = text
        } else if (holder is MoreNavigateViewHolder) {
            val moreNavigateItem = item as MoreNavigateResultItem
            holder.moreNavigateItem = moreNavigateItem
            holder.textView.text = Format.format(holder.itemView.context.resources.getString(AppResources.StringRes.see_all_search_results), moreNavigateItem.title)
        } else if (holder is TopicTagViewHolder) {
            val topicTagItem = item as TopicTagResultItem
            val searchResultItem = topicTagItem.searchResultItem
            holder.searchResultItem = searchResultItem
            holder.itemPosition = position
            holder.topicTagView.setTopicText(searchResultItem.title)
        } else if (holder is MagazineViewHolder) {
            val magazineItem = item as MagazineResultItem
            val searchResultItem = magazineItem.searchResultItem
            holder.searchResultItem = searchResultItem
            holder.itemPosition = position
            ImageManager.with(holder.itemView.context).placeholder(AppResources.Drawable2.light_gray_box).withUrl(searchResultItem.imageURL).into(holder.imageView)
            holder.titleView.text = searchResultItem.title
            val byline = if (searchResultItem.magazineAuthor.isNullOrEmpty()) {
                null
            } else {
                Format.format(holder.itemView.context.getString(AppResources.StringRes.toc_magazine_byline), searchResultItem.magazineAuthor)
            }
            ViewUtils.setTextOrGone(holder.authorView, byline)
            ViewUtils.setTextOrGone(holder.metricsView, searchResultItem.metricsDisplay)
        } else if (holder is StoryViewHolder) {
            val storyItem = item as SectionPostSearchItem
            holder.section = storyItem.section
            val postItem = storyItem.postItem
            holder.titleView.text = postItem.title
            // Holders are recycled, so the image is cleared and hidden before the new post is
            // checked; a post with no images would otherwise keep the previous story's picture.
            holder.imageView.clear()
            holder.imageView.visibility = View.GONE
            postItem.images?.let { images ->
                images.firstOrNull()?.let { image ->
                    holder.imageView.visibility = View.VISIBLE
                    ImageManager.with(holder.itemView.context).withImage(image).into(holder.imageView)
                }
            }
            holder.storyItem = postItem
            val context = holder.itemView.context
            val attributionColor = ViewUtils.getColor(context, AppResources.ColorRes.gray_medium)
            // The attribution is built from the bound section and the post's legacy item, in
            // medium gray; an empty result hides the view.
            val attribution = SectionCoverHelper.getAuthorAttribution(context, holder.section, holder.storyItem?.legacyItem, attributionColor, true, false, false)
            ViewUtils.setTextOrGone(holder.attributionView, attribution)
            // Binding the last row asks for more results, but only when that row is a story. The
            // call is posted to run after the current layout pass, since RecyclerView rejects
            // adapter changes made while it is binding. It runs again each time that last row is
            // rebound.
            if (position == items.size - 1) {
                holder.itemView.post { reachEndOfList() }
            }
        } else if (holder is GeneralViewHolder) {
            val generalItem = item as GeneralResultItem
            holder.generalItem = generalItem
            holder.itemPosition = position
            val searchResultItem = generalItem.searchResultItem
            // Favicons get the small icon size and other images the larger result size, set on the
            // view before loading so the request fills the right box.
            val imageDimension = holder.itemView.context.resources.getDimensionPixelSize(
                    if (searchResultItem.isFavicon) AppResources.Dimen.small_icon_size else AppResources.Dimen.search_result_item_image_size)
            val imageLayout = holder.imageView.layoutParams as ViewGroup.LayoutParams
            imageLayout.width = imageDimension
            imageLayout.height = imageDimension
            holder.imageView.layoutParams = imageLayout
            // With no URL the default profile icon is set directly; with a URL it is the
            // placeholder while the circle-cropped image loads.
            if (searchResultItem.imageURL != null) {
                ImageManager.with(holder.itemView.context).circleCrop().placeholder(AppResources.Drawable2.icon_profile_down).withUrl(searchResultItem.imageURL).into(holder.imageView)
            } else {
                holder.imageView.setImageResource(AppResources.Drawable2.icon_profile_down)
            }
            holder.titleView.text = searchResultItem.title
            holder.titleView.setVerifiedType(searchResultItem.verifiedType)
            ViewUtils.setTextOrGone(holder.subtitleView, searchResultItem.description)
        }
    }

    public override fun getItemCount(): Int {
        return items.size
    }

    public override fun getItemViewType(position: Int): Int {
        // The row's own viewType drives onCreateViewHolder, so new row kinds need a number there
        // as well.
        return items[position]!!.viewType
    }

    private inner class MoreViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.search_result_more_item, parent, false)) {
        internal val textView: TextView = itemView.findViewById(AppResources.IdRes.search_result_more_item_text)
        var moreItem: MoreResultItem? = null
        var itemPosition: Int = 0

        init {

            // Social rows call seeMoreSocial with the category and bound position, then pass
            // socialId to onSocialMoreItemClicked only when it is present. Other rows use the
            // category for both arguments when moreResult is null.
            itemView.setOnClickListener(View.OnClickListener {
                val item = moreItem
                item?.let {
                    if (it.isSocial) {
                        seeMoreSocial(it.category, itemPosition)
                        it.socialId?.let { onSocialMoreItemClicked(it) }
                    } else {
                        // The category picks the tab; moreResult is the key the server takes to
                        // send more of that category.
                        seeMoreSearch(it.category, it.moreResult ?: it.category, itemPosition)
                    }
                }
            })
        }
    }

    /**
     * Shares the layout of MoreViewHolder, but a tap passes the row's category, not the title it
     * displays, to seeMoreNavigate.
     */
    private inner class MoreNavigateViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.search_result_more_item, parent, false)) {
        internal val textView: TextView = itemView.findViewById(AppResources.IdRes.search_result_more_item_text)
        var moreNavigateItem: MoreNavigateResultItem? = null

        init {

            itemView.setOnClickListener(View.OnClickListener {
                val item = moreNavigateItem
                item?.let {
                    seeMoreNavigate(it.category)
                }
            })
        }
    }

    private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.search_result_header_item, parent, false)) {
        /**
         * The header title is shown upper-cased, and the separator is collapsed with GONE when the
         * row asks for none.
         */
        val titleView: TextView = itemView.findViewById(AppResources.IdRes.search_result_header_title)
        val separatorView: View = itemView.findViewById(AppResources.IdRes.search_result_header_separator)
    }

    /**
     * Topic, magazine and general holders all report taps the same way, with the bound position
     * and the SearchResultItem. A tap before any bind does nothing.
     */
    private inner class TopicTagViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.search_result_topic_item, parent, false)) {

        var searchResultItem: SearchResultItem? = null
        val topicTagView: TopicTagView = itemView.findViewById(AppResources.IdRes.search_result_topic_tag)
        var itemPosition: Int = 0

        init {

            itemView.setOnClickListener(View.OnClickListener {
                val item = searchResultItem
                item?.let {
                    onItemClicked(itemPosition, item)
                }
            })
        }
    }

    private inner class MagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.search_result_magazine_item, parent, false)) {

        var searchResultItem: SearchResultItem? = null
        internal val imageView: FLMediaView = itemView.findViewById(AppResources.IdRes.search_result_magazine_image_view)
        internal val titleView: TextView = itemView.findViewById(AppResources.IdRes.search_result_magazine_title_text)
        internal val authorView: TextView = itemView.findViewById(AppResources.IdRes.search_result_magazine_author_text)
        internal val metricsView: TextView = itemView.findViewById(AppResources.IdRes.search_result_magazine_metrics_text)
        var itemPosition: Int = 0

        init {

            itemView.setOnClickListener(View.OnClickListener {
                val item = searchResultItem
                item?.let {
                    onItemClicked(itemPosition, item)
                }
            })
        }
    }

    private inner class GeneralViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.search_result_general_item, parent, false)) {
        internal val imageView: FLMediaView = itemView.findViewById(AppResources.IdRes.search_result_general_image_view)
        internal val titleView: UsernameTextView = itemView.findViewById(AppResources.IdRes.search_result_general_title_text)
        internal val subtitleView: TextView = itemView.findViewById(AppResources.IdRes.search_result_general_subtitle_text)
        var itemPosition: Int = 0
        var generalItem: GeneralResultItem? = null

        init {

            itemView.setOnClickListener(View.OnClickListener {
                val item = generalItem
                item?.let {
                    // The search item is read from generalItem at tap time, so it always matches
                    // the row last bound to this holder.
                    onItemClicked(itemPosition, it.searchResultItem)
                }
            })
        }
    }

    /**
     * Unlike other result rows, a story tap opens the post directly, with index 0 and the
     * "main_search" tag. It needs both the section and the post from the last bind; if either is
     * null the tap is ignored.
     */
    private inner class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.search_result_story_item, parent, false)) {

        internal val imageView: FLMediaView = itemView.findViewById(AppResources.IdRes.search_result_story_image_view)
        internal val titleView: TextView = itemView.findViewById(AppResources.IdRes.search_result_story_title_text)
        internal val attributionView: TextView = itemView.findViewById(AppResources.IdRes.search_result_story_attribution_text)
        var section: Section? = null
        var storyItem: PostItem? = null

        init {

            this.itemView.setOnClickListener(View.OnClickListener {
                val theItem = storyItem
                val theSection = section
                if (theItem != null && theSection != null) {
                    ItemClickHandler.openPostItem(theItem, theSection, 0, ContextUtil.getActivity(itemView), false, itemView, "main_search")
                }
            })
        }
    }

    /**
     * No-results and fetching rows are static layouts with nothing bound.
     */
    private class NoResultsViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.search_result_no_results_item, parent, false))

    private class FetchingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.search_result_fetching_item, parent, false))

    /**
     * The spinner is tinted and made visible once, at creation, so recycled loading rows keep that
     * state without rebinding.
     */
    private class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.search_result_loading_view, parent, false)) {

        init {
            itemView.findViewById<FLBusyView>(AppResources.IdRes.search_result_loading_spinner).run {
                indeterminateDrawable.setColorFilter(ColorUtil.createColorFilter(parent.context, AppResources.ColorRes.brand_red))
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Replaces the single row at position with moreItems. Example: five rows, position 2 and three
     * new rows give rows 0 and 1, the three new rows, then rows 3 and 4, six in all. Position must
     * lie in 0..itemCount-1.
     */
    fun insertItems(moreItems: List<ResultItem?>, position: Int): List<ResultItem?> {
        val newItems: MutableList<ResultItem?> = mutableListOf()
        newItems.addAll(this.items.take(position))
        newItems.addAll(moreItems)
        // Counts the rows after position; for the last position that count is 0, so nothing is
        // taken from the tail.
        newItems.addAll(this.items.takeLast(this.itemCount.minus(position + 1)))
        this.items = newItems
        // The removal is reported before the insertion at the same index, matching the order in
        // which the list was rebuilt.
        notifyItemRemoved(position)
        notifyItemRangeInserted(position, moreItems.size)
        return this.items
    }

    /**
     * Keeps the caller's list as given and redraws every row, since no finer change is known.
     */
    fun setItems(resultItems: List<ResultItem?>) {
        this.items = resultItems
        notifyDataSetChanged()
    }

    /**
     * Copies the old rows, then adds the new ones after them. Example: four rows plus three new
     * ones notify an insert of three starting at index 4. The returned list is the adapter's new
     * list.
     */
    fun appendItems(addedItems: List<ResultItem?>): List<ResultItem?> {
        val lastCount = itemCount
        val newItems: MutableList<ResultItem?> = mutableListOf()
        newItems.addAll(this.items)
        newItems.addAll(addedItems)
        this.items = newItems
        notifyItemRangeInserted(lastCount, addedItems.size)
        return this.items
    }
}
