package flipboard.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Shader
import com.squareup.picasso.Transformation
import flipboard.toolbox.DisplayUtil

/**
 * Scales the bitmap to cover width x height and crops it to that size around the focal point,
 * given as fractions of the image's width and height. The window is kept inside the image.
 */
class FocusCropTransformation(private val width: Int, private val height: Int, private val focalPoint: PointF) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val scale = Math.max(width.toFloat() / source.width, height.toFloat() / source.height)
        val scaledWidth = Math.max(width, Math.round(source.width * scale))
        val scaledHeight = Math.max(height, Math.round(source.height * scale))
        val scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true)
        val left = clamp(Math.round(focalPoint.x * scaledWidth - width / 2f), scaledWidth - width)
        val top = clamp(Math.round(focalPoint.y * scaledHeight - height / 2f), scaledHeight - height)
        val result = Bitmap.createBitmap(scaled, left, top, width, height)
        if (scaled != source && scaled != result) {
            scaled.recycle()
        }
        if (result != source) {
            source.recycle()
        }
        return result
    }

    private fun clamp(value: Int, max: Int): Int = Math.max(0, Math.min(value, max))

    override fun key(): String = "focus-crop-$width-$height-${focalPoint.x}-${focalPoint.y}"
}

/**
 * Scales the bitmap down, keeping its aspect ratio, to fit inside width x height. A bound of 0 or
 * less stands for the screen's width or height. Smaller bitmaps are left as they are.
 */
class ResizeTransformation(private val width: Int, private val height: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val maxWidth = if (width > 0) width else DisplayUtil.getScreenWidth()
        val maxHeight = if (height > 0) height else DisplayUtil.getScreenHeight()
        val scale = Math.min(maxWidth.toFloat() / source.width, maxHeight.toFloat() / source.height)
        if (scale >= 1f) {
            return source
        }
        val result = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.width * scale)),
                Math.max(1, Math.round(source.height * scale)), true)
        if (result != source) {
            source.recycle()
        }
        return result
    }

    override fun key(): String = "resize-$width-$height"
}

/**
 * Crops the bitmap to the largest centred circle, with a white ring of borderWidth pixels drawn on
 * its edge when borderWidth is above 0. The result keeps alpha outside the circle.
 */
class CircleCropTransformation(private val borderWidth: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        val left = (source.width - size) / 2f
        val top = (source.height - size) / 2f
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(Matrix().apply { setTranslate(-left, -top) })
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = shader
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)
        if (borderWidth > 0) {
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            borderPaint.style = Paint.Style.STROKE
            borderPaint.color = Color.WHITE
            borderPaint.strokeWidth = borderWidth.toFloat()
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, borderPaint)
        }
        source.recycle()
        return result
    }

    override fun key(): String = "circle-crop-$borderWidth"
}
