/*
 * Helpers for in-app browsing: one reads whether custom tabs are turned on in the stored
 * preferences, and the other renders a drawable resource into a new bitmap. Both are static on the
 * JVM side, so Java callers can use them directly.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.support.annotation.DrawableRes
import android.support.v4.graphics.drawable.DrawableCompat
import flipboard.service.AppContextHolder
import flipboard.toolbox.ViewUtils

object BrowserUtils {

    @JvmStatic
    fun useCustomTabs(): Boolean {
        // The preference defaults to false when it has never been set.
        return AppContextHolder.getPreferences().getBoolean("pref_key_use_chrome_custom_tabs", false)
    }

    @JvmStatic
    fun drawableToBitmap(context: Context, @DrawableRes drawableResId: Int): Bitmap {
        val drawable = ViewUtils.getDrawable(context, drawableResId)
        // Before Lollipop, the drawable is wrapped for compat handling and mutated, so that
        // drawing it does not change state shared with other uses of the same resource.
        val drawableCompat = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.wrap(drawable).mutate()
        } else {
            drawable
        }

        // The bitmap takes the drawable's intrinsic size, so the drawable must report a positive
        // width and height for createBitmap to succeed.
        val bitmap = Bitmap.createBitmap(drawableCompat.intrinsicWidth, drawableCompat.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawableCompat.setBounds(0, 0, canvas.width, canvas.height)
        drawableCompat.draw(canvas)
        return bitmap
    }
}
