/*
 * Shows a pull-to-refresh prompt whose arrow flips and whose label switches between two string
 * resources as the refresh threshold is crossed or left. Callers drive it only through
 * setWillRefresh. The two text ids are public so a caller can replace the defaults that every
 * constructor sets.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.gui.findView

class PullToRefreshPage : RelativeLayout {

    var stateNotOverFlipTextId: Int
    var stateOverFlipTextId: Int

    private val arrowView: View by findView<View>(this, R.id.pull_to_refresh_arrow)
    val textView: FLTextView by findView<FLTextView>(this, R.id.pull_to_refresh_text)

    constructor(context: Context) : super(context) {
        stateNotOverFlipTextId = R.string.flip_down_to_refresh
        stateOverFlipTextId = R.string.release_to_refresh
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        stateNotOverFlipTextId = R.string.flip_down_to_refresh
        stateOverFlipTextId = R.string.release_to_refresh
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        stateNotOverFlipTextId = R.string.flip_down_to_refresh
        stateOverFlipTextId = R.string.release_to_refresh
    }

    private var willRefresh: Boolean = false

    /**
     * Acting only on a change keeps the arrow's relative rotations paired: true then false nets 0
     * degrees, while a repeated true would turn it another 180 and leave it pointing the wrong
     * way.
     */
    fun setWillRefresh(willRefresh: Boolean) {
        if (willRefresh != this.willRefresh) {
            this.willRefresh = willRefresh
            if (willRefresh) {
                arrowView.animate().rotationBy(180f).setDuration(300).start()
                textView.setText(stateOverFlipTextId)
            } else {
                arrowView.animate().rotationBy(-180f).setDuration(300).start()
                textView.setText(stateNotOverFlipTextId)
            }
        }
    }
}
