package flipboard.gui

import android.app.Activity
import android.content.Context
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import flipboard.activities.FlipboardActivity
import flipboard.gui.setMargins as setRelativeMargins
import kotlin.properties.ReadOnlyProperty

/*
 * Lazy view, colour, dimension and string lookups under the names callers use beside findView,
 * getColor and getDimension. Views are looked up on first read and the read fails if the id is
 * absent; resources are resolved on first read.
 */

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> = findView(id)

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = findView(id)

/**
 * Looks the view up inside view, for properties of classes that hold a view.
 */
@JvmName("bindViewIn")
fun <V : View> bindView(view: View, id: Int): ReadOnlyProperty<Any, V> =
        LazyProperty { _, desc -> view.findViewById<V>(id) ?: throwViewNotFound(id, desc) }

fun <V : View> findView(view: View, id: Int): ReadOnlyProperty<Any, V> = bindView(view, id)

fun <V : View> findView(activity: Activity, id: Int): ReadOnlyProperty<Any, V> =
        LazyProperty { _, desc -> activity.findViewById<V>(id) ?: throwViewNotFound(id, desc) }

fun getDimension(view: View, id: Int) = view.getDimension(id)

fun getDimension(context: Context, id: Int) = lazy { context.resources.getDimensionPixelSize(id) }

fun getColor(context: Context, id: Int) = lazy { ContextCompat.getColor(context, id) }

fun <V : View> RecyclerView.ViewHolder.bindViews(vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> =
        LazyProperty { holder, desc -> ids.map { holder.itemView.findViewById<V>(it) ?: throwViewNotFound(it, desc) } }

fun <V : View> View.bind(id: Int): ReadOnlyProperty<View, V> = findView(id)

@JvmName("bindIn")
fun <V : View> bind(view: View, id: Int): ReadOnlyProperty<Any, V> = bindView(view, id)

fun <V : View> bind(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any, V> = bindView(holder.itemView, id)

fun <V : View> Activity.createLazyView(id: Int): ReadOnlyProperty<Activity, V> = findView(id)

fun View.bindColor(id: Int) = getColor(id)

fun RecyclerView.ViewHolder.bindColor(id: Int) = lazy { ContextCompat.getColor(itemView.context, id) }

fun Context.lazyColor(id: Int) = lazy { ContextCompat.getColor(this, id) }

fun View.bindDimen(id: Int) = getDimension(id)

@JvmName("bindDimenIn")
fun bindDimen(view: View, id: Int) = view.getDimension(id)

fun View.bindString(id: Int) = getString(id)

fun View.lazyViewString(id: Int) = getString(id)

fun Context.lazyString(id: Int) = lazy { getString(id) }

fun lazyString(view: View, id: Int) = view.getString(id)

fun getInteger2(context: Context, id: Int) = context.getInteger(id)

/**
 * Sets the margins as start, top, end and bottom, so they follow the layout direction.
 */
fun MarginLayoutParams.setAllMargins(start: Int, top: Int, end: Int, bottom: Int) = setRelativeMargins(start, top, end, bottom)

/**
 * Shows message briefly at the bottom of the activity's content.
 */
fun FlipboardActivity.showSnackbar(message: String) {
    Snackbar.make(contentRoot, message, Snackbar.LENGTH_SHORT).show()
}
