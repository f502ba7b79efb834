package flipboard.gui

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

/**
 * A LinearLayoutManager without predictive item animations, for lists whose rows are rebuilt
 * wholesale while animations may still run.
 */
class FixedLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout) {
    override fun supportsPredictiveItemAnimations() = false
}
