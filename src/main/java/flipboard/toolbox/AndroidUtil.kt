package flipboard.toolbox

import android.content.Context
import android.content.Intent
import android.support.v4.graphics.ColorUtils
import android.text.Spanned
import android.view.View
import android.view.ViewGroup

/**
 * Helpers for views and their positions, colors and the device.
 */
object AndroidUtil {
    @JvmStatic
    fun fromHtml(html: String): Spanned = HtmlUtil.fromHtml(html)

    /**
     * The position of [view] inside its ancestor [root], as x and y.
     */
    @JvmStatic
    fun getRelativeLocation(view: View, root: View): IntArray {
        val viewLocation = IntArray(2)
        val rootLocation = IntArray(2)
        view.getLocationInWindow(viewLocation)
        root.getLocationInWindow(rootLocation)
        return intArrayOf(viewLocation[0] - rootLocation[0], viewLocation[1] - rootLocation[1])
    }

    /**
     * The views inside [root] that are not on the branch from [root] down to [view]: the siblings
     * of [view] and of each of its ancestors below [root].
     */
    @JvmStatic
    fun viewsNotContaining(view: View, root: View): List<View> {
        val views = ArrayList<View>()
        var branch = view
        while (branch !== root) {
            val parent = branch.parent as? ViewGroup ?: break
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                if (child !== branch) {
                    views.add(child)
                }
            }
            branch = parent
        }
        return views
    }

    /**
     * Sets whether the ancestors of [view], up to and including [root], clip their children.
     */
    @JvmStatic
    fun setClipChildren(view: View, root: View, clipChildren: Boolean) {
        var parent = view.parent
        while (parent is ViewGroup) {
            parent.clipChildren = clipChildren
            if (parent === root) {
                break
            }
            parent = parent.parent
        }
    }

    /**
     * [top] drawn over [bottom], as one color.
     */
    @JvmStatic
    fun blendColors(top: Int, bottom: Int): Int = ColorUtils.compositeColors(top, bottom)
    /**
     * [dp] in pixels, unrounded.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean = DisplayUtil.canHandleIntent(context, intent)

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean = DisplayUtil.isPackageInstalled(context, packageName)
}
