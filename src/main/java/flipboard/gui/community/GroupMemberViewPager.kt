package flipboard.gui.community

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * The pager of a group's member lists; swiping between the lists can be turned off, leaving the
 * tabs as the only way to switch.
 */
class GroupMemberViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var disableSwipe = false

    fun setDisableSwipe(disable: Boolean) {
        disableSwipe = disable
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = !disableSwipe && super.onInterceptTouchEvent(event)

    override fun onTouchEvent(event: MotionEvent): Boolean = !disableSwipe && super.onTouchEvent(event)
}
