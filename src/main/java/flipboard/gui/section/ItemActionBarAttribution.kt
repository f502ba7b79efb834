/*
 * Builds a horizontal attribution row for a feed item, with a face pile, a badge, a title and a
 * subtitle, and fills its text from the feed items being shown. Callers must assign `item` and
 * `section` before calling `buildAttributionText` or `buildSubtitleText`, because both read them
 * to decide which author, retweet, quote or magazine wording applies. The returned text carries
 * spans: a medium typeface for names, a light gray color for usernames, and click spans that open
 * a section through `SectionNavigator`. `setBadge` and the `inverted` setter change only view
 * state. The companion's face-pile helper works from its argument alone and uses no instance
 * state.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.findView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.ViewUtils
import flipboard.util.DateFormatter
import flipboard.util.TextUtil
import flipboard.util.TextUtil.NoUnderlineClickSpan
import flipboard.util.TypefaceSpan

class ItemActionBarAttribution : LinearLayout {
    constructor(context: Context) : super(context) {
        // Each constructor inflates the same layout into this view before setting the avatar size,
        // because `avatarView` is looked up among the inflated children.
        LayoutInflater.from(context).inflate(R.layout.attribution_item_action_bar, this)
        orientation = HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.attribution_item_action_bar, this)
        orientation = HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.attribution_item_action_bar, this)
        orientation = HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    /**
     * These delegates resolve child views by id from the inflated attribution layout.
     */
    internal val avatarView by findView<OverlappingFacePileView>(R.id.attribution_face_pile)
    private val badgeView by findView<AttributionBadgeView>(R.id.attribution_badge)
    internal val titleView by findView<FLTextView>(R.id.attribution_title)
    internal val subtitleView by findView<FLTextView>(R.id.attribution_subtitle)

    /**
     * Both are lateinit: reading either before it is assigned throws
     * `UninitializedPropertyAccessException`, so they must be set before the text builders run.
     */
    internal lateinit var item: FeedItem
    internal lateinit var section: Section
    var inverted = false
        set(value) {
            field = value
            val textColor = ViewUtils.getColor(context, if (value) R.color.white_50 else R.color.black)
            listOf(titleView, subtitleView).forEach {
                it.setTextColor(textColor)
                it.setLinkHighlight(value)
            }
        }

    internal fun setBadge(item: FeedItem) {
        // Flags are checked in order add, like, tweet and the first match wins, so an item that is
        // both an add and a like gets the ADD badge.
        val attributionType = when {
            item.isAttributionAdd -> AttributionBadgeView.AttributionType.ADD
            item.isAttributionLike -> AttributionBadgeView.AttributionType.LIKE
            item.isAttributionTweet -> AttributionBadgeView.AttributionType.TWEET
            else -> null
        }
        if (attributionType != null) {
            badgeView.setAttribution(attributionType)
            badgeView.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so the badge takes no space when no attribution type
            // applies.
            badgeView.visibility = View.GONE
        }
    }

    /**
     * Show the list of people who shared this item.
     */
    fun buildAttributionText(items: List<FeedItem>): CharSequence {
        val result = SpannableStringBuilder()
        val firstItem = items.first()
        val primaryItem = item.primaryItem

        if (primaryItem.isRetweetText) {
            val originalPost = firstItem.findOriginal()
            // For a retweet, the author shown is the original of the first item, not of `item`.
            result.append(TextUtil.getAuthorText(originalPost, section, "layout"))
            originalPost.authorUsername?.let {
                result.append(" ").append(formatUsername(it))
            }
        } else if (item.isStatus && item.isAttributionAdd && item.findOriginal() != item) {
            // Show the author of the original post.
            val originalPost = item.findOriginal()
            // The author text is added only when a display name exists, but the username is added
            // on its own, so the result can start with a space.
            originalPost.authorDisplayName?.let { result.append(TextUtil.getAuthorText(originalPost, section, "layout")) }
            originalPost.authorUsername?.let {
                result.append(" ").append(formatUsername(it))
            }
        } else if (firstItem.isAttributionTweet && primaryItem.findOriginal() != primaryItem) {
            // If the author belongs to this section, show the name in bold instead of the author text.
            if (isAuthorInSection(item, section)) {
                // A null display name becomes an empty string, giving a zero-length bold span.
                result.append(SpannableStringBuilder(item.authorDisplayName.orEmpty()).apply {
                    setSpan(TypefaceSpan(FlipboardManager.requireInstance().medium), 0, length, 0)
                })
            } else {
                item.authorDisplayName?.let { result.append(TextUtil.getAuthorText(item, section, "layout")) }
            }
            item.authorUsername?.let {
                result.append(" ").append(formatUsername(it))
            }
        } else if (items.size == 1) {
            TextUtil.getAuthorText(firstItem, section, "layout")?.let {
                result.append(it)

                if (firstItem.isAttributionTweet) {
                    firstItem.authorUsername?.let { username ->
                        result.append(" ").append(formatUsername(username))
                    }
                }
            }
        } else if (items.size > 1) {
            firstItem.authorDisplayName?.let { firstUser ->
                if (firstUser.isNotEmpty()) {
                    // Exactly two items use the singular format and more than two use the plural;
                    // the count passed is the number of other people, so four items give the first
                    // name and 3.
                    val strResourceId = if (items.size > 2) R.string.multiple_person_like_plural_format else R.string.multiple_person_like_singular_format
                    result.append(Format.format(resources.getString(strResourceId), firstUser, items.size - 1))

                    // The click and typeface spans cover the first occurrence of the name in the
                    // formatted text.
                    val start = result.indexOf(firstUser)
                    object : NoUnderlineClickSpan(Color.BLACK) {
                        override fun onClick(widget: View) {
                            // Tapping does nothing when the first item has no author section link.
                            firstItem.authorSectionLink?.let {
                                SectionNavigator.ofLink(it, null, null).launch(context, "layout")
                            }
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            // Forces the span's own color onto the paint, so the link keeps the
                            // given color and draws no underline.
                            ds.color = color
                        }
                    }.let {
                        result.setSpan(it, start, start + firstUser.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    result.setSpan(TypefaceSpan(FlipboardManager.requireInstance().medium), start, start + firstUser.length, 0)
                }
            }
        }

        return result
    }

    /**
     * Formats the username with its template and colors the whole result light gray.
     */
    private fun formatUsername(userName: String) = SpannableString(Format.format(context.getString(R.string.flipboard_username_format), userName)).apply {
        setSpan(ForegroundColorSpan(ViewUtils.getColor(context, R.color.gray_light)), 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }

    /**
     * Show details from the attribution tweet, like, or add.
     */
    internal fun buildSubtitleText(items: List<FeedItem>): CharSequence? {
        val firstItem = items.first()
        val primaryItem = item.primaryItem

        val subtitleFromInnerItem: CharSequence? = when {
            primaryItem.isRetweetText -> {
                val displayName = primaryItem.authorDisplayName
                // A null or empty display name is returned as is, without the retweet wording.
                if (displayName.isNullOrEmpty()) {
                    displayName
                } else when {
                    isAuthorInSection(primaryItem, section) -> {
                        val styledAuthorName = SpannableStringBuilder(displayName)
                        styledAuthorName.setSpan(TypefaceSpan(FlipboardManager.requireInstance().medium), 0, styledAuthorName.length, 0)
                        primaryItem.authorUsername?.let {
                            styledAuthorName.append(" ").append(formatUsername(it))
                        }
                        styledAuthorName.formatWithSubtitle(R.string.attribution_retweet_subtitle)
                    }
                    else -> TextUtil.getAuthorText(primaryItem, section, "layout")
                            ?.formatWithSubtitle(R.string.attribution_retweet_subtitle)
                }
            }
            primaryItem.isAttributionTweet && primaryItem.findOriginal() != primaryItem -> {
                val originalPost = primaryItem.findOriginal()
                val styledAuthorName = SpannableStringBuilder(originalPost.authorDisplayName.orEmpty())
                styledAuthorName.setSpan(TypefaceSpan(FlipboardManager.requireInstance().medium), 0, styledAuthorName.length, 0)
                originalPost.authorUsername?.let {
                    styledAuthorName.append(" ").append(formatUsername(it))
                }
                styledAuthorName.formatWithSubtitle(R.string.attribution_quote_tweet_subtitle)
            }
            firstItem.isAttributionAdd -> {
                val magazine = firstItem.magazineSectionLink
                val magazineTitle = magazine?.title
                // The magazine link is shown only for a non-blank title whose magazine is not this
                // section's own table-of-contents section.
                if (!magazineTitle.isNullOrBlank() && section.tocSection.remoteid != magazine?.remoteid) {
                    val template = context.resources.getString(R.string.added_to_magazine_format)

                    // Make the magazine title a link to the magazine
                    val magazineLink = object : NoUnderlineClickSpan(ViewUtils.getColor(context, R.color.brand_red)) {
                        override fun onClick(widget: View) {
                            SectionNavigator.ofLink(magazine, null, null).launch(context, "layout")
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = color
                        }
                    }
                    // The title starts where `%s` sits in the template, because formatting leaves
                    // the text before it unchanged; for a template "Added to %s" the span starts
                    // at 9.
                    val start = template.indexOf("%s")
                    val text = Format.format(template, magazineTitle)
                    SpannableStringBuilder(text).apply {
                        setSpan(magazineLink, start, start + magazineTitle.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        setSpan(TypefaceSpan(FlipboardManager.requireInstance().medium), start, start + magazineTitle.length, 0)
                    }
                } else {
                    // No magazine title, or added to this section: just say it was added.
                    context.resources.getString(R.string.added_this_story)
                }
            }
            firstItem.isAttributionLike -> context.resources.getString(R.string.liked_this_story)
            // The author section's short summary is used when it is non-empty; otherwise the
            // generic tweeted wording is used.
            firstItem.isAttributionTweet -> firstItem.authorSectionLink?.shortSummary?.takeIf { it.isNotEmpty() }
                    ?: context.resources.getString(R.string.tweeted_this_story)
            else -> null
        }

        return if (firstItem.dateCreated > 0) {
            // `dateCreated` is multiplied by 1000 because it holds seconds and the formatter is
            // given milliseconds.
            val dateCreated = DateFormatter.getRelativeTime(context, firstItem.dateCreated * 1000, true)
            when (subtitleFromInnerItem) {
                null -> dateCreated
                else -> {
                    // Span with its range, to copy it onto the formatted text
                    class SpanRange(val span: Any, val start: Int, val end: Int)

                    // `Format.format` returns text without spans, so each span of the inner
                    // subtitle is recorded with its start and end before formatting.
                    val spanRanges: List<SpanRange>? = (subtitleFromInnerItem as? Spannable)?.getSpans(0, subtitleFromInnerItem.length, Any::class.java)
                            ?.map {
                                val start = (subtitleFromInnerItem as Spannable).getSpanStart(it)
                                val end = subtitleFromInnerItem.getSpanEnd(it)
                                SpanRange(it, start, end)
                            }
                    Format.format(context.getString(R.string.publisher_author_attribution_format), subtitleFromInnerItem, dateCreated).let {
                        when (spanRanges) {
                            null -> it
                            else -> SpannableString(it).apply {
                                spanRanges.forEach {
                                    // Each recorded span is applied again at its recorded offsets,
                                    // unshifted, with flags 0.
                                    setSpan(it.span, it.start, it.end, 0)
                                }
                            }
                        }
                    }
                }
            }
        } else subtitleFromInnerItem
    }

    /**
     * Returns true when the section's table-of-contents remote id contains the author's section
     * remote id as a substring, and false when the author has no section link or remote id.
     */
    private fun isAuthorInSection(item: FeedItem, section: Section) = item.authorSectionLink?.remoteid?.let {
        section.tocSection.remoteid.contains(it)
    } ?: false

    /**
     * Splits the template at its first `%s` and puts the receiver between the two halves, so the
     * receiver's spans survive, unlike with string formatting. A template without `%s` gives an
     * index of -1, and `subSequence` then throws.
     */
    private fun CharSequence.formatWithSubtitle(subtitleResId: Int): SpannableStringBuilder {
        val subtitle = context.resources.getString(subtitleResId)
        val subtitleStart = subtitle.indexOf("%s")
        return SpannableStringBuilder().apply {
            append(subtitle.subSequence(0, subtitleStart))
            append(this@formatWithSubtitle)
            append(subtitle.subSequence(subtitleStart + "%s".length, subtitle.length))
        }
    }

    companion object {
        /**
         * Get the authors of the retweet/the attribution tweet or like,
         * to display in the face pile.
         */
        @JvmStatic
        internal fun getFacePileAuthors(items: List<FeedItem>): List<OverlappingFacePileView.FacePileItem> {
            // Uses the first retweet item's original post; when that post has a display name, the
            // face pile shows only that one author.
            val originalPost = items.find { it.isRetweetText }?.takeIf { it.isRetweetText }?.findOriginal()
            if (originalPost != null) {
                originalPost.authorDisplayName?.let {
                    return listOf(OverlappingFacePileView.FacePileItem(it, originalPost.authorImage?.smallestAvailableUrl))
                }
            }
            // Otherwise each item with a display name gives one face, in list order; items without
            // a name are skipped, and the image URL may be null.
            return items.mapNotNull { item ->
                item.authorDisplayName?.let {
                    OverlappingFacePileView.FacePileItem(it, item.authorImage?.smallestAvailableUrl)
                }
            }
        }
    }
}
