/*
 * Builds styled text for feed items. buildByline picks a time label through getRelativeTime, which
 * falls back to getFormattedDateTime for older dates, wraps it with the author's name through
 * localized format strings, and passes the result to linkifyText. linkifyText copies any
 * CharSequence into a SpannableString and adds clickable and typeface spans over section-link
 * text, then URL spans over web addresses. Timestamps arrive in seconds and are multiplied by 1000
 * before any millisecond arithmetic.
 */
package flipboard.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import flipboard.core.AppResources.StringRes
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import java.util.concurrent.TimeUnit

/**
 * Returns null when there is neither a date nor an author name; with only a date, the plain time
 * text is returned without spans.
 */
fun FeedItem.buildByline(context: Context, color: Int, font: Typeface?, shortByline: Boolean, consumer: ((FeedSectionLink) -> Unit)?): CharSequence? {
    var timeText: CharSequence? = null

    // add date
    if (!shortByline && dateCreated != 0L) {
        // A zero dateCreated counts as no date, and short bylines never carry a time.
        timeText = getRelativeTime(dateCreated, context)
    }

    // add author
    val authorName = (authorSectionLink?.title) ?: authorDisplayName
    if (authorName != null && !authorName.isBlank()) {
        var author: CharSequence = Format.format(context.getString(StringRes.toc_magazine_byline), authorName)
        if (timeText != null) {
            // When a time exists, it is merged into the author phrase through a second format
            // string, so both end up in one result.
            author = Format.format(context.getString(StringRes.publisher_author_attribution_format), author, timeText)
        }
        // includeAll is false here, so only 'textLink' and 'author' section links can get spans.
        timeText = author.linkifyText(sectionLinks, color, font, false, consumer)
    }
    return timeText
}

/**
 * Get a publish date or duration relative to now. If more that 7 days ago, returns a localized date
 */
fun getRelativeTime(timeSeconds: Long, context: Context): CharSequence {
    // Describe the time as a relative string
    return if (System.currentTimeMillis() - timeSeconds * 1000 <= DateUtils.WEEK_IN_MILLIS) {
        // Clamped at 0, so a timestamp slightly in the future reads as 'just now'. Example: 90
        // minutes ago gives 5,400,000 ms, under a day, so toHours yields 1; 30 hours ago falls
        // into 'yesterday'; 3 days ago gives 3 in the day format.
        val duration = Math.max(0, System.currentTimeMillis() - timeSeconds * 1000)
        when {
            duration < DateUtils.MINUTE_IN_MILLIS -> context.getString(StringRes.just_now)
            duration < DateUtils.HOUR_IN_MILLIS -> Format.format(context.getString(StringRes.n_m_format), TimeUnit.MILLISECONDS.toMinutes(duration))
            duration < DateUtils.DAY_IN_MILLIS -> Format.format(context.getString(StringRes.n_h_format), TimeUnit.MILLISECONDS.toHours(duration))
            duration < DateUtils.DAY_IN_MILLIS * 2 -> context.getString(StringRes.yesterday)
            else -> Format.format(context.getString(StringRes.n_d_format), TimeUnit.MILLISECONDS.toDays(duration))
        }
    } else {
        // Anything older than a week is shown as a date without a time, since isShort is false.
        getFormattedDateTime(timeSeconds, context, false)
    }
}

/**
 * Get a date string in user's locale, with the time of day added when isShort is set
 */
fun getFormattedDateTime(timeSeconds: Long, context: Context, isShort: Boolean): CharSequence {
    var flags = DateUtils.FORMAT_SHOW_DATE
    if (isShort) {
        flags = flags or DateUtils.FORMAT_SHOW_TIME
    }
    return DateUtils.formatDateTime(context, timeSeconds * 1000, flags)
}

fun CharSequence.linkifyText(sectionLinks: List<FeedSectionLink>?,
                             color: Int,
                             tf: Typeface?,
                             includeAll: Boolean,
                             sectionLinkAction: ((FeedSectionLink) -> Unit)?): CharSequence {
    val s = SpannableString.valueOf(this)

    // A null list skips straight to URL detection.
    val filteredSectionLinks = if (includeAll) sectionLinks else sectionLinks?.filter { it.type == "textLink" || it.type == "author" }
    if (filteredSectionLinks != null) {
        for (sectionLink in filteredSectionLinks) {
            val matchText = if (sectionLink.type == "textLink") sectionLink.referringText else sectionLink.title
            if (matchText != null && matchText.isNotEmpty()) {
                // An explicit referringTextLoc offset takes priority; otherwise only the first
                // occurrence is linked, and -1 (not found) skips the link.
                var start = if (sectionLink.referringTextLoc != null && !sectionLink.referringTextLoc.isEmpty()) sectionLink.referringTextLoc[0] else s.indexOf(matchText)

                if (start >= 0) {
                    val end = start + matchText.length
                    if (sectionLinkAction != null) {
                        s.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                sectionLinkAction.invoke(sectionLink)
                            }

                            // updateDrawState does not call the superclass, so only the color is
                            // set and the default link underline is not applied.
                            override fun updateDrawState(ds: TextPaint) {
                                ds.color = color
                            }
                        }, start, end, SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    if (tf != null) {
                        s.setSpan(TypefaceSpan(tf), start, end, SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }
    }
    // mark every web URL in the text with a colored URL span
    val matcher = Patterns.WEB_URL.matcher(s)
    // URL spans are applied after the section-link spans, so a URL inside linked text carries
    // both.
    while (matcher.find()) {
        val start = matcher.start()
        val end = matcher.end()
        s.setSpan(SpanUtil.UrlSpan(matcher.group(), color), start, end, SPAN_INCLUSIVE_EXCLUSIVE)
    }

    return s
}

/**
 * Make a hashtag from the text
 */
fun CharSequence.makeHashtag(): CharSequence {
    val tagSpannable = SpannableStringBuilder()
    val hashtagSpan = HashtagStyleSpan()
    // The builder is empty, so both offsets are 0 and the spans cover only the '#'; with an
    // exclusive end, the appended text stays outside them.
    val hashtagStart = tagSpannable.length
    val typefaceSpan = TypefaceSpan(FlipboardManager.instance.light)
    val start = tagSpannable.length
    tagSpannable.append("#")
    tagSpannable.setSpan(typefaceSpan, start, tagSpannable.length, SPAN_INCLUSIVE_EXCLUSIVE)
    tagSpannable.setSpan(hashtagSpan, hashtagStart, tagSpannable.length, SPAN_INCLUSIVE_EXCLUSIVE)
    tagSpannable.append(this)
    return SpannedString(tagSpannable)
}
