package flipboard.toolbox

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.TextView
import java.io.File
import java.net.URLEncoder

fun getColor(context: Context, colorRes: Int): Int = ViewUtils.getColor(context, colorRes)

fun Context.getColorCompat(colorRes: Int): Int = ViewUtils.getColor(this, colorRes)

fun Context.getDrawableCompat(drawableRes: Int): Drawable = ViewUtils.getDrawable(this, drawableRes)

/**
 * Shows [text], or hides the view (GONE) when the text is null or empty.
 */
fun TextView.setTextOrGone(text: CharSequence?) = ViewUtils.setTextOrGone(this, text)

fun String?.textEquals(other: String?, ignoreCase: Boolean): Boolean = equals(other, ignoreCase)

fun urlEncode(text: String): String = URLEncoder.encode(text, "UTF-8")

fun Collection<*>?.hasElements(): Boolean = this != null && !isEmpty()

fun Collection<*>?.isNotNullOrEmpty(): Boolean = hasElements()

/**
 * The MIME type that the file's extension stands for, or null.
 */
fun getMimeType(file: File): String? = CompressionUtil.getMimeType(file)
