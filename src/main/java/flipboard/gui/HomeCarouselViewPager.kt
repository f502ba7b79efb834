/*
 * Extends a ViewPager for a home carousel. Page changes made through scrollToPage use a fixed 1500
 * ms duration and an ease-out curve, block all touches until the pager settles, and can queue a
 * callback. A Scroller installed by reflection reads the shared scrollDuration field. A listener
 * added in init resets that field, turns touch back on and runs the queued callback when scrolling
 * goes idle. Separately, scrollEnabled turns off user dragging while children still receive
 * touches.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.widget.Scroller
import flipboard.flip.FlipPageUtils
import flipboard.gui.board.CarouselAdapter
import flipboard.toolbox.activation.Activatable

class HomeCarouselViewPager constructor(
        context: Context,
        attrs: AttributeSet? = null) : ViewPager(context, attrs), Activatable {

    var active: Boolean = false
    /**
     * Quintic ease-out: with t = input - 1 the result is t^5 + 1, so input 0 gives 0, 0.5 gives
     * 0.96875 and 1 gives 1, and most of the distance is covered early.
     */
    private val scrollInterpolator = Interpolator { input ->
        val t = input - 1f
        t * t * t * t * t + 1f
    }

    /**
     * -1 means no override; scrollToPage sets 1500 and the idle listener puts it back to -1.
     */
    private var scrollDuration = -1
    /**
     * While false, dispatchTouchEvent drops every event, so neither the pager nor its children see
     * touches.
     */
    private var touchEnabled = true
    private var pendingAction: (() -> Unit)? = null
    var scrollEnabled = true

    private inner class CarouselScroller(context: Context, scrollInterpolator: Interpolator) : Scroller(context, scrollInterpolator) {
        /*
         * A pending programmatic scroll overrides the duration of every scroll.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            if (scrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        /**
         * The override wins here too, so the fixed duration applies whichever overload the pager
         * calls.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (scrollDuration != -1) scrollDuration else duration)
        }
    }

    init {
        /*
         * Replace ViewPager's scroller through reflection
         */
        try {
            // Writes ViewPager's private mScroller field. If that fails, the exception is
            // swallowed and the stock scroller stays, so scrollDuration and the curve then have no
            // effect.
            val scroller = ViewPager::class.java.getDeclaredField("mScroller")
            scroller.isAccessible = true
            scroller.set(this, CarouselScroller(context, scrollInterpolator))
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }

        this.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {

                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollDuration = -1
                    touchEnabled = true
                    // The action is cleared before it runs, so an action that itself calls
                    // scrollToPage keeps its newly queued action.
                    val next = pendingAction
                    pendingAction = null
                    next?.invoke()
                }
            }
        })
    }

    /**
     * With a CarouselAdapter, the last position (count - 1) toggles the header page's content
     * view; any other position toggles that page. Any other adapter only stores the flag.
     */
    override fun propagateActive(active: Boolean): Boolean {
        this.active = active
        (adapter as? CarouselAdapter)?.let { adapter ->
            val position = adapter.selectedPosition
            if (position == adapter.count - 1) {
                FlipPageUtils.setViewActive(adapter.headerPage?.contentView, active)
            } else {
                adapter.getPage(position)?.setVisible(active, true)
            }
        }
        return active
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!touchEnabled) {
            return false
        } else {
            return super.dispatchTouchEvent(ev)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Unlike touchEnabled, this only stops the pager from intercepting or handling drags;
        // children still get events.
        if (!scrollEnabled) {
            return false
        } else {
            return super.onInterceptTouchEvent(ev)
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!scrollEnabled) {
            return false
        } else {
            return super.onTouchEvent(ev)
        }
    }

    /**
     * Scrolls the carousel to position [page], optionally after [delay] milliseconds.
     * Optionally, runs [action] once the scroll has settled.
     */
    fun scrollToPage(page: Int, delay: Long = 0, action: (() -> Unit)? = null) {
        // Already on the target page: no scroll starts and no idle callback would come, so the
        // action runs right away.
        if (currentItem == page) {
            action?.invoke()
            return
        }
        scrollDuration = 1500
        // Touch is off from this moment, including during any delay, until the pager next goes
        // idle.
        touchEnabled = false
        // An action still queued from an earlier scroll that has not settled runs now rather than
        // being dropped.
        pendingAction?.invoke()
        pendingAction = action
        if (delay > 0) {
            postDelayed({
                setCurrentItem(page)
            }, delay)
        } else {
            setCurrentItem(page)
        }
    }

    override fun canScroll(v: View?, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        /*
         * Children are never reported as scrollable, so the pager always handles the drag itself.
         */
        return false
    }
}
