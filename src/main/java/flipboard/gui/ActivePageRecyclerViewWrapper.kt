/*
 * Hosts a RecyclerView inside a PullToRefreshLayout, with a FlipHeaderController floating a header
 * view above them. When the page's active state changes, propagateActive walks the laid-out rows
 * and marks any row with some part showing as active through FlipPageUtils. It records each such
 * row in visibleViewHolders so it is activated and deactivated once. dispatchTouchEvent splits
 * each gesture between the floating view and the refresh layout, carrying touchingFloatingView and
 * downY from ACTION_DOWN to later events.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.flip.FlipPageUtils
import flipboard.toolbox.activation.Activatable
import flipboard.util.ShareHelper.assertOnUiThread
import kotlin.math.abs
import kotlin.math.roundToInt

class ActivePageRecyclerViewWrapper : FrameLayout, Activatable {

    /**
     * Holds the last value passed to propagateActive.
     */
    private var active: Boolean = false
    /**
     * Pixel value from the floatingViewTopOffset attribute; it stays 0 when the attribute is
     * absent.
     */
    private var floatingViewTopOffset: Float = 0f

    /**
     * Created and added in the initializer, so it exists before any constructor body or
     * readAttributes runs.
     */
    val swipeRefreshLayout: PullToRefreshLayout = PullToRefreshLayout(context).apply {
        this@ActivePageRecyclerViewWrapper.addView(this)
    }

    /**
     * Added to the refresh layout, giving this, then swipeRefreshLayout, then recyclerView.
     */
    val recyclerView: RecyclerView = RecyclerView(context).apply {
        id = R.id.activepage_wrapper_recyclerview_id
        swipeRefreshLayout.addView(this)
    }

    /**
     * Must follow recyclerView, since initializers run in order.
     */
    val floatingViewCoordinator: FlipHeaderController = FlipHeaderController(this, recyclerView)

    /**
     * Lazy because the layout manager is attached after construction; the cast throws if, at first
     * use, it is not a LinearLayoutManager.
     */
    private val layoutManager: LinearLayoutManager by lazy { recyclerView.layoutManager as LinearLayoutManager }

    // Set used to keep track of what items user has seen.
    private val visibleViewHolders = mutableSetOf<RecyclerView.ViewHolder>()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(attrs)
    }

    private fun readAttributes(attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.ActivePageRecyclerViewWrapper, 0, 0).apply {
            try {
                // Falls back to the current value and copies the result to the coordinator's
                // startY.
                floatingViewTopOffset = getDimension(R.styleable.ActivePageRecyclerViewWrapper_floatingViewTopOffset, floatingViewTopOffset)
                floatingViewCoordinator.startY = floatingViewTopOffset
            } finally {
                // Recycled in finally, so the TypedArray is returned even when a read throws.
                recycle()
            }
        }
    }

    private fun getVisibleViewsRange(): Pair<Int, Int> {
        // Either end is RecyclerView.NO_POSITION when no rows are laid out.
        return Pair(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition())
    }

    override fun propagateActive(active: Boolean): Boolean {
        this.active = active
        val visibleViewsRange = getVisibleViewsRange()
        // Skips the walk when nothing is laid out.
        if (visibleViewsRange.first != RecyclerView.NO_POSITION && visibleViewsRange.second != RecyclerView.NO_POSITION && visibleViewsRange.first <= visibleViewsRange.second) {
            for (index in visibleViewsRange.first..visibleViewsRange.second) {
                val view = layoutManager.findViewByPosition(index)
                val viewHolder = recyclerView.getChildViewHolder(view)
                if (active) {
                    if (this.active) {
                        val rvRect = Rect()
                        view.getLocalVisibleRect(rvRect)
                        // Example: a 200px-high row with local visible rect top 50 and bottom 200
                        // has its top in view, giving a ratio of 150 * 100 / 200 = 75.
                        val isTopInView = rvRect.top > 0 && rvRect.top < view.height
                        val isBottomInView = view.height - 1 >= rvRect.bottom && 1 <= rvRect.bottom
                        // A fully shown row, with top 0 and bottom 200, passes neither edge test
                        // but gets 100 here. Because of integer division, 1 visible pixel of 200
                        // gives 0, and the row counts as not visible.
                        val isLargerThanWindow = rvRect.top == 0 && rvRect.bottom == view.height
                        // Count a view as visible when its top or bottom edge shows, or when it is shown whole.
                        val visibleRatio =
                                if (isTopInView || isBottomInView) rvRect.height() * 100 / view.height else if (isLargerThanWindow) 100 else 0

                        if (visibleRatio > 0) {
                            // Collect impression
                            assertOnUiThread("ActivePageRecyclerViewWrapper:notifyViewVisible")
                            // The set keeps activation idempotent, so a row that is already active
                            // is not notified again.
                            if (!visibleViewHolders.contains(viewHolder)) {
                                FlipPageUtils.setViewActive(viewHolder.itemView, true)
                                visibleViewHolders.add(viewHolder)
                            }
                        } else {
                            assertOnUiThread("ActivePageRecyclerViewWrapper:notifyViewInvisible")
                            if (visibleViewHolders.contains(viewHolder)) {
                                FlipPageUtils.setViewActive(viewHolder.itemView, false)
                                visibleViewHolders.remove(viewHolder)
                            }
                        }
                    }
                } else {
                    assertOnUiThread("ActivePageRecyclerViewWrapper:notifyViewInvisible")
                    if (visibleViewHolders.contains(viewHolder)) {
                        FlipPageUtils.setViewActive(viewHolder.itemView, false)
                        visibleViewHolders.remove(viewHolder)
                    }
                }
            }
        }

        // Also deactivates rows that left the visible range while still recorded in the set.
        if (!active) {
            visibleViewHolders.forEach { FlipPageUtils.setViewActive(it.itemView, false) }
            visibleViewHolders.clear()
        }

        floatingViewCoordinator.contentView?.view?.let {
            // The header is active only when the page is active and the header is flipped.
            FlipPageUtils.setViewActive(it, active && floatingViewCoordinator.flipped)
        }

        floatingViewCoordinator.flipEnabled = active

        // Returns the state it was given.
        return active
    }

    /** Whether the current touch started on the floating view and still belongs to it. */
    private var touchingFloatingView = false
    /** Where the current touch went down. */
    private var downY = 0

    // A touch that starts on the floating view goes to it until it moves past the touch slop;
    // every other touch goes to the content view.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val coordinator = floatingViewCoordinator
        val x = ev.x.roundToInt()
        val y = ev.y.roundToInt()
        val floatingView = coordinator.contentView?.view
        return when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The hit test on DOWN decides who owns the whole gesture; the refresh layout
                // always gets DOWN so it can take over later.
                touchingFloatingView = coordinator.hitTest(floatingView, x, y)
                if (touchingFloatingView) {
                    downY = y
                    if (floatingView != null) {
                        FlipHeaderController.dispatchOffsetTouch(floatingView, ev)
                    }
                }
                FlipHeaderController.dispatchOffsetTouch(swipeRefreshLayout, ev)
            }
            MotionEvent.ACTION_UP -> {
                // A tap that starts and ends on the floating view goes to it, while the refresh
                // layout gets a cancel so it does not act on the same tap.
                if (touchingFloatingView && coordinator.hitTest(floatingView, x, y)) {
                    if (floatingView != null) {
                        FlipHeaderController.dispatchOffsetTouch(floatingView, ev)
                    }
                    FlipHeaderController.sendCancelTouch(swipeRefreshLayout, ev)
                    true
                } else {
                    // A release elsewhere cancels the floating view's gesture and gives the UP to
                    // the refresh layout.
                    if (touchingFloatingView && floatingView != null) {
                        FlipHeaderController.sendCancelTouch(floatingView, ev)
                    }
                    FlipHeaderController.dispatchOffsetTouch(swipeRefreshLayout, ev)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Example: with touchSlop 16 and DOWN at y 100, a move to 117 gives 17, which is
                // at least 16, so ownership passes to the refresh layout. The floating view is
                // cancelled only once, because the flag is now false.
                if (touchingFloatingView && abs(y - downY) >= coordinator.touchSlop) {
                    touchingFloatingView = false
                    if (floatingView != null) {
                        FlipHeaderController.sendCancelTouch(floatingView, ev)
                    }
                }
                FlipHeaderController.dispatchOffsetTouch(swipeRefreshLayout, ev)
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancels the floating view's gesture and clears ownership before the next DOWN.
                if (touchingFloatingView && floatingView != null) {
                    FlipHeaderController.sendCancelTouch(floatingView, ev)
                }
                touchingFloatingView = false
                FlipHeaderController.dispatchOffsetTouch(swipeRefreshLayout, ev)
            }
            else -> FlipHeaderController.dispatchOffsetTouch(swipeRefreshLayout, ev)
        }
    }
}
