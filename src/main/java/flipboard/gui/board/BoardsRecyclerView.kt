/*
 * Shows a vertical list that mixes group headers and board rows, all held in a single TopicInfo
 * list. setBoards swaps the list and triggers a full rebind. The adapter picks a row type from
 * each element's runtime class and builds a subtitle for each board. The internal TopicInfo
 * subclasses mark headers, search results that may be related matches, and custom boards, and
 * their class and flags set the colors. Clicks report the bound TopicInfo through onBoardClick.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.res.AppResources
import flipboard.gui.HeaderSpacingItemDecoration
import flipboard.gui.findView
import flipboard.gui.getColor
import flipboard.gui.getDimension
import flipboard.gui.getString
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.ViewUtils

class BoardsRecyclerView : RecyclerView {
    private val followersFormat by getString(AppResources.StringRes.share_this_passion_format)
    private val withOneAndMoreFormat by getString(AppResources.StringRes.vertical_description_with_1_topic)
    private val withTwoAndMoreFormat by getString(AppResources.StringRes.vertical_description_with_2_topics)

    private val marginBetweenGroups by getDimension(AppResources.Dimen.item_space_overflow)
    private val defaultHeaderColor by getColor(AppResources.ColorRes.brand_red)
    private val defaultItemColor by getColor(AppResources.ColorRes.black)
    private val relatedHeaderColor by getColor(AppResources.ColorRes.gray_medium)
    private val relatedItemColor by getColor(AppResources.ColorRes.gray)

    /**
     * The adapter reads the outer boards field directly, so a new list only shows after setBoards
     * notifies it.
     */
    private val boardAdapter = BoardAdapter()
    private var boards: List<TopicInfo> = emptyList()

    var onBoardClick: ((TopicInfo) -> Unit)? = null

    /**
     * All three constructors repeat the same setup, so any change must be made in each.
     */
    constructor(context: Context) : super(context) {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        addItemDecoration(HeaderSpacingItemDecoration(1, resources.getDimensionPixelSize(AppResources.Dimen.home_carousel_scrolling_item_border_inside)))
        overScrollMode = View.OVER_SCROLL_NEVER
        adapter = boardAdapter
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        addItemDecoration(HeaderSpacingItemDecoration(1, resources.getDimensionPixelSize(AppResources.Dimen.home_carousel_scrolling_item_border_inside)))
        overScrollMode = View.OVER_SCROLL_NEVER
        adapter = boardAdapter
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        addItemDecoration(HeaderSpacingItemDecoration(1, resources.getDimensionPixelSize(AppResources.Dimen.home_carousel_scrolling_item_border_inside)))
        overScrollMode = View.OVER_SCROLL_NEVER
        adapter = boardAdapter
    }

    fun setBoards(boardsList: List<TopicInfo>) {
        boards = boardsList
        boardAdapter.notifyDataSetChanged()
    }

    inner class BoardAdapter : RecyclerView.Adapter<ViewHolder>() {
        private val viewTypeHeader = 0
        private val viewTypeItem = 1

        /**
         * Only HeaderInfo elements become headers; every other TopicInfo, marker subclasses
         * included, uses the item layout.
         */
        override fun getItemViewType(position: Int) = if (boards[position] is HeaderInfo) viewTypeHeader else viewTypeItem

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = if (viewType == viewTypeHeader) HeaderViewHolder(parent) else ItemViewHolder(parent)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                // Headers after the first get marginBetweenGroups above them, and the first gets
                // 0. Setting the margin on every bind also resets it on recycled views.
                val info = boards[position] as HeaderInfo
                (holder.itemView.layoutParams as MarginLayoutParams).topMargin = if (position > 0) marginBetweenGroups else 0
                holder.titleTextView.setTextColor(if ((info.isRelatedResult)) relatedHeaderColor else defaultHeaderColor)
                holder.titleTextView.text = info.title
            } else if (holder is ItemViewHolder) {
                val info = boards[position]
                // Gray only for a SearchResultTopicInfo flagged as related; plain TopicInfo and
                // CustomBoardInfo rows get the default color.
                holder.titleTextView.setTextColor(if ((info is SearchResultTopicInfo && info.isRelatedResult)) relatedItemColor else defaultItemColor)
                holder.titleTextView.text = info.title
                val subsections = info.subsections
                // Custom boards are checked first, then subsections, then followers. Subsections
                // titled A and B give the two-topic format even when followers exist, and a single
                // subsection gives the one-topic format. With no subsections, 5 followers give the
                // followers format, and 0 followers give null.
                val s = if (info is CustomBoardInfo) {
                    // A custom board gets an empty string or the placeholder summary, depending on
                    // the manager setting, and never reaches the later cases.
                    if (FlipboardManager.instance.shouldHideCustomBoardSummary()) "" else context.getString(AppResources.StringRes.vertical_create_placeholder_summary)
                } else if (subsections != null && !subsections.isEmpty()) {
                    if (subsections.size > 1)
                        Format.format(withTwoAndMoreFormat, subsections[0].title, subsections[1].title)
                    else Format.format(withOneAndMoreFormat, subsections[0].title)
                } else if (info.followers >= 1) {
                    Format.format(followersFormat, SectionCoverHelper.formatCount(info.followers.toLong()))
                } else null
                ViewUtils.setText(holder.subtitleTextView, s)
                // The click listener is set once per holder, so it reads the current item from
                // this tag on each click.
                holder.itemView.tag = info
            }
        }

        override fun getItemCount() = boards.size
    }

    private inner class HeaderViewHolder(parent: ViewGroup) : ViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.board_list_header, parent, false)) {
        val titleTextView: TextView by findView(AppResources.IdRes.board_list_header_title)
    }

    private inner class ItemViewHolder(parent: ViewGroup) : ViewHolder(LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.board_item, parent, false)) {
        val titleTextView: TextView by findView(AppResources.IdRes.board_item_title)
        val subtitleTextView: TextView by findView(AppResources.IdRes.board_item_subtitle)

        init {
            itemView.setOnClickListener { onBoardClick?.invoke(it.tag as TopicInfo) }
        }
    }

    internal class SearchResultTopicInfo(val isRelatedResult: Boolean) : TopicInfo()

    /**
     * isRelatedResult defaults to false, so a header is red unless it is created for related
     * results.
     */
    internal class HeaderInfo(title: String, val isRelatedResult: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }
    }

    internal class CustomBoardInfo(title: String) : TopicInfo() {
        init {
            this.title = title
        }
    }
}
