package flipboard.app.flipping

import android.content.Context
import android.view.MotionEvent
import android.view.View
import flipboard.gui.FlipConfigFactory

/**
 * A [FlippingContainer] set up from the app's flip configuration, flipping its pages in the given
 * direction. Overlays shown over the pages are hidden as soon as a flip starts.
 */
abstract class FlipView(context: Context, direction: Direction) : FlippingContainer(context,
        FlipConfigFactory.createConfig().apply { wrapAround = direction == Direction.VERTICAL }) {

    enum class Direction {
        VERTICAL, HORIZONTAL
    }

    /**
     * The cancel distance of a plain flipping container.
     */
    val defaultCancelDistance: Int
        get() = super.getCancelDistance()

    protected abstract fun hasOverlays(): Boolean

    protected abstract fun hideOverlays()

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        val intercept = super.onInterceptTouchEvent(event)
        if (intercept && hasOverlays()) {
            hideOverlays()
        }
        return intercept
    }

    fun addPage(view: View) {
        addFlippableView(view)
    }

    fun addPage(position: Int, page: PageContainer?) {
        addFlippableViewAt(position, page)
    }

    /**
     * @return the view shown on the page at the given index
     */
    fun getViewAt(index: Int): View? = flippableViews[index].child
}
