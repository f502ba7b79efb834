/*
 * Positions a floating content view against one pinned Marker item of a RecyclerView. Listeners
 * added at construction record the Marker's adapter position and, on each vertical scroll, record
 * its top and call updateHeader. updateHeader hides the view while the item is off screen and
 * otherwise translates, clamps and elevates it. Nothing happens until contentView is set. The
 * companion helpers forward or cancel touches on a child view.
 */
package flipboard.gui

import android.graphics.Rect
import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import flipboard.core.R
import flipboard.flip.FlipPageUtils
import flipboard.toolbox.DisplayUtil

class FlipHeaderController(private val container: FrameLayout, recyclerView: RecyclerView) {

    private val context = container.context
    /**
     * Cast on first use in updateHeader; any other layout manager type throws ClassCastException
     * there.
     */
    private val layoutManager: LinearLayoutManager by lazy { recyclerView.layoutManager as LinearLayoutManager }

    @JvmField
    val headerView = container.getChildAt(0)
    private val shadowHeight = context.resources.getDimension(R.dimen.elevation_shadow_height)
    val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val hitRect = Rect()

    var startY = 0f
    var contentView: FlipContentView? = null
    var flipEnabled = false
    var flipped = false
    var dragging = false
    var lastState = 0
    /**
     * Pinned item's top within the RecyclerView, refreshed on each vertical scroll while it is
     * attached.
     */
    var restingY = 0
    var pinnedIndex = -1 // position of the pinned item, -1 until one is attached
    /**
     * 0 at startY, 1 at startY minus the content height; updated only while expanded.
     */
    var progress = 0f

    init {

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy != 0) {
                    currentHeader?.let { restingY = it.top }
                    updateHeader()
                }
            }
        })
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val viewHolder = recyclerView.getChildViewHolder(view)
                if (viewHolder is Marker) {
                    currentHeader = viewHolder.itemView
                    pinnedIndex = viewHolder.adapterPosition
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                val viewHolder = recyclerView.getChildViewHolder(view)
                // Only currentHeader is cleared; pinnedIndex survives so updateHeader can still
                // tell above-screen from below-screen.
                if (viewHolder is Marker) {
                    currentHeader = null
                }
            }
        })
    }

    private var currentHeader: View? = null

    /**
     * Whether this view is visible and its hit rect contains the given point.
     *
     * @param x x-coordinate of the point to check in parent coordinates.
     * @param y y-coordinate of the point to check in parent coordinates.
     * @return whether the [View] contains the given point.
     */
    fun hitTest(view: View?, x: Int, y: Int): Boolean {
        if (view == null || view.visibility != View.VISIBLE) {
            return false
        }
        // Overwrites the shared hitRect on every call.
        view.getHitRect(hitRect)
        return hitRect.contains(x, y)
    }

    /**
     * Update the header position and elevation.
     */
    private fun updateHeader() {
        val contentView = contentView ?: return
        val view = contentView.view
        val expanded = contentView.isExpanded
        // Hidden when nothing was pinned, when the item is below the visible rows, or when it is
        // above them while collapsed.
        if (pinnedIndex == -1 || pinnedIndex > layoutManager.findLastVisibleItemPosition() || (pinnedIndex < layoutManager.findFirstVisibleItemPosition() && !expanded)) {
            FlipPageUtils.setFlipEnabled(view, false)
            flipped = false
            view.visibility = View.INVISIBLE
        } else {
            var translationY: Float
            val maxOffset = startY
            val minOffset = startY - contentView.getHeight()

            if (pinnedIndex < layoutManager.findFirstVisibleItemPosition()) {
                // A full screen height up drives an expanded view down to minOffset.
                translationY = -DisplayUtil.getScreenHeight().toFloat()
            } else if (pinnedIndex > layoutManager.findLastVisibleItemPosition()) {
                translationY = DisplayUtil.getScreenHeight().toFloat()
            } else {
                translationY = restingY.toFloat()
            }
            translationY -= view.top
            // Only an expanded view stops at minOffset; nothing stops it above maxOffset.
            view.translationY = if (expanded && translationY < minOffset) minOffset else translationY
            if (expanded) {
                translationY = view.translationY
                if (translationY > maxOffset) {
                    translationY = maxOffset
                }
                // Example: startY 100 and height 300 give offsets 100 and -200; translation 50
                // gives (50-100)/(-300) ≈ 0.17, -200 gives 1, and 150 is capped to 100, giving 0.
                progress = (translationY - maxOffset) / (minOffset - maxOffset)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Shadow only while the expanded view rests exactly at minOffset.
                view.elevation = if (expanded && view.translationY == minOffset) shadowHeight else 0f
            }
            FlipPageUtils.setFlipEnabled(view, flipEnabled)
            flipped = true
            view.visibility = View.VISIBLE
        }
    }

    companion object {

        /**
         * Offset the [MotionEvent] and dispatch to the [View].
         * Does not recycle motion event for caller.
         */
        fun dispatchOffsetTouch(view: View, event: MotionEvent): Boolean {
            // view.x and view.y include translation; e.g. (120, 300) against a view at (20, 100)
            // is sent as (100, 200), then restored for the caller.
            event.offsetLocation(-view.x, -view.y)
            val handled = view.dispatchTouchEvent(event)
            event.offsetLocation(view.x, view.y)
            return handled
        }

        fun sendCancelTouch(view: View, event: MotionEvent) {
            // A copy, so the caller's event keeps its action and remains the caller's to recycle.
            val cancel = MotionEvent.obtain(event)
            cancel.action = MotionEvent.ACTION_CANCEL
            view.dispatchTouchEvent(cancel)
            cancel.recycle()
        }
    }
}
