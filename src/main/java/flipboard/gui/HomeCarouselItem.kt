package flipboard.gui

import android.view.MotionEvent
import android.view.View

/**
 * Hands every touch event to each of the listeners in turn, so several gesture trackers see the
 * same stream; the event counts as handled when any of them handled it.
 */
class HomeCarouselItem(private vararg val listeners: View.OnTouchListener) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        var handled = false
        for (listener in listeners) {
            handled = listener.onTouch(v, event) || handled
        }
        return handled
    }
}
