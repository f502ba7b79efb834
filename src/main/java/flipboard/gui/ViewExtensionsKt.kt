/*
 * Provides property delegates that find child views, plus lazy resource getters. The three
 * findView variants differ only in where the lookup starts, and all share createLazyView. The
 * resource helpers return Kotlin Lazy values, so each lookup runs once on first read.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> View.findView(id: Int): ReadOnlyProperty<View, V> {
    return createLazyView(id) { thisRef: View, viewId ->
        thisRef.findViewById<View>(viewId)
    }
}

fun <V : View> Activity.findView(id: Int): ReadOnlyProperty<Activity, V> {
    return createLazyView(id) { thisRef: Activity, viewId ->
        thisRef.findViewById<View>(viewId)
    }
}

fun <V : View> RecyclerView.ViewHolder.findView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> {
    return createLazyView(id) { thisRef: RecyclerView.ViewHolder, viewId ->
        thisRef.itemView.findViewById<View>(viewId)
    }
}

// Looks the view up on first access and fails if the id is not present
private fun <T, V : View> createLazyView(id: Int, finder: (T, Int) -> View?): LazyProperty<T, V> {
    // A null result reaches throwViewNotFound. Because V is erased, a view of the wrong type fails
    // with a cast error where the property is used, not here.
    return LazyProperty { thisRef, desc ->
        finder(thisRef, id) as V? ?: throwViewNotFound(id, desc)
    }
}

fun View.getColor(id: Int) = lazy { ContextCompat.getColor(context, id) }

fun Context.getColor(id: Int) = lazy { ContextCompat.getColor(this, id) }

fun View.getDimension(id: Int) = lazy { resources.getDimensionPixelSize(id) }

fun Context.getDimension(id: Int) = lazy { resources.getDimensionPixelSize(id) }

fun RecyclerView.ViewHolder.getDimension(id: Int) = lazy { itemView.resources.getDimensionPixelSize(id) }

fun Context.getInteger(id: Int) = lazy { resources.getInteger(id) }


fun View.getString(id: Int) = lazy { resources.getString(id) }

fun RecyclerView.ViewHolder.getString(id: Int) = lazy { itemView.resources.getString(id) }

/**
 * Inside the lambda, getString resolves to Context's own member because members win over
 * extensions, so this does not call itself.
 */
fun Context.getString(id: Int) = lazy { getString(id) }

/**
 * Returning Nothing lets this stand on the right of ?: in the finders.
 */
fun throwViewNotFound(id: Int, desc: KProperty<*>): Nothing =
        throw IllegalStateException("View ID $id for '${desc.name}' not found.")
