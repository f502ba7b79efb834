/*
 * Wraps a PopupMenu and keeps a map from each added MenuItem to its handler, which a single click
 * listener looks up and runs.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import android.view.View

class OverflowMenu(context: Context, anchor: View) {
    val menu = PopupMenu(context, anchor)
    val clickHandlers = mutableMapOf<MenuItem, () -> Unit>()

    init {
        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (clickHandlers.containsKey(item)) {
                    clickHandlers[item]!!.invoke()
                    return true
                }
                // Returning false leaves clicks on items without a handler unconsumed.
                return false
            }
        })
    }

    fun addItem(titleId: Int, enabled: Boolean, clickHandler: () -> Unit) {
        val item = menu.menu.add(titleId).setEnabled(enabled)
        // The title is copied into the content description for accessibility services.
        MenuItemCompat.setContentDescription(item, item.title)
        clickHandlers += item to clickHandler
    }

    /**
     * Items added by title string have no enabled parameter and keep the menu item's default
     * enabled state.
     */
    fun addItem(title: String, clickHandler: () -> Unit) {
        val item = menu.menu.add(title)
        MenuItemCompat.setContentDescription(item, item.title)
        clickHandlers += item to clickHandler
    }
}
