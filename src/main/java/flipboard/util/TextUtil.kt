package flipboard.util

import android.graphics.Typeface
import android.support.v4.text.BidiFormatter
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import flipboard.gui.section.SectionNavigator
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section

/**
 * Builds styled text: section links that open their section when tapped, typeface and color
 * spans, and text that has to fit a width.
 */
object TextUtil {

    /** A clickable span drawn in its color and without underline. A color of 0 keeps the text's. */
    abstract class NoUnderlineClickSpan(var color: Int) : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            if (color != 0) {
                ds.color = color
            }
            ds.isUnderlineText = false
        }
    }

    /** Opens the section of a section link. */
    class LinkSpan(color: Int, private val link: FeedSectionLink, private val usage: String) : NoUnderlineClickSpan(color) {
        override fun onClick(widget: View) {
            SectionNavigator.ofLink(link, null, null).launch(widget.context, usage)
        }
    }

    /**
     * Sends taps on clickable spans of a text view to the span, without making the text selectable
     * or focusable. Touches outside a span are left to the view.
     */
    class LinkTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val textView = v as TextView
            val text = textView.text as? Spanned ?: return false
            val layout: Layout = textView.layout ?: return false
            val action = event.action
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
                return false
            }
            val x = event.x.toInt() - textView.totalPaddingLeft + textView.scrollX
            val y = event.y.toInt() - textView.totalPaddingTop + textView.scrollY
            val line = layout.getLineForVertical(y)
            val offset = layout.getOffsetForHorizontal(line, x.toFloat())
            val spans = text.getSpans(offset, offset, ClickableSpan::class.java)
            if (spans.isEmpty()) {
                return false
            }
            if (action == MotionEvent.ACTION_UP) {
                spans[0].onClick(textView)
            }
            return true
        }
    }

    @JvmStatic
    fun buildSectionLinkText(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, section: Section?, ad: Ad?, usage: String): CharSequence? =
            link(text, sectionLinks, section, usage, 0, false, 0, null)

    @JvmStatic
    fun buildSectionLinkText(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, section: Section?, ad: Ad?, usage: String,
                             maxLength: Int, typeface: Typeface?): CharSequence? =
            link(text, sectionLinks, section, usage, maxLength, false, 0, typeface)

    @JvmStatic
    fun buildSectionLinkText(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, section: Section?, ad: Ad?, usage: String,
                             linkWholeText: Boolean, typeface: Typeface?): CharSequence? =
            link(text, sectionLinks, section, usage, 0, linkWholeText, 0, typeface)

    @JvmStatic
    fun buildSectionLinkText(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, section: Section?, ad: Ad?, usage: String,
                             maxLength: Int, linkWholeText: Boolean, typeface: Typeface?): CharSequence? =
            link(text, sectionLinks, section, usage, maxLength, linkWholeText, 0, typeface)

    @JvmStatic
    fun buildLinkedText(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, section: Section?, ad: Ad?, usage: String,
                        color: Int, typeface: Typeface?): CharSequence? =
            link(text, sectionLinks, section, usage, 0, false, color, typeface)

    /** Links as [buildLinkedText], in white for inverted (dark) backgrounds and black otherwise. */
    @JvmStatic
    fun format(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, section: Section?, ad: Ad?, usage: String,
               inverted: Boolean, typeface: Typeface?): CharSequence? =
            link(text, sectionLinks, section, usage, 0, false, if (inverted) -0x1 else -0x1000000, typeface)

    /**
     * The text, cut to maxLength characters with an ellipsis when maxLength is above 0, with a
     * [LinkSpan] (and the typeface) over each link's text: the referring text of "textLink" links,
     * the title of the others, at its stored location or else its first occurrence. With
     * linkWholeText a link whose text is not found covers the whole text. Links to the section
     * being shown are not linked.
     */
    private fun link(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, section: Section?, usage: String,
                     maxLength: Int, linkWholeText: Boolean, color: Int, typeface: Typeface?): CharSequence? {
        if (text == null) {
            return null
        }
        val cut = if (maxLength > 0 && text.length > maxLength) {
            SpannableStringBuilder(text, 0, maxLength).append("\u2026")
        } else {
            text
        }
        val result = SpannableString.valueOf(cut)
        if (sectionLinks != null) {
            for (link in sectionLinks) {
                if (section != null && section.matchesLink(link)) {
                    continue
                }
                val linkText = if (link.type == "textLink") link.referringText else link.title
                var start = -1
                var end = -1
                if (linkText != null && linkText.isNotEmpty()) {
                    val location = link.referringTextLoc
                    start = if (location != null && location.isNotEmpty()) location[0] else result.indexOf(linkText)
                    end = start + linkText.length
                }
                if (start < 0 || end > result.length) {
                    if (!linkWholeText) {
                        continue
                    }
                    start = 0
                    end = result.length
                }
                result.setSpan(LinkSpan(color, link, usage), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                if (typeface != null) {
                    result.setSpan(TypefaceSpan(typeface), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return result
    }

    /** The item's author name, linked to the author's section when it has one; null without a name. */
    @JvmStatic
    fun getAuthorText(item: FeedItem, section: Section?, usage: String): CharSequence? {
        val name = item.authorDisplayName
        if (name == null || name.isEmpty()) {
            return null
        }
        val authorLink = item.authorSectionLink ?: return name
        return link(name, listOf(authorLink), section, usage, 0, true, 0, null)
    }

    @JvmStatic
    fun appendClickable(builder: SpannableStringBuilder, text: CharSequence, span: ClickableSpan): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    @JvmStatic
    fun appendTypeface(builder: SpannableStringBuilder, text: CharSequence, typeface: Typeface?): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        if (typeface != null) {
            builder.setSpan(TypefaceSpan(typeface), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    @JvmStatic
    fun appendColorSpan(builder: SpannableStringBuilder, text: CharSequence, color: Int): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(ForegroundColorSpan(color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /** Sets the typeface on the first occurrence of part in the builder, if it is there. */
    @JvmStatic
    fun applyTypeface(builder: SpannableStringBuilder, part: String?, typeface: Typeface?): SpannableStringBuilder {
        if (part != null && part.isNotEmpty() && typeface != null) {
            val start = builder.indexOf(part)
            if (start >= 0) {
                builder.setSpan(TypefaceSpan(typeface), start, start + part.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return builder
    }

    /** Lets the text view's clickable spans be tapped. */
    @JvmStatic
    fun makeLinksClickable(textView: TextView) {
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** Lays the view's text out right to left when the app's layout is right to left. */
    @JvmStatic
    fun updateDirection(textView: TextView) {
        val rtl = ShareHelper.isRtlLayout() || BidiFormatter.getInstance().isRtl(textView.text.toString())
        textView.textDirection = if (rtl) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
    }

    /** The width in pixels of the text in the view's paint. */
    @JvmStatic
    fun measureWidth(textView: TextView, text: CharSequence): Int =
            Math.ceil(textView.paint.measureText(text, 0, text.length).toDouble()).toInt()

    /**
     * Shrinks the view's text size, one dp at a time, until the text fits maxWidth or the size
     * reaches minSize (both in pixels).
     */
    @JvmStatic
    fun adjustTextSize(textView: TextView, text: String, maxWidth: Int, minSize: Int, density: Float) {
        val paint = TextPaint(textView.paint)
        var size = textView.textSize
        paint.textSize = size
        while (size > minSize && paint.measureText(text) > maxWidth) {
            size = Math.max(minSize.toFloat(), size - density)
            paint.textSize = size
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
}
