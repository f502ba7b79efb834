/*
 * A contract for something that exposes a view, accepts a title and can be refreshed.
 */
package flipboard.gui

import android.view.View

interface TitledView {
    val view: View

    fun setTitle(title: String)

    fun refresh()
}
