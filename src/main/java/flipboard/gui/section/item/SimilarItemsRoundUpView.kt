/*
 * Shows a feed item with a horizontal strip of similar stories beneath it. bindItem creates a new
 * SimilarStoriesAdapter from the item's similar items on every call but adds the spacing
 * decoration only once. setChildView supplies the item view placed above the strip, and click
 * listeners set on this view are forwarded to it. onLayout places the child, then the strip, and
 * records where the strip begins; onInterceptTouchEvent uses that position to leave touches in the
 * strip to the RecyclerView. onActiveChanged toggles impression tracking, reports displayed items,
 * and turns the activity's touch navigation off while visible.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View

import flipboard.core.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.SimilarStoriesAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.filter.BooleanFilter
import flipboard.util.ContextUtil

class SimilarItemsRoundUpView(context: Context) : MarginViewGroup(context), ItemView, BooleanFilter {
    /**
     * feedItem and section are set in bindItem; onActiveChanged reads both, so it must not run
     * before binding.
     */
    lateinit var feedItem: FeedItem
    override fun getItem(): FeedItem = feedItem
    override fun getView(): SimilarItemsRoundUpView = this
    lateinit var section: Section
    /**
     * Replaced on every bind; onActiveChanged switches its impression tracking on and off.
     */
    var adapter: SimilarStoriesAdapter? = null
    private var childView: ItemView? = null
    /**
     * Kept so the decoration is added only once when bindItem runs again on a reused view.
     */
    private var spaceItemDecoration: SpaceItemDecoration? = null

    private val recyclerView: RecyclerView by bindView(this, R.id.similar_items_recycler_view)

    // Don't intercept touch events within the inner RecyclerView.
    private var interceptY = 0
    /**
     * Both are 0 until the first layout, and every event has x and y of at least 0, so until then
     * every down or move is left uncaptured.
     */
    private var interceptX = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.item_round_up, this)
    }

    /**
     * Passed to the adapter only at bind time, so it must be set before bindItem for the adapter
     * to receive it.
     */
    var sectionViewUsageTracker: SectionUsageTracker? = null

    override fun bindItem(section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item
        adapter = SimilarStoriesAdapter(context,
                section,
                item.similarItems ?: emptyList(),
                sectionViewUsageTracker
        )
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val spacing = resources.getDimensionPixelSize(R.dimen.item_space)
        if (spaceItemDecoration == null) {
            spaceItemDecoration = SpaceItemDecoration(spacing)
            recyclerView.addItemDecoration(spaceItemDecoration)
        }
        recyclerView.adapter = adapter
    }

    /**
     * Adds the same spacing on both sides of every item, so neighbours end up 2 * spacing apart.
     */
    class SpaceItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

            outRect.right = spacing
            outRect.left = spacing
        }

    }

    fun setChildView(childViewHolder: flipboard.gui.section.item.ItemView) {
        this.childView = childViewHolder
        addView(childViewHolder.view)
    }

    /**
     * Down and move events at or right of interceptX and at or below interceptY are never
     * intercepted; every other event gets default handling. Example: with b at 600 and a strip 200
     * tall, interceptY is 400, so a move at y 450 stays with the RecyclerView.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        if (ev.actionMasked == MotionEvent.ACTION_DOWN
                && ev.x >= interceptX && ev.y >= interceptY) false
        else if (ev.actionMasked == MotionEvent.ACTION_MOVE
                && ev.x >= interceptX && ev.y >= interceptY) false
        else super.onInterceptTouchEvent(ev)

    /**
     * Does nothing until setChildView has supplied a child.
     */
    override fun setClickListener(id: Int, onClickListener: OnClickListener) {
        childView?.setClickListener(id, onClickListener)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec)

        // Always fills the offered size; the strip is then measured with the parent's own specs.
        setMeasuredDimension(maxWidth, maxHeight)

        measureChildView(recyclerView, widthMeasureSpec, heightMeasureSpec)
        // Child view: available space less our recycler view
        val availableHeight = maxHeight - getHeightWithMargins(recyclerView)
        measureChildView(
                this.childView?.view,
                // Fill available width
                MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                // But not more vertical space than available less what we know the
                // height of the bottom element will be.
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY)
        )

    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val maxWidth = r - l - paddingRight
        // The value layoutVerticalTop returns for the child becomes the strip's top, so the strip
        // sits below the child.
        val top = layoutVerticalTop(this.childView?.view, paddingTop, left, maxWidth, Gravity.CENTER)
        layoutVerticalTop(this.recyclerView, top, left, maxWidth, Gravity.CENTER)
        // Bottom edge minus the strip height marks where the strip starts; interceptX is taken
        // from the left coordinate l.
        interceptY = b - recyclerView.getMeasuredHeight()
        interceptX = l
    }

    /**
     * Reports the round-up item at position 0 and each similar item at its index plus one, but
     * only for indices strictly below the last visible position. Example: with lastPos 2, indices
     * 0 and 1 are reported as positions 1 and 2, and index 2 is skipped.
     */
    override fun onActiveChanged(visible: Boolean): Boolean {
        adapter?.trackImpressions = visible
        if (visible) sectionViewUsageTracker?.trackItemDisplayed(section, feedItem, 0)

        // Can only track items that we're binding to the view.
        var i = 0
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val lastPos = layoutManager.findLastVisibleItemPosition()
        feedItem.similarItems?.forEach {
            val index = i++
            if (visible && index < lastPos) {
                sectionViewUsageTracker?.trackItemDisplayed(section, it, index + 1)
            }
        }
        // Touch navigation stays disabled while this view is visible and is re-enabled when it is
        // not.
        if (visible) {
            ContextUtil.getActivity(this).disableTouchNavigation()
        } else {
            ContextUtil.getActivity(this).enableTouchNavigation()
        }
        return visible
    }

    override fun isFullBleed(): Boolean = false

    /**
     * Always false: top padding is never applied here.
     */
    override fun applyTopPadding(topPadding: Int): Boolean = false
}
