package flipboard.gui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import flipboard.service.FlipboardManager

/**
 * A service's icon, loaded from its URL. It draws nothing until the image has arrived, then fills
 * its bounds with it. Its size is 32dp square.
 */
class ServiceIconDrawable(iconUrl: String?) : Drawable() {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val size = Math.round(32 * FlipboardManager.instance.appContext.resources.displayMetrics.density)
    private var bitmap: Bitmap? = null

    // Picasso keeps only a weak reference to its target, so the drawable holds it.
    private val target = object : Target {
        override fun onBitmapLoaded(loaded: Bitmap, from: Picasso.LoadedFrom) {
            bitmap = loaded
            invalidateSelf()
        }

        override fun onBitmapFailed(errorDrawable: Drawable?) {}

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    }

    init {
        if (!iconUrl.isNullOrEmpty()) {
            Picasso.with(FlipboardManager.instance.appContext).load(iconUrl).into(target)
        }
    }

    override fun draw(canvas: Canvas) {
        bitmap?.let { canvas.drawBitmap(it, null, bounds, paint) }
    }

    override fun getIntrinsicWidth() = size

    override fun getIntrinsicHeight() = size

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
