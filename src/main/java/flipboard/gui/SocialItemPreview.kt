package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.toolbox.DisplayUtil

/**
 * A compact preview of the item being commented on: its image beside its title and source domain.
 */
class SocialItemPreview(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    val imageView = ImageView(context)
    val titleTextView = FLTextView(context)
    val sourceDomainTextView = FLTextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val imageSize = DisplayUtil.dpToPx(56f, context)
        val space = DisplayUtil.dpToPx(8f, context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(imageView, LayoutParams(imageSize, imageSize))

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        titleTextView.maxLines = 2
        sourceDomainTextView.maxLines = 1
        texts.addView(titleTextView)
        texts.addView(sourceDomainTextView)
        val textParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        textParams.marginStart = space
        addView(texts, textParams)
    }
}
