package flipboard.toolbox

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.support.v4.content.ContextCompat

/**
 * Colors, color filters and tinted drawables.
 */
object ColorUtil {
    /**
     * A filter that paints a drawable in [color], keeping its shape.
     */
    @JvmStatic
    fun createColorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    @JvmStatic
    fun createColorFilter(context: Context, colorRes: Int): ColorFilter = createColorFilter(ContextCompat.getColor(context, colorRes))

    // The same filters, under the names some callers use.
    @JvmStatic
    fun getColor(context: Context, colorRes: Int): ColorFilter = createColorFilter(context, colorRes)

    @JvmStatic
    fun colorFilter(context: Context, colorRes: Int): ColorFilter = createColorFilter(context, colorRes)

    @JvmStatic
    fun makeColorFilter(color: Int): ColorFilter = createColorFilter(color)

    @JvmStatic
    fun toColorFilter(color: Int): ColorFilter = createColorFilter(color)

    @JvmStatic
    fun colorFilterFor(color: Int): ColorFilter = createColorFilter(color)

    /**
     * Paints [drawable] in [color]. The drawable is mutated first so other users of the same
     * resource keep their color; the mutated drawable is returned.
     */
    @JvmStatic
    fun tintDrawable(drawable: Drawable, color: Int): Drawable {
        val mutated = drawable.mutate()
        mutated.colorFilter = createColorFilter(color)
        return mutated
    }

    @JvmStatic
    fun tint(drawable: Drawable, color: Int): Drawable = tintDrawable(drawable, color)

    /**
     * Wraps [drawable] so that touches show a ripple of [color] over it.
     */
    @JvmStatic
    fun addTouchFeedback(drawable: Drawable, color: Int): Drawable = RippleDrawable(ColorStateList.valueOf(color), drawable, null)

    /**
     * Parses a color such as "#ff0000" or "#80ff0000".
     */
    @JvmStatic
    fun parseColor(color: String): Int = Color.parseColor(color)

    /**
     * The color with its brightness lowered by a fifth, for pressed states.
     */
    @JvmStatic
    fun darkerShade(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= 0.8f
        return Color.HSVToColor(Color.alpha(color), hsv)
    }
}
