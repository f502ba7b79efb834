/*
 * Delegate function that resolves several ids to a list of views in id order, throwing at the
 * first id that is not found.
 */
package flipboard.gui

import android.view.View
import kotlin.reflect.KProperty

class ViewListFinder<in T>(private val ids: IntArray, private val finder: (T, Int) -> View?) : (T, KProperty<*>) -> List<View> {
    override fun invoke(thisRef: T, desc: KProperty<*>): List<View> {
        val views = ArrayList<View>(ids.size)
        for (id in ids) {
            val view = finder(thisRef, id) ?: throwViewNotFound(id, desc)
            views.add(view)
        }
        return views
    }
}
