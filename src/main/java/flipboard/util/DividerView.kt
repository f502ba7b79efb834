package flipboard.util

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import flipboard.toolbox.DisplayUtil

/** A thin light gray line across a list, one dp high. */
class DividerView(context: Context) : View(context) {
    init {
        setBackgroundColor(Color.LTGRAY)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(1f, context))
    }
}
