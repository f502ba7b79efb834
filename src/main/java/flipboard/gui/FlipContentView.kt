/*
 * Gives FlipHeaderController the View, expanded flag and height it positions.
 */
package flipboard.gui

import android.view.View

interface FlipContentView {
    val view: View
    val isExpanded: Boolean
    fun getHeight(): Int
}
