package flipboard.util

import android.text.TextPaint
import android.text.style.URLSpan
import android.text.style.CharacterStyle

object SpanUtil {

    /** A web link drawn in the given color, without underline. */
    class UrlSpan(url: String, private val color: Int) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }
}

/** Marks a hashtag; it draws the tag in the text's link color. */
class HashtagStyleSpan : CharacterStyle() {
    override fun updateDrawState(tp: TextPaint) {
        tp.color = tp.linkColor
    }
}
