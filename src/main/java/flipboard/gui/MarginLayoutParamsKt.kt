/*
 * Sets start, top, end and bottom margins, then resolves start and end into left and right.
 */
package flipboard.gui

import android.view.ViewGroup.MarginLayoutParams

/**
 * 设置 MarginLayoutParams 的 start end
 */
fun MarginLayoutParams.setMargins(start: Int, top: Int, end: Int, bottom: Int) {
    this.marginStart = start
    this.topMargin = top
    this.marginEnd = end
    this.bottomMargin = bottom
    this.resolveLayoutDirection(this.layoutDirection)
}
