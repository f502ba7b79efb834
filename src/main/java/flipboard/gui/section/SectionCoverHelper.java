/*
 * Builds the text, images and item choices that section covers and item attribution lines display,
 * all through static methods. Attribution methods share getSourceName and getCleanSourceDomain,
 * which turn an item's host or source URL into a short domain; getAuthorAttribution feeds
 * getAttributionText. findBestCoverItem ranks up to twenty items through scoreCoverItem,
 * blurBitmap shrinks its input through scaleBitmap before blurring, and loadAvatar always builds
 * the initial-letter placeholder from getAvatarDrawable first. Shared state is limited to the
 * gradient drawable cache and the FlipboardManager singleton, which supplies resources, the
 * signed-in user and fonts.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import flipboard.resources.AppResources;
import flipboard.gui.FLMediaView;
import flipboard.gui.section.cover.ContributorItem;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceConfig;
import flipboard.toolbox.ArrayHashUtil;
import flipboard.toolbox.CompressionUtil;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Utils;
import flipboard.util.DateFormatter;
import flipboard.util.ImageManager;
import flipboard.util.IntentLauncher;
import flipboard.util.TextUtil;
import flipboard.util.TypefaceSpan;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members, so callers use it without an instance; the one piece of mutable
 * shared state is drawableCache.
 */
public final class SectionCoverHelper {
    /**
     * Six opaque avatar background colours; getAvatarDrawable picks one by the name's hash modulo
     * the array length, so a given name always gets the same colour.
     */
    private static final int[] avatarColors = new int[] {
            Color.argb(255, 225, 22, 25),
            Color.argb(255, 16, 110, 182),
            Color.argb(255, 13, 116, 43),
            Color.argb(255, 253, 111, 45),
            Color.argb(255, 159, 194, 68),
            Color.argb(255, 134, 10, 96),
    };

    /**
     * Suffix for each power of 1000, read at index magnitude - 1 by formatCount, so 'k' is 1000^1
     * and 'E' is 1000^6.
     */
    private static final char[] abbreviationSuffixes = new char[] {'k', 'M', 'G', 'T', 'P', 'E'};

    /**
     * Keeps at most ten gradient drawables keyed by a hash of colour, colour count and gravity; a
     * hit returns the same Drawable instance to every caller.
     */
    private static final LruCache<Integer, Drawable> drawableCache = new LruCache<Integer, Drawable>(10);

    /**
     * Section-cover items always get null; other items fall back in order from title to primary
     * item text to stripped excerpt to the first URL, taking the first non-empty value.
     */
    public static String getCoverTitle(FeedItem item) {
        if (!item.isSectionCover()) {
            if (!Utils.isEmpty(item.getTitle())) {
                return item.getTitle();
            }

            String widgetTitle = item.getPrimaryItem().getPlainText();
            if (!Utils.isEmpty(widgetTitle)) {
                return widgetTitle;
            }

            if (!Utils.isEmpty(item.getStrippedExcerptText())) {
                return item.getStrippedExcerptText();
            }

            if (item.getUrls() != null && !item.getUrls().isEmpty()) {
                return item.getUrls().get(0);
            }
        }
        return null;
    }

    public static String getCoverAttribution(FeedItem item) {
        String attribution;
        // A non-null but empty image attribution is still chosen over the source name and then
        // skips the format below, so an empty string comes back.
        if (item.getImageAttribution() != null) {
            attribution = item.getImageAttribution();
        } else {
            attribution = getSourceName(item);
        }

        if (!Utils.isEmpty(attribution)) {
            attribution = Format.format(FlipboardManager.getInstance().getResources().getString(AppResources.StringRes.section_cover_photo_attribution_format), attribution);
        }

        return attribution;
    }

    /**
     * Result order is the primary item's author first, then contributors whose userid matches the
     * signed-in user, then the remaining contributors in section order.
     */
    public static List<ContributorItem> getCoverContributors(Section section, FeedItem item) {
        List<ContributorItem> contributors = new ArrayList<>();

        // pull contributors from the section's contributors array
        if (!item.getHideContributors() && section != null && section.contributors != null) {
            // Only entries of type "contributor" with a non-empty display name are kept; the whole
            // section list is skipped when the item hides contributors.
            for (Commentary c : section.contributors) {
                String name = c.authorDisplayName;
                Image avatar = c.authorImage;
                if ("contributor".equals(c.type) && !Utils.isEmpty(name)) {
                    ContributorItem contributorItem = new ContributorItem(name, avatar);
                    if (FlipboardManager.getInstance().getUser().uid.equals(c.userid)) {
                        // insert logged in user at head
                        contributors.add(0, contributorItem);
                    } else {
                        contributors.add(contributorItem);
                    }
                }
            }
        }

        String authorName = item.getPrimaryItem().getAuthorDisplayName();
        Image authorImage = item.getPrimaryItem().getAuthorImage();

        if (!Utils.isEmpty(authorName)) {
            // Added after the loop at index 0, so the item's author ends up ahead of the signed-in
            // user inserted above.
            contributors.add(0, new ContributorItem(authorName, authorImage));
        }

        return contributors;
    }

    /** produces text like "by A, B and 2 others" */
    public static String getBylineText(List<ContributorItem> contributors, int maxNamesShown) {
        // With contributors A, B, C, D, E and maxNamesShown 3: namesShown is 3, the loop builds
        // "A, B", C is appended, and the "n others" format gets "A, B, C" and 2.
        Context c = FlipboardManager.getInstance().appContext;
        int namesShown = Math.min(maxNamesShown, contributors.size());
        if (namesShown <= 0) {
            return null;
        } else if (namesShown == 1) {
            return Format.format(c.getString(AppResources.StringRes.toc_magazine_byline), contributors.get(0).name);
        } else {
            StringBuilder names = new StringBuilder(); // "_, _, _"
            // Joins all but the last shown name; the comma is only added between names, so two
            // shown names leave just "A" here.
            for (int i = 0, imax = namesShown - 1; i < imax; i++) {
                names.append(contributors.get(i).name);
                if (i + 1 < imax) {
                    names.append(", ");
                }
            }
            // Reached when every contributor fits, for example A, B, C with a maximum of 3, giving
            // "A, B" and C for the "and" format.
            if (contributors.size() <= maxNamesShown) {
                // "..., _ and _"
                return Format.format(c.getString(AppResources.StringRes.section_cover_by_xx_and_x_format), names.toString(), contributors.get(namesShown - 1).name);
            } else {
                // "..., _, and n others"
                names.append(", ").append(contributors.get(namesShown - 1).name);
                // Counts against maxNamesShown rather than namesShown; the two are equal on this
                // branch because the list is longer than the maximum.
                int othersCt = contributors.size() - maxNamesShown;
                String other = c.getString(
                        othersCt == 1
                        ? AppResources.StringRes.section_cover_by_x_and_n_other_person_format
                        : AppResources.StringRes.section_cover_by_xx_and_n_others_format);
                return Format.format(other, names.toString(), othersCt);
            }
        }
    }

    public static String getSourceName(FeedItem item) {
        // The host display name wins unless it is missing or contains the filtered cdn domain, in
        // which case the cleaned source-URL domain is used.
        if (item.getHostDisplayName() != null && !item.getHostDisplayName().contains("cdn.newsreader.example")) {
            return item.getHostDisplayName();
        } else {
            String host = getCleanSourceDomain(item);
            if (host != null) {
                return host;
            }
        }

        return null;
    }

    /**
     * Returns null when the item hides its source URL, when no domain can be parsed, or when the
     * domain contains either filtered host.
     */
    private static String getCleanSourceDomain(FeedItem item) {
        if (item.getHideSourceUrl()) {
            return null;
        }
        String sourceDomain = CompressionUtil.getDomain(item.getSourceURL());
        if (sourceDomain != null) {
            if (sourceDomain.startsWith("www.")) {
                sourceDomain = sourceDomain.substring(4);
            } else if (sourceDomain.startsWith("api.")) {
                sourceDomain = sourceDomain.substring(4);
            } else if (sourceDomain.startsWith("m.")) {
                sourceDomain = sourceDomain.substring(2);
            } else if (sourceDomain.startsWith("image.")) {
                sourceDomain = sourceDomain.substring(6);
            }
            if (!sourceDomain.contains("cdn.newsreader.example") && !sourceDomain.contains("short.example")) {
                return sourceDomain;
            }
        }
        return null;
    }

    /**
     * Formats the terms-of-use and privacy-policy URLs into the HTML terms string and makes each
     * link open the in-app web view, passing source along.
     */
    public static void setTermsText(final TextView termsTextView, final String source) {
        String tosUrl = ServiceConfig.getConfig().TermsOfUseURLString;
        String privacyUrl = ServiceConfig.getConfig().PrivacyPolicyURLString;
        String termsRawString = termsTextView.getResources().getString(AppResources.StringRes.first_launch_category_picker_terms_format);
        CharSequence termsText = Html.fromHtml(Format.format(termsRawString, tosUrl, privacyUrl));
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(termsText);
        // Each URLSpan is replaced by a ClickableSpan over the same range with the same flags;
        // removing the URLSpan keeps its default link handling from acting on the click.
        for (final URLSpan span : spannableStringBuilder.getSpans(0, termsText.length(), URLSpan.class)) {
            final int start = spannableStringBuilder.getSpanStart(span);
            final int end = spannableStringBuilder.getSpanEnd(span);
            final int spanFlags = spannableStringBuilder.getSpanFlags(span);
            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // The linked text inside the span, the span's URL and the caller's source
                    // string are what the web view receives.
                    IntentLauncher.openWebView(termsTextView.getContext(), spannableStringBuilder.subSequence(start, end).toString(), span.getURL(), source);
                }
            }, start, end, spanFlags);
            spannableStringBuilder.removeSpan(span);
        }
        termsTextView.setText(spannableStringBuilder);
    }

    /**
     * Applies the medium typeface to the first leadingSpanLength characters; a length of 0 gives
     * an empty span.
     */
    private static SpannableString withLeadingSpan(CharSequence text, int leadingSpanLength) {
        // set up the author portion of the byline in a medium weight
        SpannableString attributionString = new SpannableString(text);
        if (text.length() < leadingSpanLength) {
            // we would also crash in this condition, so just return the string and give up on the bolding
            return attributionString;
        }
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        TypefaceSpan bylineNameWeightSpan = new TypefaceSpan(flipboardManager.getMedium());
        attributionString.setSpan(bylineNameWeightSpan, 0, leadingSpanLength, 0);
        return attributionString;
    }

    /**
     * Builds "source · time · author" style text, with the formatting resource joining each part
     * onto what came before. Parts appear only when their show flag is set and they are not
     * redundant with the current section or with each other; null only when feedItem is null.
     */
    public static CharSequence getAuthorAttribution(Context context, Section section, FeedItem feedItem, int maxLength, boolean showTimestamp, boolean showAuthor, boolean showSource) {
        if (feedItem == null) {
            return null;
        }
        CharSequence authorDescription = null;

        // attempt to get the author attribution section link
        FeedSectionLink sectionLink = feedItem.getAuthorSectionLink();
        if (sectionLink != null) {
            // author attribution via section link
            String authorSource = sectionLink.title;
            // if one of the author section links is the service it's from, don't show it
            if (authorSource != null && authorSource.contains("cdn.newsreader.example")) {
                authorSource = null;
            }
            CharSequence author = feedItem.getAuthorDisplayName();
            boolean hasAuthorSource = !TextUtils.isEmpty(authorSource);
            boolean hasAuthor = TextUtils.isEmpty(author) ? false : true;
            // When the current section is the author's own section, the source name is left out
            // because the section already shows it.
            boolean currentSource = section != null && section.matchesLink(sectionLink);
            if (hasAuthorSource && !currentSource) {
                if (hasAuthor) {
                    // don't show the author if it's the same as the source
                    if (authorSource.equals(author)) {
                        hasAuthor = false;
                        authorDescription = authorSource;
                    } else {
                        authorDescription = authorSource;
                        hasAuthor = true;
                    }
                } else {
                    // don't have and author, so just use the source
                    authorDescription = authorSource;
                }
            }

            if (showTimestamp && !feedItem.hideTimelineDate()) {
                // need to display the time the post was authored
                String itemDate = DateFormatter.getRelativeTime(context, 1000L * feedItem.getDateCreated()).toString();
                if (!TextUtils.isEmpty(authorDescription)) {
                    // have a display description, append it as followup
                    authorDescription = Format.format(context.getString(AppResources.StringRes.publisher_author_attribution_format), authorDescription, itemDate);
                } else {
                    // no author description to follow it up, so just use the date
                    authorDescription = itemDate;
                }
            }

            if (hasAuthor && showAuthor) {
                if (!TextUtils.isEmpty(authorDescription)) {
                    // have a display description, append it as followup
                    authorDescription = Format.format(context.getString(AppResources.StringRes.publisher_author_attribution_format), authorDescription, author);
                } else {
                    // no author description to follow it up, so just use the author
                    authorDescription = author;
                }
            }

            // Only here does the text get the bold leading source and clickable author section
            // links; links without a remoteid are skipped.
            if (showSource && !TextUtils.isEmpty(authorDescription) && !currentSource) {
                // A zero leading length when there is no author source means no characters are set
                // in medium weight.
                authorDescription = withLeadingSpan(authorDescription, hasAuthorSource ? authorSource.length() : 0);
                List<FeedSectionLink> links = new ArrayList<>();
                for (FeedSectionLink l : feedItem.getSectionLinks()) {
                    if (l.isAuthor() && l.remoteid != null) {
                        links.add(l);
                    }
                }
                authorDescription = TextUtil.buildSectionLinkText(authorDescription, links, section, feedItem.getFlintAd(), "sectionLink", maxLength, false, FlipboardManager.getInstance().getBold());
            }
        } else {
            // no author section link, just use source domain and/or author
            String sourceDomain = getSourceName(feedItem);
            boolean hasSource = sourceDomain != null;
            CharSequence feedItemAuthor = feedItem.getAuthorDisplayName();
            boolean hasAuthor = feedItemAuthor != null;
            if (hasSource && hasAuthor && feedItemAuthor.toString().equalsIgnoreCase(sourceDomain)) {
                hasAuthor = false;
            }
            if (hasSource) {
                authorDescription = sourceDomain;
            }
            if (showTimestamp && !feedItem.hideTimelineDate()) {
                // need to display the time the post was authored
                String itemDate = DateFormatter.getRelativeTime(context, feedItem.getDateCreated() * 1000L).toString();
                if (!TextUtils.isEmpty(authorDescription)) {
                    // have a display description, append it as followup
                    authorDescription = Format.format(context.getString(AppResources.StringRes.publisher_author_attribution_format), authorDescription, itemDate);
                } else {
                    // no author description to follow it up, so just use the date
                    authorDescription = itemDate;
                }
            }
            if (hasAuthor && showAuthor) {
                if (!TextUtils.isEmpty(authorDescription)) {
                    // have a display description, append it as followup
                    authorDescription = Format.format(context.getString(AppResources.StringRes.publisher_author_attribution_format), authorDescription, feedItemAuthor);
                } else {
                    // no author description to follow it up, so just use the author
                    authorDescription = feedItemAuthor;
                }
            }
            if (hasSource) {
                // authorDescription starts with sourceDomain whenever hasSource is true, so the
                // leading span always covers exactly the domain.
                authorDescription = withLeadingSpan(authorDescription, sourceDomain.length());
                // A non-empty item price is put in front of the whole attribution using the same
                // join format.
                String domainPrefix = feedItem.getItemPrice();
                if (!TextUtils.isEmpty(domainPrefix)) {
                    // have a display description, append it as followup
                    authorDescription = Format.format(context.getString(AppResources.StringRes.publisher_author_attribution_format), domainPrefix, authorDescription);
                }
            }
        }
        return authorDescription;
    }

    /**
     * The item's attribution line (source, the time unless hideTime, and the author) in one
     * colour: white when isWhiteText, textColor otherwise. keepSpannableText keeps the styling and
     * links of the attribution; without it a plain string comes back and the colour is left to the
     * view. Null when the item gives no attribution.
     */
    public static CharSequence getAttributionText(Context context, Section section, FeedItem item, int textColor, boolean hideTime, boolean isWhiteText, boolean keepSpannableText) {
        // maxLength 0 is passed through, and the author and source are always requested; only the
        // timestamp follows hideTime.
        CharSequence attribution = getAuthorAttribution(context, section, item, 0, !hideTime, true, true);
        if (attribution == null) {
            return null;
        }
        if (!keepSpannableText) {
            return attribution.toString();
        }
        SpannableStringBuilder result = new SpannableStringBuilder(attribution);
        // One span over the full length sets a single colour for the text while keeping the spans
        // already present.
        result.setSpan(new ForegroundColorSpan(isWhiteText ? Color.WHITE : textColor), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Single-author sections return the author as is, even when null; otherwise a missing author
     * yields the domain, and a distinct pair gives "example.com / Jane".
     */
    public static String getAuthorOrSource(Section section, FeedItem feedItem) {
        String feedItemAuthor = feedItem.getAuthorDisplayName();
        String result;
        if (section.singleAuthor) {
            result = feedItemAuthor;
        } else {
            String sourceDomain = getCleanSourceDomain(feedItem);
            if (TextUtils.isEmpty(feedItemAuthor)) {
                result = sourceDomain;
            } else {
                // The domain is dropped when the author name already contains it, so "Jane at
                // example.com" is not shown with the domain twice.
                if (TextUtils.isEmpty(sourceDomain) || feedItemAuthor.contains(sourceDomain)) {
                    result = feedItemAuthor;
                } else {
                    result = sourceDomain + " / " + feedItemAuthor;
                }
            }
        }
        return result;
    }

    public static String getSubtitle(FeedItem feedItem) {
        String subtitle = feedItem.getStrippedExcerptText();
        String author = feedItem.getAuthorDisplayName();
        String source = null;
        // Status items skip the source lookup, so source starts out null for them.
        if (!feedItem.isStatus()) {
            FeedSectionLink authorSource = feedItem.getAuthorSectionLink();
            if (authorSource != null && authorSource.title != null) {
                source = authorSource.title;
            } else {
                source = getSourceName(feedItem);
            }
        }
        if (source == null) {
            // When source falls back to the author name, the containment check below always
            // matches and the author is removed, so such items show only the excerpt.
            source = feedItem.getAuthorDisplayName();
        }
        // Containment is checked both ways: author "Jane" with source "Jane's Blog" drops the
        // author, and so does author "Jane Doe" with source "Jane".
        if (source != null && author != null && (source.contains(author) || author.contains(source))) {
            // don't show author if same as source
            author = null;
        }
        if (author != null) {
            if (subtitle != null) {
                // For example, author "Jane" and excerpt "Big news" give "Jane • Big news"; with
                // no excerpt the result is just the author.
                subtitle = author + " • " + subtitle;
            } else {
                subtitle = author;
            }
        }
        return subtitle;
    }

    /**
     * Returns the first FeedItem in the specified list that has an image, within the first 10 items
     */
    public static FeedItem findFirstImageItem(List<FeedItem> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }

        int itemsCheckedForImages = 0;
        for (FeedItem item : items) {
            // After ten items without an image the search stops with null, even if later items
            // have images.
            if (itemsCheckedForImages >= 10) {
                return null;
            }
            if (item.getAvailableImage() != null) {
                return item;
            }
            ++itemsCheckedForImages;
        }

        return null;
    }

    /**
     * Returns the FeedItem in a list that the algorithm determines is the best choice for a section cover.
     */
    public static FeedItem findBestCoverItem(List<FeedItem> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }

        FeedItem coverItem = null;
        // Starts below every possible score, so the first item that scores -1 or more is taken;
        // items the user owns score -2 and never replace it.
        int coverItemScore = -2;
        int itemIndex = 0;

        for (FeedItem item : items) {
            // itemIndex counts the children of groups as well as ordinary items, so twenty
            // children already exhaust the scan and later top-level items are not looked at.
            if (itemIndex >= 20) {
                break;
            }
            if (item.isGroup()) {
                for (FeedItem feedItem : item.getItems()) {
                    // A group item itself is never scored; only its children are, each at its own
                    // position.
                    if (itemIndex < 20) {
                        int feedItemScore = scoreCoverItem(feedItem, itemIndex);
                        if (feedItemScore > coverItemScore) {
                            coverItem = feedItem;
                            coverItemScore = feedItemScore;
                        }
                        ++itemIndex;
                    }
                }
            } else {
                int itemScore = scoreCoverItem(item, itemIndex);
                if (itemScore > coverItemScore) {
                    coverItem = item;
                    coverItemScore = itemScore;
                }
                ++itemIndex;
            }
        }

        // Happens only when every scanned item scored -2 or the scanned groups had no children;
        // the first list entry is then returned as is.
        if (coverItem == null) {
            // we somehow couldn't find an acceptable cover item, just select the top one
            return items.get(0);
        }

        return coverItem;
    }

    private static int scoreCoverItem(FeedItem feedItem, int itemIndex) {
        int itemScore;
        if (FlipboardManager.getInstance().getUser().ownsItem(feedItem)) {
            itemScore = -2;
        } else {
            // An item is eligible only if it is not hidden on covers, not marked nsfw, allowed on
            // covers, has a croppable non-graphic image, and, if it is a post, has a title.
            boolean eligibleForCover = !feedItem.getHideOnCover() && feedItem.getNsfw() <= 0 && feedItem.canShowOnCover();
            Image image = feedItem.getAvailableImage();
            eligibleForCover &= (image != null && !image.isGraphic() && !image.noCrop());
            eligibleForCover &= (!feedItem.isPost() || !TextUtils.isEmpty(feedItem.getTitle()));
            if (!eligibleForCover) {
                itemScore = -1;
            } else {
                // An eligible item scores its image pixel count, capped at the screen area and
                // weighted by (1 - itemIndex / 20), so earlier items are preferred.
                itemScore = (int) (Math.min(DisplayUtil.getScreenWidth() * DisplayUtil.getScreenHeight(), feedItem.getAvailableImage().getNumPixels()) * (1 - itemIndex / 20f));
            }
        }
        return itemScore;
    }

    /**
     * Returns a new bitmap at a tenth of the input size, blurred, or null when the input has no
     * area or is too small to scale.
     */
    public static Bitmap blurBitmap(Context context, Bitmap input) {
        if ((input.getWidth() <= 0) || (input.getHeight() <= 0)) {
            return null;
        }

        // Scale before blurring to minimize work
        input = scaleBitmap(input, input.getWidth(), input.getHeight());
        if (input == null) {
            return null;
        }

        // A RenderScript context and allocations are created for each call and destroyed after the
        // copy back.
        final RenderScript rs = RenderScript.create(context);
        final Allocation inAlloc = Allocation.createFromBitmap(rs, input, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        final Allocation outAlloc = Allocation.createTyped(rs, inAlloc.getType());
        final ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        // Gaussian blur radius (0..25)
        blur.setRadius(25f);
        blur.setInput(inAlloc);
        blur.forEach(outAlloc);
        // Writes the blurred pixels back into the scaled bitmap, which is what the method returns.
        outAlloc.copyTo(input);

        rs.destroy();
        inAlloc.destroy();
        outAlloc.destroy();
        blur.destroy();

        return input;
    }

    private static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        final float BLUR_FILTER_SCALE = 0.1f;
        // The integer cast truncates, so a 400x300 input becomes 40x30 and anything under 10
        // pixels on a side becomes 0 and gives null.
        final int scaledWidth = (int) (width * BLUR_FILTER_SCALE);
        final int scaledHeight = (int) (height * BLUR_FILTER_SCALE);
        if ((scaledWidth <= 0) || (scaledHeight <= 0)) {
            return null;
        }
        try {
            return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        } catch (RuntimeException e) {
            // the bitmap could not be scaled
            return null;
        }
    }

    /**
     * Draws a rectangle filled with backgroundColor that fades from transparent to full alpha
     * towards the side named by gravity; equal arguments return the cached drawable.
     */
    public static Drawable getGradientBackground(@ColorInt final int backgroundColor, final int gravity) {
        final int numColors = 8;

        int cacheKey = ArrayHashUtil.hash(backgroundColor, numColors, gravity);
        final Drawable cachedDrawable = drawableCache.get(cacheKey);

        if (cachedDrawable != null) {
            return cachedDrawable;
        }

        // numColors is fixed at 8, so this always yields 8; the max only guards the divisions by
        // colorCount - 1.
        final int colorCount = Math.max(numColors, 2);
        final float curve = 3f;

        final PaintDrawable result = new PaintDrawable();
        result.setShape(new RectShape());
        final int[] colors = new int[colorCount];

        final int r = Color.red(backgroundColor);
        final int g = Color.green(backgroundColor);
        final int b = Color.blue(backgroundColor);
        final int a = Color.alpha(backgroundColor);

        for(int i = 0; i < colorCount; ++i) {
            // Alpha follows a cubic curve: with a = 255, step 0 is 0, step 4 is 255 × (4/7)^3 ≈
            // 47, and step 7 is 255.
            colors[i] = Color.argb((int) (a * Utils.clampFloat((float) Math.pow(i / (colorCount - 1f), curve), 0f, 1f)), r, g, b);
        }

        float endX = 0f;
        float endY = 0f;
        float startX = 0f;
        float startY = 0f;
        final float one = 1f;

        // The start and end points are fractions of the drawable size; START puts the transparent
        // end at the right edge so the opaque end sits at x = 0, and END does the reverse.
        switch (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
            case Gravity.START:
                startX = one;
                break;
            case Gravity.END:
                endX = one;
                break;
            default:
                break;
        }

        // TOP works the same way vertically, making the colour solid at the top; a gravity with no
        // matching bits leaves that axis at 0 to 0.
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                startY = one;
                break;
            case Gravity.BOTTOM:
                endY = one;
                break;
            default:
                break;
        }

        final float gradientStartX = startX;
        final float gradientStartY = startY;
        final float gradientEndX = endX;
        final float gradientEndY = endY;

        // The factory builds the gradient for the current bounds each time the shape is resized,
        // so the cached drawable scales to any view size.
        result.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(width * gradientStartX, height * gradientStartY, width * gradientEndX, height * gradientEndY, colors, null, Shader.TileMode.CLAMP);
            }
        });

        drawableCache.put(cacheKey, result);
        return result;
    }

    /**
     * Shows the first reason section link, using the reason text or the link's referring text when
     * that is null; null when there is no reason or when the link is the current section, which
     * must not be null.
     */
    public static CharSequence getReasonAttribution(FeedItem item, Section section, String usage, boolean maybeVerb) {
        if (item.hasReason()) {
            String verb = item.getReason().getText();
            // Assumes a reason always carries at least one section link; only the first is used.
            FeedSectionLink fsl = item.getReason().getSectionLinks().get(0);
            if (!section.matchesLink(fsl)) {
                return TextUtil.buildSectionLinkText(verb == null ? fsl.referringText : verb, Collections.singletonList(fsl), section, item.getFlintAd(), usage, maybeVerb, null);
            }
        }

        return null;
    }

    public static CharSequence getMagazineAttribution(FeedItem item, Section section, String usage, int maxLength, boolean maybeMagNamePrefix, boolean responsive) {
        CharSequence result = null;
        String service = item.getService();

        // Only items whose service is exactly "flipboard" get a magazine attribution.
        if (service != null && service.equals("flipboard")) {
            FeedSectionLink fsl = item.getMagazineSectionLink();
            if (fsl != null) {
                // don't draw magazine title if the link is already drawn
                if (!section.matchesLink(fsl) || responsive) {
                    String prefix = fsl.title;
                    // The responsive form limits the text by maxLength; the other form uses
                    // maybeMagNamePrefix instead.
                    if (responsive) {
                        result = TextUtil.buildSectionLinkText(prefix, Collections.singletonList(fsl), section, item.getFlintAd(), usage, maxLength, null);
                    } else {
                        result = TextUtil.buildSectionLinkText(prefix, Collections.singletonList(fsl), section, item.getFlintAd(), usage, maybeMagNamePrefix, null);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Prefers the avatar's own image URL; when there is none, services other than "flipboard" fall
     * back to their configured 64-pixel opaque icon, and "flipboard" or a null service gives null.
     */
    public static String getImageUrl(Image availableAvatar, String service) {
        String url = availableAvatar != null ? availableAvatar.getImage() : null;
        if (url == null && service != null) {
            if (!service.equals("flipboard")) {
                url = FlipboardManager.getInstance().getConfigService(service).icon64OpaqueURL;
            }
        }
        return url;
    }

    public static Drawable getAvatarDrawable(Context context, String name, int sizeinPix) {
        Drawable placeholder;
        // Empty or null names get the default avatar drawable instead of an initial.
        if (TextUtils.isEmpty(name)) {
            // no name to show initial from. just use this image
            placeholder = ContextCompat.getDrawable(context, AppResources.Drawable2.avatar_default);
        } else {
            // use the first initial of the account to render an image
            com.a.a.a_2.c builder = com.a.a.a_2.a()
                    .a()
                    .a(sizeinPix)
                    .b(sizeinPix)
                    .a(FlipboardManager.getInstance().getMedium())
                    .b();

            // Only the first character, upper-cased, is drawn, for example "alice" gives "A".
            String text = String.valueOf(Character.toUpperCase(name.charAt(0)));

            int colorIndex = Math.abs(name.hashCode()) % avatarColors.length;
            // The drawable is built with the initial, the colour chosen from avatarColors and half
            // of sizeinPix.
            placeholder = builder.a(text, avatarColors[colorIndex], sizeinPix / 2);
        }
        return placeholder;
    }

    public static void loadAvatar(Context context, String name, String imageUrl, FLMediaView avatarView, int placeHolderSize, int targetImageSize) {
        // A rounding radius of -1 is passed when the caller gives none.
        loadAvatar(context, name, imageUrl, avatarView, placeHolderSize, targetImageSize, -1);
    }

    public static void loadAvatar(Context context, String name, String imageUrl, FLMediaView avatarView, int placeHolderSize, int targetImageSize, int targetRoundingRadius) {
        // The placeholder is built even when a URL exists, because it is shown while the image
        // loads.
        Drawable placeHolder = getAvatarDrawable(context, name, placeHolderSize);
        if (TextUtils.isEmpty(imageUrl)) {
            // no image.  Just use the one with the initial
            avatarView.setDrawable(placeHolder);
        } else {
            ImageManager.with(context)
                    .withUrl(imageUrl)
                    .placeholder3(placeHolder)
                    .resize(targetImageSize, targetRoundingRadius)
                    .into(avatarView);
        }
    }

    /**
     * The four branches cover which of the author and magazine titles are present; the item's
     * source domain stands in for a missing author, and every link found is passed to be made
     * clickable.
     */
    public static CharSequence getSocialCardText(Context context, FeedItem feedItem) {
        if (feedItem == null) {
            return null;
        }
        FeedSectionLink authorLink = feedItem.getAuthorSectionLink();
        FeedSectionLink magazineLink = feedItem.getMagazineSectionLink();
        List<FeedSectionLink> linksToDraw = new ArrayList<>();
        if (authorLink != null) {
            linksToDraw.add(authorLink);
        }
        if (magazineLink != null) {
            linksToDraw.add(magazineLink);
        }
        String author = authorLink == null ? null : authorLink.title;
        String magazine = magazineLink == null ? null : magazineLink.title;

        CharSequence result;
        if (!TextUtils.isEmpty(author) && !TextUtils.isEmpty(magazine)) {
            // The "flipped by user in magazine" format is filled with the author and magazine
            // titles.
            result = TextUtil.buildSectionLinkText(String.format(context.getResources().getString(AppResources.StringRes.flipped_by_user_in_magazine_format), author, magazine), linksToDraw, null, null, "social_card");
        } else if (!TextUtils.isEmpty(author) && TextUtils.isEmpty(magazine)) {
            result = TextUtil.buildSectionLinkText(author, linksToDraw, null, null, "social_card");
        } else if (TextUtils.isEmpty(author) && !TextUtils.isEmpty(magazine)) {
            result = TextUtil.buildSectionLinkText(String.format(context.getResources().getString(AppResources.StringRes.flipped_by_user_in_magazine_format), feedItem.getSourceDomain(), magazine), linksToDraw, null, null, "social_card");
        } else {
            result = TextUtil.buildSectionLinkText(feedItem.getSourceDomain(), linksToDraw, null, null, "social_card");
        }
        return result;
    }


    public static String getPluralText(Resources r, int val, int singularResId, int pluralResId) {
        String valueString = null;
        // Zero and negative values give null; 1 uses the singular resource and anything larger the
        // plural, both then formatted with the number.
        if (val > 0) {
            valueString = val == 1 ? r.getString(singularResId) : r.getString(pluralResId);
            valueString = Format.format(valueString, val);
        }
        return valueString;
    }

    public static String getFollowerText(Context context, Metric followers) {
        String description;
        // follower count
        if (followers.getRaw() == 1) {
            description = context.getString(AppResources.StringRes.follower_header_view_placeholder_singular);
        } else {
            description = Format.format(context.getString(AppResources.StringRes.follower_header_view_placeholder_format), followers.getValue());
        }

        return description;
    }

    /**
     * A truncated string representation of the supplied count. This is done to keep widget
     * sizes consistent for large numbers.  So for example you might see special cases
     * like this below
     *
     * 1 .. 999 → "1" .. "999"
     * 1,000 .. 99,999 -> 1,000 .. 99,999
     * 100,000 .. 999,999 -> 100k .. 999k
     * 1,000,000 .. -> 1M ..
     *
     * @param count what we want to convert to a string
     * @return a truncated count in human readable format.
     */
    public static String formatCount(long count) {
        // logic for how we present really big numbers more compactly

        double absoluteValue = Math.abs(count);
        // Comparisons use the absolute value, so negative counts follow the same bands and keep
        // their sign in the output.
        if (absoluteValue < 1000) {
            // below 1,000 we just return the plain number
            return Long.toString(count);

        } else if (absoluteValue < 100000) {
            // from 1,000 up to 99,999 we show the full number with grouping separators
            return String.format(Locale.getDefault(), "%,d", count);

        }

        // compute the right abbreviation position 'magnitude' for our count number
        // 1,000 -> k, 1,000,000 -> M, ... up until E since that is supported by our suffixes
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        // HALF_EVEN with at most one decimal turns 123,456 into "123.5k", and 150,000 has no
        // fraction left, giving "150k".
        format.setRoundingMode(RoundingMode.HALF_EVEN);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(1);

        // this bounds our number of elements in the array
        final int magnitude = Math.min(abbreviationSuffixes.length, (int)(Math.log(absoluteValue) / Math.log(1000)));
        // The value is divided by 1000^magnitude before formatting, and the suffix is read at
        // magnitude - 1 because index 0 holds 'k'.
        return Format.format("%s%s", format.format(count / Math.pow(1000, magnitude)), abbreviationSuffixes[magnitude - 1]);
    }
}
