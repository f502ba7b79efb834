package flipboard.gui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * Plays an animated GIF, decoded as a Movie, in a loop: each draw shows the frame for the time
 * since the first draw, scaled to the bounds, and asks for the next draw.
 */
class MovieDrawable(private val movie: Movie) : Drawable() {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var startTime = 0L

    override fun draw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        if (startTime == 0L) {
            startTime = now
        }
        val duration = movie.duration()
        movie.setTime(if (duration > 0) ((now - startTime) % duration).toInt() else 0)
        val bounds = bounds
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        if (movie.width() > 0 && movie.height() > 0) {
            canvas.scale(bounds.width().toFloat() / movie.width(), bounds.height().toFloat() / movie.height())
        }
        movie.draw(canvas, 0f, 0f, paint)
        canvas.restoreToCount(save)
        invalidateSelf()
    }

    override fun getIntrinsicWidth() = movie.width()

    override fun getIntrinsicHeight() = movie.height()

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
