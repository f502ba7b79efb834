/*
 * Builds one page of a section: an ordered list of feed items placed into the areas of a
 * SectionPageTemplate, with an optional pagebox sidebar item, franchise, ad slot and a numeric fit
 * score. The layout constructor walks the template's areas in order and asks scoreItem how well
 * each candidate item fits each area. scoreItem turns the area into dp, scales it by the item's
 * prominence, and applies per-type rules, many through SizeRange with scoreSizeRange or through
 * measureText. The best candidate per area is kept, the pagebox may claim one area instead, and
 * the winners' scores are summed into score. The other constructors build single-item, ad,
 * pagebox-only and placeholder pages, and the Parcelable methods carry a page across a Parcel as a
 * Bundle of ids and names that are looked up again on the way back in.
 */
package flipboard.gui.section;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import flipboard.ads.AdTrackingUtil;
import flipboard.core.AppResources.Dimen;
import flipboard.gui.section.item.PostItemPhone;
import flipboard.json.JsonUtil;
import flipboard.model.Creative;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.Linear;
import flipboard.model.MediaFile;
import flipboard.model.SectionPageTemplate;
import flipboard.model.SidebarGroup;
import flipboard.model.Vast;
import flipboard.model.VastAd;
import flipboard.model.VendorVerification;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.PreloadStats;
import flipboard.service.Section;
import flipboard.toolbox.Utils;
import flipboard.util.ErrorReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Item order follows the template's area order when built by the layout constructor, with a tweet
 * tile list item first if one was added.
 */
@SuppressWarnings("WeakerAccess")
public final class Group implements Parcelable {

    /**
     * The items in this page in order.
     */
    public final List<FeedItem> items;

    /**
     * Null only for the Type-only placeholder, or for a parceled group that had no section id.
     */
    public final Section section;
    public final SectionPageTemplate template;
    /**
     * Sidebar group that may be placed as a synthetic "pagebox" item; the layout constructor drops
     * it when its hint type is not one of PreloadStats.pageboxTypes.
     */
    public final SidebarGroup pagebox;

    public final Type type;
    /**
     * Set once the pagebox item has been placed, so the area loop offers the pagebox at most once
     * per page. It is not written to the Parcel, so an unparceled group reads false.
     */
    private boolean pageboxUsed;
    /**
     * Fit score; the layout constructor adds each area's winning score and sets -100000 when an
     * area cannot be filled.
     */
    public int score;

    /**
     * Left null by the layout constructors; set through setFranchise or restored from the Parcel.
     */
    public Franchise franchise;
    public final FLAdManager.AdHolder adSlot;

    int position;

    public boolean isPinned;

    public List<VendorVerification> verifications;

    /**
     * Score starts at 10 per item, for example 3 items give 30; items and template are taken as
     * given, with no area matching.
     */
    public Group(Section section, SectionPageTemplate template, List<FeedItem> items, Type type) {
        this.template = template;
        this.items = items;
        this.score += this.items.size() * 10;
        this.section = section;
        this.pagebox = null;
        this.type = type;
        this.franchise = null;
        this.adSlot = null;
    }

    /**
     * Wraps one item in an immutable single-element list. The score counts that item's child items
     * at 10 each, so an item with no child list scores 0.
     */
    Group(Section section, SectionPageTemplate template, FeedItem item, Type type) {
        this.template = template;
        this.items = Collections.singletonList(item);
        if (item.getItems() != null) {
            this.score += item.getItems().size() * 10;
        }
        this.section = section;
        this.pagebox = null;
        this.type = type;
        this.franchise = null;
        this.adSlot = null;
    }

    /**
     * Ad page: type is forced to AD, score stays 0 and franchise keeps its default null.
     */
    public Group(Section section, SectionPageTemplate template, FeedItem feedItem, FLAdManager.AdHolder adSlot) {
        this.section = section;
        this.template = template;
        this.adSlot = adSlot;
        this.items = Collections.singletonList(feedItem);
        this.pagebox = null;
        this.type = Type.AD;
    }

    /**
     * Page that shows only the given sidebar group, using the default template. The group must
     * have pagebox hints, because their type is read without a check. pageboxUsed starts true
     * because the pagebox is already placed as the only item.
     */
    Group(Section section, SidebarGroup group) {
        this.template = GroupBuilder.getDefaultTemplate();
        this.section = section;
        this.pagebox = group;
        this.pageboxUsed = true;
        this.type = Type.REGULAR;
        FeedItem pageboxItem = new FeedItem();
        // The synthetic item uses the group id as both id and group id; since it is not in the
        // section's item list, the Parcel path restores it from the stored "pageboxItem" JSON.
        pageboxItem.setType("pagebox");
        pageboxItem.setId(group.groupId);
        pageboxItem.setGroupId(group.groupId);
        pageboxItem.setSidebarType(group.getPageboxHints().type);
        // A mutable list here, unlike the singleton lists of the other single-item constructors.
        this.items = new ArrayList<>(Utils.asList(new FeedItem[] { pageboxItem }));
        this.adSlot = null;
    }

    /**
     * Placeholder page for whichever Type is passed, such as LOADING or NO_CONTENT, with no
     * section, no items and the default template.
     */
    Group(Type type) {
        this.type = type;
        this.template = GroupBuilder.getDefaultTemplate();
        this.section = null;
        this.pagebox = null;
        this.items = Collections.emptyList();
        this.adSlot = null;
    }

    /**
     * Lays out feedItems into the template's areas for the given orientation and content size in
     * pixels. With matchIndexes, area i may only take the item at index i; without it, each area
     * picks the best unused item from a leading window of feedItems. If any area ends up with no
     * candidate, score is set to -100000 and construction stops with only the earlier areas
     * filled.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public Group(Section section, SectionPageTemplate template, List<FeedItem> feedItems, SidebarGroup sidebar, boolean isPortrait, int contentWidth, int contentHeight,
                 boolean matchIndexes) {
        this.template = template;
        this.section = section;
        this.adSlot = null;
        // Keeps a sidebar whose hints are missing, or whose hint type is listed in
        // PreloadStats.pageboxTypes; a sidebar with any other hint type is dropped.
        this.pagebox = (sidebar != null && sidebar.getPageboxHints() != null && !PreloadStats.pageboxTypes.contains(sidebar.getPageboxHints().type)) ? null : sidebar;
        this.type = Type.REGULAR;

        // No franchises here
        this.franchise = null;

        items = new ArrayList<>(20);
        // Ids of items already placed, so the same item is never put into two areas of one page.
        Set<String> usedIDs = new HashSet<>(items.size());

        List<SectionPageTemplate.Area> areas = new ArrayList<>(template.getAreas(isPortrait));
        // Number of leading feed items that compete for the areas; it starts as one per area.
        int remaining = areas.size();

        // Add tile block here
        int rangeOffset = 0;
        // Tweet-list templates can give their first area to a single list item that holds several
        // status items.
        if (template.getTweetList()) {
            FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();
            DisplayMetrics dm = flipboardManager.getResources().getDisplayMetrics();
            // The tile count shrinks as the user's font scale grows: density 2.0 and scaledDensity
            // 2.0 give 6, while scaledDensity 2.6 gives (int) 4.6 = 4.
            int limit = (int) ((6 * dm.density) / dm.scaledDensity);
            List<FeedItem> tiles = new ArrayList<>(limit);
            // Looks at no more than limit * 3 leading items, so status items buried deeper in the
            // feed do not make a tile list.
            for (int i = 0, feedItemsSize = feedItems.size();
                 tiles.size() < limit && i < limit * 3 && i < feedItemsSize;
                 i++) {
                FeedItem item = feedItems.get(i);
                if (item != null && item.isStatus()) {
                    tiles.add(item);
                }
            }
            // The list is built only when a full set of limit status items was found; otherwise no
            // tile list is added and area 0 is filled like the others.
            if (tiles.size() >= limit) {
                for (FeedItem feedItem : tiles) {
                    usedIDs.add(feedItem.getId());
                }
                // Each tile adds 1000 to the page score. The list takes one area, so the candidate
                // window becomes areas minus one plus the tiles: 3 areas and 6 tiles give a window
                // of 8.
                this.score += tiles.size() * 1000;
                remaining--;
                remaining += tiles.size();
                // Add tiles list item
                FeedItem item = new FeedItem();
                item.setType("list");
                item.setReferredByItems(tiles);
                this.items.add(item);
                // Area 0 now holds the list, so the area loop starts at 1.
                rangeOffset = 1;
            }
        }

        // A view of the first remaining items, capped at the feed length so a short feed never
        // goes out of range.
        List<FeedItem> remainingItems = feedItems.subList(0, Math.min(remaining, feedItems.size()));
        for (int i = rangeOffset; i < areas.size(); i++) {
            SectionPageTemplate.Area area = areas.get(i);
            int checkedCount = 0;
            int targetScore = Integer.MIN_VALUE;
            FeedItem target = null;
            // With matchIndexes the inner loop looks only at index i, or at nothing when the
            // window is shorter than i + 1, which leaves the area with no target.
            int index = matchIndexes ? i : 0;
            // If we want to keep the order the same, we iterate over the remaining feed items from the current index up to one after,
            // or from the current index to the end
            int max = matchIndexes ? Math.min(i + 1, remainingItems.size()) : remainingItems.size();
            // checkedCount also advances when an item is skipped by continue, so without
            // matchIndexes it always equals j.
            for (int j = index; j < max; j++, checkedCount++) {
                FeedItem feedItem = remainingItems.get(j);
                // Albums, groups, nulls and items already placed are never candidates.
                if (feedItem == null || feedItem.isAlbum() || feedItem.isGroup() || usedIDs.contains(feedItem.getId())) {
                    continue;
                }
                int score = 0;

                // Keep a pinned item out of single-area pages
                if (areas.size() == 1 && feedItem.getPinnedNotification()) {
                    // A large penalty, so a pinned item wins a one-area page only when no other
                    // candidate exists.
                    score += -50000;
                }

                // Numbered sections and sections whose content service name is "nytimes" penalize
                // an item whose index differs from the area index; without matchIndexes, the item
                // at index 2 offered to area 1 loses 10000.
                if (section.getMeta().getNumbered() ||
                        (section.getContentServiceName() != null && section.getContentServiceName().equals("nytimes"))) {
                    // In numbered sections, penalize items placed out of order
                    if (i != checkedCount) {
                        score += -10000;
                    }
                }

                // Numbered sections skip the size heuristics completely, so only the order and
                // phone rules decide.
                if (!section.getMeta().getNumbered()) {
                    score += scoreItem(contentWidth, contentHeight, area, section, feedItem, isPortrait, null);
                }

                // On phones with multi-area templates, items likely to show a large image are
                // steered toward the top area.
                if (areas.size() > 1 && FlipboardManager.getInstanceStatic().isPhone()) {
                    boolean tryingMediaLayout = false;
                    if (feedItem.isImage() || feedItem.isVideo() || feedItem.isAudio()) {
                        tryingMediaLayout = true;
                    } else if (feedItem.isPost()) {
                        int width = (int) (contentWidth * area.getWidth());
                        int height = (int) (contentHeight * area.getHeight());
                        // Asks for the small-image variant only for a full-width top area in
                        // templates with at least 3 areas.
                        boolean useSmallImage = area.getY(isPortrait) == 0 && area.getWidth(isPortrait) == 1.0f && areas.size() >= 3;
                        PostItemPhone.Layout layout = PostItemPhone.LayoutSelector.chooseLayout(width, height, height, feedItem, (area.getFullBleedPortrait() || feedItem.getWantsFullPage()) && feedItem.canShowFullBleedImage(area.getWidth(), area.getHeight()), useSmallImage, false);
                        if (layout == PostItemPhone.Layout.FULL_BLEED || layout == PostItemPhone.Layout.IMAGE_TOP) {
                            tryingMediaLayout = true;
                        }
                    }

                    // Media layouts lose 500 in 4+ area templates. Otherwise they lose 10000 in
                    // area 1 when it is shorter than a third of the page, or in any later area,
                    // and gain 100 in area 0.
                    if (tryingMediaLayout) {
                        if (areas.size() >= 4) {
                            score -= 500;
                        } else if (i == 1 && area.getHeight() < 0.33f) {
                            score -= 10000;
                        } else if (i > 1) {
                            score -= 10000;
                        }
                        if (areas.size() < 4 && i == 0) {
                            score += 100;
                        }
                    }
                }
                // A strict comparison, so among equal scores the earliest candidate in the window
                // wins.
                if (target == null || targetScore < score) {
                    target = feedItem;
                    targetScore = score;
                }
            }

            // The pagebox competes for every area until it has been placed once.
            if (pagebox != null && !pageboxUsed) {
                // Areas touching the right edge are preferred: a right half (x 0.5, width 0.5)
                // scores 20000 + 20000 = 40000, and a full-width area scores -10000 + 20000 =
                // 10000.
                int score = area.getX() == 0 ? -10000 : 20000;
                if (area.getX() + area.getWidth() > 0.95) score += 20000;

                Resources res = FlipboardManager.getInstanceStatic().getResources();
                // Area size in dp from the pixel content size, for example 1080 px wide at density
                // 3.0 and area width 0.5 give 180 dp.
                int areaWidthDp = (int) (contentWidth * area.getWidth() / res.getDisplayMetrics().density);
                int areaHeightDp = (int) (contentHeight * area.getHeight() / res.getDisplayMetrics().density);
                // TODO: get rid of this constant
                if (pagebox.getPageboxHints() != null && "pageboxList".equals(pagebox.getPageboxHints().type)) {
                    if (areaWidthDp < 300) score -= 30000;
                    if (areaWidthDp > 500) score -= 30000;
                    if (areaHeightDp < 500) score -= 60000;
                    if (areaHeightDp > 900) score -= 10000;
                } else {
                    // Other pagebox types want an area between 300*500 and 600*750 square dp, with
                    // 50000 lost outside that range.
                    int area2 = (int) (areaWidthDp * areaHeightDp);
                    if (area2 < 300 * 500) score -= 50000;
                    else if (area2 > 600 * 750) score -= 50000;
                }

                // When the pagebox wins, a synthetic pagebox item replaces the chosen feed item,
                // which stays free for later areas because only the pagebox id is added to
                // usedIDs.
                if (score > targetScore) {
                    // pagebox score beat existing target
                    target = new FeedItem();
                    target.setType("pagebox");
                    target.setId(pagebox.groupId);
                    target.setGroupId(pagebox.groupId);
                    target.setSidebarType(pagebox.getPageboxHints() != null ? pagebox.getPageboxHints().type : null);
                    pageboxUsed = true;
                    targetScore = score;
                }
            }

            // No candidate for this area: the page is marked unusable and the remaining areas are
            // left empty.
            if (target == null) {
                this.score = -100000;
                return;
            }

            // Clamps the winner at -100000 so one huge penalty cannot sink the total below that
            // floor.
            int targetResultScore = Math.max(-100000, targetScore);
            // Adds to the score field; the per-candidate locals named score are out of scope here.
            score += targetResultScore;
            this.items.add(target);
            usedIDs.add(target.getId());
        }
    }

    /**
     * Scores how well feedItem fits an area of a pageWidth by pageHeight pixel page; higher is
     * better, and penalties are negative. The area is scaled by a prominence multiplier and
     * converted to dp, then one branch per item type applies its rules. The first matching type
     * check wins, and unknown types lose 10000. sb is only passed along to the recursive
     * native-magazine call.
     */
    static int scoreItem(int pageWidth, int pageHeight, SectionPageTemplate.Area area, Section section, FeedItem feedItem, boolean isPortrait, StringBuilder sb) {
        int score = 0;

        // We need to factor in the prominence here
        float prominence = feedItem.getProminence();
        String prominenceOverrideType = section.getProminenceOverrideType();
        float multiplier = 1.0f;
        // For native ads, video, sections and audio, prominence is ignored and the multiplier
        // stays 1.0.
        if (feedItem.isNativeAd() || feedItem.isVideo() || feedItem.isSection() || feedItem.isAudio()) {
            // Prominence is ignored for these types
        } else {
            // Section overrides replace the item's prominence: "highDensity" uses 0.3 and
            // "lowDensity" uses 0.6.
            if (prominenceOverrideType != null) {
                if (prominenceOverrideType.equals("highDensity")) {
                    prominence = .3f;
                } else if (prominenceOverrideType.equals("lowDensity")) {
                    prominence = .6f;
                }
            }

            // Higher prominence shrinks the area the item is judged against: 0.8 gives 0.7, 0.6
            // gives 0.9, and 0.3 gives 2.0 - 0.6 = 1.4, which inflates a 1000 px area to 1400 px.
            if (prominence > 0.5f) {
                multiplier = 1.5f - prominence;
            } else {
                multiplier = 2.0f - (prominence * 2.0f);
            }
        }

        float areaWidth = area.getWidth(isPortrait);
        float areaHeight = area.getHeight(isPortrait);

        int contentWidth = (int) (pageWidth * areaWidth);
        int contentHeight = (int) (pageHeight * areaHeight);
        float density = FlipboardManager.getInstanceStatic().getResources().getDisplayMetrics().density;

        // Compound assignment on an int truncates the scaled product.
        contentWidth *= multiplier;
        contentHeight *= multiplier;

        // These are whole-page sizes in dp, used as the outer limits for SizeRange and for the
        // small-page penalty.
        int contentWidthDp = (int) (pageWidth / density);
        int contentHeightDp = (int) (pageHeight / density);

        // Area size in dp after the prominence scaling; the type rules below work mostly on these.
        int widthDp = (int) (contentWidth / density);
        int heightDp = (int) (contentHeight / density);

        // A zero-size area gets a flat -50000 and no type rules.
        if (widthDp <= 0 || heightDp <= 0) {
            // The area is too small to hold anything
            score = -50000;
        } else {
            float floatWidth = contentWidth;
            float floatHeight = contentHeight;
            float floatRatio = floatWidth / floatHeight;

            // Penalize tiny pages more
            if (contentHeightDp < 275) {
                // Pages under 275 dp tall lose 1000 plus 10 per missing dp: 250 dp costs -1000 -
                // 250 = -1250.
                score += -1000 - 10 * (275 - contentHeightDp);
            }

            // Arrange based on type:
            // If we're dealing with a status, potentially increase or decrease the score
            // depending on how much text is in the status
            boolean fullBleed = (isPortrait && area.getFullBleedPortrait()) || (!isPortrait && area.getFullBleedLandscape());

            DisplayMetrics dm = FlipboardManager.getInstanceStatic().getResources().getDisplayMetrics();
            // Round-up items get a minimum of 320 by 480 dp, clamped to the page size.
            if (feedItem.isRoundUp()) {
                final SizeRange sizeRange = new SizeRange(contentWidthDp, contentHeightDp);
                sizeRange.setMinWidth(320);
                sizeRange.setMinHeight(480);
                score += scoreSizeRange(widthDp, heightDp, sizeRange, feedItem.getType());
            }

            FeedItem captionItem = feedItem.getCaptionItem();
            // A caption counts only when it has text and the item's own prominence, not the
            // override, is at least 0.5.
            final boolean hasCaption = (captionItem != null && !captionItem.getText().isEmpty() && feedItem.getProminence() >= 0.5f);
            if (feedItem.isStatus()) {
                // Reward wide areas, penalize tall ones
                if (floatRatio > 6f / 5f) {
                    score += 200;
                }
                if (floatRatio < 4f / 5f) {
                    score -= 200;
                }

                FeedItem item = feedItem.findOriginal();
                String sourceText = item.getPlainText();
                // A status with no plain text is measured by its first URL instead.
                if ((sourceText == null || sourceText.length() == 0)
                        && item.getUrls() != null && !item.getUrls().isEmpty()) {
                    sourceText = item.getUrls().get(0);
                }
                if (sourceText != null) {
                    Pair<Integer, Integer> original =
                            measureText(sourceText, widthDp, Dimen.section_status_text_large, Dimen.text_size_medium);
                    int maxStyleHeight = original.first;
                    int minStyleHeight = original.second;

                    // Reserve room for the attribution
                    int availableHeightDp = heightDp - 50;
                    if (item.hasRetweetAttribution()) {
                        availableHeightDp -= 15;
                    }
                    availableHeightDp -= 60;
                    if (feedItem.hasDoubleChinAttribution()) {
                        availableHeightDp -= 90;
                    }

                    int captionHeight = 0;
                    int captionWidth = 0;
                    if (hasCaption) {
                        Pair<Integer, Integer> caption =
                                measureText(captionItem.getText(), widthDp, Dimen.section_status_text_small, Dimen.text_size_medium);

                        captionWidth = caption.first;
                        captionHeight = caption.second;
                    }
                    // The product of widthDp and the height left after subtracting twice the item
                    // spacing in dp, with the height held at least 1.
                    final int availableWidthDp = widthDp * Math.max((int) (availableHeightDp - FlipboardManager.getInstanceStatic().getResources().getDimensionPixelSize(Dimen.item_space) / density * 2), 1);
                    float aspectRatio = availableWidthDp / (minStyleHeight + captionHeight);

                    // Too much space for the text is penalized from a ratio of 4 up: a ratio of 10
                    // gives 10^1.1 ≈ 12.6, so -125; the ratio is capped at 100, so the most is
                    // about -1585.
                    if (aspectRatio >= 4f) {
                        score += (int) (Math.pow(Math.min(aspectRatio, 100f), 1.1) * -10);
                    }

                    // Text that fills more than 80% of the space at the larger size costs 1500
                    // times the ratio, for example -1500 at a ratio of 1.0.
                    float widthHeightRatio = ((float) maxStyleHeight + captionWidth) / availableWidthDp;
                    // Measure the available width and see how it compares to the total width
                    if (widthHeightRatio > 0.8) {
                        // TODO: Tune the formula, may need some adjustment
                        score += (int) (-1500 * widthHeightRatio);
                    }
                } else {
                    // A status with neither text nor URL is a poor fit anywhere.
                    score += -10000;
                }

            } else if (feedItem.isImage()) {
                // +++++++ IMAGE +++++++
                int imageSpaceHeightPx = contentHeight;
                if (feedItem.hasDoubleChinAttribution()) {
                    imageSpaceHeightPx -= 90 * density;
                }
                int titleHeight = 0;
                String title = feedItem.getStrippedTitle();
                if (title != null) {
                    int textSizeDimen = FlipboardManager.getInstanceStatic().isTablet() ? Dimen.section_item_text_normal : Dimen.section_status_text_small;
                    int textSizePx = FlipboardManager.getInstanceStatic().getResources().getDimensionPixelSize(textSizeDimen);
                    // Characters per line are estimated as width * 1.8 / text size: 600 px at 30
                    // px gives 36, so an 80-character title takes 3 lines, or 90 px.
                    int availableWidth = (int) (contentWidth * 1.8 / textSizePx);
                    int titleLines = (int) Math.ceil((float) title.length() / availableWidth);
                    titleHeight = titleLines * textSizePx;
                }
                int bodyHeight = 0;
                String body = feedItem.getPrimaryItem().getPlainText();
                if (body != null) {
                    int textSizePx = FlipboardManager.getInstanceStatic().getResources().getDimensionPixelSize(Dimen.attribution_status_body);
                    int availableWidth = (int) (contentWidth * 1.8 / textSizePx);
                    int bodyLines = (int) Math.ceil((float) body.length() / availableWidth);
                    bodyHeight = bodyLines * textSizePx;
                }
                imageSpaceHeightPx -= (titleHeight + bodyHeight);
                // Full-bleed areas that can show the image gain 250 and give back 54 dp of height
                // to the image.
                if (fullBleed && feedItem.canShowFullBleedImage(areaWidth, areaHeight)) {
                    score += 250;
                    imageSpaceHeightPx += 54 * density;
                }

                int imageScore = 0;
                Image image = feedItem.getAvailableImage();
                float availableImageSpaceRatio = (float) contentWidth / imageSpaceHeightPx;
                float imageHeight = image != null ? image.getOriginal_height() : 0;
                float imageWidth = image != null ? image.getOriginal_width() : 0;
                // An image with a zero dimension is scored as if it were 480 by 320.
                if (image != null && (image.getOriginal_width() == 0 || image.getOriginal_height() == 0)) { /* image has no dimensions, treat it like it's landscape */
                    imageWidth = 480;
                    imageHeight = 320;
                }
                if (imageWidth > 0 && imageHeight > 0) {
                    float imageRatio = imageWidth / imageHeight;
                    float ratioCoefficient = imageRatio - availableImageSpaceRatio;
                    // ratioCoefficient is image aspect minus space aspect. At 1.5 - 1.2 = 0.3 the
                    // image is too wide, -50 / 0.7 = -71, and the else branch also adds 100 / 0.3
                    // = 333. At -0.5 it is too tall: -600 / 0.5 = -1200.
                    if (ratioCoefficient > 0.2) { /* image is much wider than available space */
                        imageScore += (int) (-50 / Math.max(0.07, 1 - ratioCoefficient));
                    }
                    if (ratioCoefficient < -0.07) { /* image is much taller than available space */
                        imageScore += (int) (-600 / Math.max(0.01, 1 + ratioCoefficient));
                    } else {
                        imageScore += (int) (100 / Math.max(0.07, ratioCoefficient));
                    }
                    float imageSpaceWidthRatio = contentWidth / imageWidth;
                    float imageSpaceHeightRatio = imageSpaceHeightPx / imageHeight;
                    // Upscaling by more than 3x costs 100 per unit of scale, along whichever axis
                    // scales more.
                    if (imageSpaceWidthRatio > 3.0f && imageSpaceWidthRatio > imageSpaceHeightRatio) { /* substantial upscaling */
                        imageScore += -100 * imageSpaceWidthRatio;
                    } else if (imageSpaceHeightRatio > 3.0f) {
                        imageScore += -100 * imageSpaceHeightRatio;
                    }
                } else { /* no image size known */
                    // With no image, the penalty grows with the area: -2 times its larger pixel
                    // side.
                    imageScore = -2 * Math.max(contentWidth, imageSpaceHeightPx);
                }
                score += imageScore;

            } else if (feedItem.isPost()) {
                // +++++++ POST +++++++
                Image image = feedItem.getAvailableImage();
                // Posts start at +150, with +100 more when a full-bleed image fits.
                score += 150;
                if (fullBleed && feedItem.canShowFullBleedImage(areaWidth, areaHeight)) {
                    score += 100;
                }
                int titleHeightLarge = 0;
                int titleHeightSmall = 0;
                String title = feedItem.getStrippedTitle();
                if (title != null) {
                    int titleLargePx = (int) (FlipboardManager.getInstanceStatic().getResources().getDimensionPixelSize(Dimen.section_post_title_large) / density);
                    int titleSmallPx = FlipboardManager.getInstanceStatic().
                            getResources().getDimensionPixelSize(FlipboardManager.getInstanceStatic().isTablet() ?
                            Dimen.section_post_title_small_tablet : Dimen.section_post_title_tiny);
                    titleSmallPx /= density;
                    double availableWidthDp = widthDp * 1.8;
                    // These are areas in square dp, not heights: lines times widthDp times line
                    // size, scaled by scaledDensity / density so large system fonts count as more
                    // space.
                    titleHeightLarge = (int) ((int) Math.ceil((float) feedItem.getStrippedTitle().length() / (int) (availableWidthDp / titleLargePx)) * widthDp * titleLargePx * dm.scaledDensity / density);
                    titleHeightSmall = (int) ((int) Math.ceil((float) feedItem.getStrippedTitle().length() / (int) (availableWidthDp / titleSmallPx)) * widthDp * titleSmallPx * dm.scaledDensity / density);
                }

                int bodyHeightLarge = 0;
                int bodyHeightNotLarge = 0;
                String body = feedItem.getStrippedExcerptText();
                if (body == null) {
                    body = feedItem.getPrimaryItem().getPlainText();
                }
                if (body != null) {
                    int textSizePx = (int) (FlipboardManager.getInstanceStatic().getResources().getDimensionPixelSize(Dimen.section_item_text_excerpt_large) / density);
                    double availableWidthDp = widthDp * 1.8;
                    bodyHeightLarge = (int) ((int) Math.ceil((float) body.length() / (int) (availableWidthDp / textSizePx)) * widthDp * textSizePx * dm.scaledDensity / density);

                    textSizePx = (int) (FlipboardManager.getInstanceStatic().getResources().getDimensionPixelSize(Dimen.section_item_text_excerpt) / density);
                    // The excerpt in non-large style is capped at 5 lines on tablets or without an
                    // image, else 2.
                    int maxLineCount = FlipboardManager.getInstanceStatic().isTablet() || image == null ? 5 : 2;
                    // Lines are limited to maxLineCount
                    bodyHeightNotLarge = (int) (Math.min(maxLineCount, (int) (availableWidthDp / textSizePx)) * textSizePx * widthDp * dm.scaledDensity / density);
                }

                // Content area at the large style; a valid image with prominence above 0.25 adds
                // at least 480*500 square dp.
                int stuffHeight = titleHeightLarge + bodyHeightLarge;
                if (image != null && image.hasValidDimensions() && prominence > .25f) {
                    int imageWidth = Math.min(contentWidth, image.getOriginal_width() * 2);
                    int imageHeight = (int) ((double) imageWidth / image.getOriginal_width() * image.getOriginal_height());
                    stuffHeight += Math.max((int) ((double) imageWidth * (double) imageHeight / density / density), 480 * 500);
                }

                int availableHeightDp = heightDp;

                // A small avatar is shown for prominent items whose primary item is another item.
                boolean useSmallAvatar = prominence >= 0.5 && feedItem.getPrimaryItem() != feedItem;
                boolean hasAvatar = feedItem.hasDoubleChinAttribution() || useSmallAvatar;
                int captionHeight = 0;
                int captionWidth = 0;
                // On phones with an avatar, 100 dp is reserved, plus 80 for a double-chin
                // attribution and 140 for a service item with body text.
                if (FlipboardManager.getInstanceStatic().isPhone() && hasAvatar) {
                    availableHeightDp -= 100;
                    if (feedItem.hasDoubleChinAttribution()) {
                        availableHeightDp -= 80;
                    }
                    if (feedItem.hasServiceItem() && !Utils.isBlank(feedItem.getPrimaryItem().getPlainText())) {
                        availableHeightDp -= 140;
                    }

                    if (hasCaption) {
                        Pair<Integer, Integer> caption =
                                measureText(captionItem.getText(), widthDp, Dimen.section_status_text_small, Dimen.text_size_medium);

                        captionWidth = caption.first;
                        captionHeight = caption.second;
                    }
                }

                float availableSpace = widthDp * availableHeightDp;
                // Ratio of available area to needed area: above 1 the post leaves empty space,
                // below 1 it overflows at the large style.
                float ratio = availableSpace / ((float) stuffHeight + captionHeight);

                // Penalize areas wider or taller than 1000dp
                int wDiff = widthDp - 1000;
                // Areas wider or taller than 1000 dp lose 100 per extra dp.
                if (wDiff > 0) {
                    score += wDiff * -100;
                    new StringBuilder("tooWide(").append(wDiff).append(")");
                }

                int hDiff = heightDp - 1000;
                if (hDiff > 0) {
                    score += hDiff * -100;
                    new StringBuilder("tooTall(").append(hDiff).append(")");
                }

                // No height left after the reservations is close to the worst score possible.
                if (availableHeightDp <= 0) {
                    score -= 100000;
                } else if (ratio >= 1.0f) {
                    // Empty space is penalized 500 per unit of excess, capped at 18: a ratio of 3
                    // gives -1000, and the largest penalty is -9000.
                    score += (int) (Math.min(ratio - 1.0f, 18.0f) * -500);
                    new StringBuilder("tooBig(").append(ratio).append(")");
                } else {
                    // When the large style overflows, the smaller style plus a fixed image
                    // allowance (350*250 on tablets, 220*250 on phones) is checked instead.
                    float availableSpaceUsed = titleHeightSmall + bodyHeightNotLarge;
                    if (feedItem.getImageUrl() != null && prominence > .25f) {
                        availableSpaceUsed += FlipboardManager.getInstanceStatic().isTablet() ? 350 * 250 : 220 * 250;
                    }
                    float usedRatio = (availableSpaceUsed + captionWidth) / availableSpace;
                    if (usedRatio >= 0.5) {
                        // Filling half or more of the space is penalized more steeply as it grows:
                        // 0.5 gives -100 / 0.9 = -111, 1.0 gives -100 / 0.3 = -333, and from about
                        // 1.24 on the divisor floor of 0.01 gives -10000.
                        score += (int) (-100 / Math.max(1.5 - usedRatio * 1.2, 0.01));
                        new StringBuilder("tooSmall(").append(usedRatio).append(")");
                    }
                }

            } else if (feedItem.isVideo()) {
                // Video, audio and section items each use a fixed size window, clamped to the page
                // size in dp.
                final SizeRange sizeRange = new SizeRange(contentWidthDp, contentHeightDp);
                sizeRange.setMinWidth(325);
                sizeRange.setMinHeight(400);
                sizeRange.setMaxWidth(450);
                sizeRange.setMaxHeight(600);

                score += scoreSizeRange(widthDp, heightDp, sizeRange, feedItem.getType());
            } else if (feedItem.isAudio()) {
                final SizeRange sizeRange = new SizeRange(contentWidthDp, contentHeightDp);
                sizeRange.setMinWidth(300);
                sizeRange.setMinHeight(450);
                sizeRange.setMaxWidth(450);
                sizeRange.setMaxHeight(600);

                score += scoreSizeRange(widthDp, heightDp, sizeRange, feedItem.getType());
            } else if (feedItem.isSection()) {
                final SizeRange sizeRange = new SizeRange(contentWidthDp, contentHeightDp);
                sizeRange.setMinWidth(300);
                sizeRange.setMinHeight(FlipboardManager.getInstanceStatic().isTablet() ? 500 : 450);
                sizeRange.setMaxWidth(450);
                sizeRange.setMaxHeight(600);

                score += scoreSizeRange(widthDp, heightDp, sizeRange, feedItem.getType());
            } else if (feedItem.isNativeAd()) {
                // Non-magazine Flint ads get a size window; magazine ads and native ads without a
                // Flint ad are scored as the item they refer to.
                if (feedItem.getFlintAd() != null && !"magazine".equals(feedItem.getFlintAd().sub_type)) {
                    final SizeRange sizeRange = new SizeRange(contentWidthDp, contentHeightDp);
                    sizeRange.setMinWidth(300);
                    sizeRange.setMinHeight(305);
                    sizeRange.setMaxWidth(450);
                    sizeRange.setMaxHeight(450);

                    final FeedItem ad = feedItem.getRefersTo();
                    Image image = ad.getAvailableImage();
                    int stuffHeight = 0;
                    String body = ad.getStrippedExcerptText();
                    if (body == null) {
                        body = ad.getSubtitle();
                    }
                    if (!TextUtils.isEmpty(body)) {
                        int textSizePx = (int) (FlipboardManager.getInstanceStatic().getResources().getDimensionPixelSize(Dimen.section_item_text_excerpt) / density);
                        // Same characters-per-line estimate as above: width * 1.8 / text size in
                        // dp.
                        int availableWidthDp = (int) (widthDp * 1.8 / textSizePx);
                        int bodyLines = (int) Math.ceil((float) body.length() / availableWidthDp);
                        stuffHeight += textSizePx * bodyLines;
                    }

                    // With a known image aspect, the height window becomes text plus image height
                    // plus 150 to 300 dp, which replaces the fixed 305 to 450.
                    if (image != null && image.aspectRatio() > 0) {
                        int imageHeight = (int) (widthDp / image.aspectRatio());
                        sizeRange.setMinHeight(stuffHeight + imageHeight + 150);
                        sizeRange.setMaxHeight(stuffHeight + imageHeight + 300);
                    } else if (ad.getDfpUnifiedNativeAd() != null) {
                        com.google.android.gms.ads.i size = ad.getDfpUnifiedNativeAd().j();
                        if (size.b() && size.c() > 0) {
                            int imageHeight = (int) (widthDp / size.c());
                            sizeRange.setMinHeight(stuffHeight + imageHeight + 150);
                            sizeRange.setMaxHeight(stuffHeight + imageHeight + 300);
                        }
                    }

                    score += scoreSizeRange(widthDp, heightDp, sizeRange, feedItem.getType());
                } else {
                    // Nativemag handling
                    int nativeMagScore = scoreItem(pageWidth, pageHeight, area, section, feedItem.getRefersTo(), isPortrait, sb);
                    score = 100 + nativeMagScore;
                    // Areas under 290 dp tall lose 50 per missing dp: 250 dp costs -2000.
                    if (heightDp < 290) {
                        score += (heightDp - 290) * 50;
                    }
                }
            } else if (feedItem.isRateMe()) {
                final SizeRange sizeRange = new SizeRange(contentWidthDp, contentHeightDp);
                sizeRange.setMinWidth(360);
                sizeRange.setMinHeight(310);
                sizeRange.setMaxWidth(600);
                sizeRange.setMaxHeight(380);

                score += scoreSizeRange(widthDp, heightDp, sizeRange, feedItem.getType());
            } else if (feedItem.isVideoAd()) {
                final SizeRange sizeRange = new SizeRange(contentWidthDp, contentHeightDp);
                sizeRange.setMinWidth(300);
                sizeRange.setMinHeight(450);
                sizeRange.setMaxWidth(450);
                sizeRange.setMaxHeight(600);

                // When the ad's VAST chain leads to a playable media file with dimensions, the
                // window follows the video's aspect at the area width.
                if (feedItem.getVAST() != null) {
                    Vast vast = feedItem.getVAST();
                    VastAd vastAd;
                    List<Creative> creatives;
                    Creative creative;
                    Linear linear;
                    List<MediaFile> mediaFiles;
                    if (vast != null && (vastAd = vast.getAd()) != null && (creatives = vastAd.getCreatives()) != null
                            && (creative = kotlin.collections.CollectionsKt.firstOrNull(creatives)) != null
                            && (linear = creative.getLinear()) != null) {
                        mediaFiles = linear.getMediaFiles();
                    } else {
                        mediaFiles = null;
                    }
                    MediaFile videoMediaFileToPlay = AdTrackingUtil.getMediaFileToPlay(mediaFiles);
                    if (videoMediaFileToPlay != null && videoMediaFileToPlay.getWidth() > 0 && videoMediaFileToPlay.getHeight() > 0) {
                        sizeRange.setMinWidth(Math.min(widthDp, 300));
                        sizeRange.setMaxWidth(Math.min(widthDp, 450));

                        // For example, a 1920x1080 file in a 400 dp area gives a height window of
                        // 225 to 375 dp.
                        sizeRange.setMinHeight(videoMediaFileToPlay.getHeight() * widthDp / videoMediaFileToPlay.getWidth());
                        sizeRange.setMaxHeight(videoMediaFileToPlay.getHeight() * widthDp / videoMediaFileToPlay.getWidth() + 150);
                    }
                }

                score += scoreSizeRange(widthDp, heightDp, sizeRange, feedItem.getType());
            } else if (feedItem.isMraidAd()) {
                final SizeRange sizeRange = new SizeRange(contentWidthDp, contentHeightDp);
                sizeRange.setMinWidth(300);
                sizeRange.setMinHeight(300);
                sizeRange.setMaxWidth(360);
                sizeRange.setMaxHeight(350);
                // MRAID ads with a known size want 50 to 100 dp above that height.
                if (feedItem.getSize() != null) {
                    sizeRange.setMinHeight(feedItem.getSize().getHeight() + 50);
                    sizeRange.setMaxHeight(feedItem.getSize().getHeight() + 100);
                }
                score += scoreSizeRange(widthDp, heightDp, sizeRange, feedItem.getType());
            } else if (feedItem.isMraidAdx()) {
                final SizeRange sizeRange = new SizeRange(contentWidthDp, contentHeightDp);
                // MRAID ADX ads take their width window from the item's DFP ad size limits, and
                // their height window from those limits plus 50.
                sizeRange.setMinWidth(feedItem.getMinDfpAdWidth());
                sizeRange.setMinHeight(feedItem.getMinDfpAdHeight() + 50);
                sizeRange.setMaxWidth(feedItem.getMaxDfpAdWidth());
                sizeRange.setMaxHeight(feedItem.getMaxDfpAdHeight() + 50);
                score += scoreSizeRange(widthDp, heightDp, sizeRange, feedItem.getType());
            } else {
                // Types with no rule are strongly discouraged, but can still win when nothing else
                // is available.
                score -= 10000;
            }
        }

        return score;
    }

    /**
     * Size window in dp for scoreSizeRange; each setter clamps its value to the page size given at
     * construction, so a 360 dp wide page turns setMinWidth(400) into 360. Fields that are never
     * set stay 0.
     */
    static final class SizeRange {
        int minWidth;
        int minHeight;
        int maxWidth;
        int maxHeight;
        private int availableWidth;
        private int availableHeight;

        public SizeRange(int contentWidthDp, int contentHeightDp) {
            availableWidth = contentWidthDp;
            availableHeight = contentHeightDp;
        }

        public void setMinWidth(int u) {
            minWidth = Math.min(u, availableWidth);
        }

        public void setMinHeight(int u) {
            minHeight = Math.min(u, availableHeight);
        }

        public void setMaxWidth(int u) {
            maxWidth = Math.min(u, availableWidth);
        }

        public void setMaxHeight(int u) {
            maxHeight = Math.min(u, availableHeight);
        }
    }

    /**
     * Estimates the space text needs in a view viewWidthDp wide, at the two text sizes converted
     * to dp. Characters per line are viewWidthDp / size / 0.8, the line count is at least 1, and
     * the result is lines times width times size, scaled by scaledDensity / density. first uses
     * maxTextSizeDimen and second uses minTextSizeDimen.
     */
    private static Pair<Integer, Integer> measureText(CharSequence text, int viewWidthDp, int minTextSizeDimen, int maxTextSizeDimen) {
        FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();
        Resources res = flipboardManager.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        float density = dm.density;
        int textMinSizePx = (int) (res.getDimensionPixelSize(minTextSizeDimen) / density);
        int textMaxSizePx = (int) (res.getDimensionPixelSize(maxTextSizeDimen) / density);
        int textMinStyleMinHeight = (int) (Math.max((int) Math.ceil((float) text.length() / (int) ((float) viewWidthDp / textMinSizePx / 0.8f)), 1) * viewWidthDp * textMinSizePx * dm.scaledDensity / density);
        int textMinStyleMaxHeight = (int) (viewWidthDp * Math.max((int) Math.ceil((float) text.length() / (int) ((float) viewWidthDp / textMaxSizePx / 0.8f)), 1) * textMaxSizePx * dm.scaledDensity / density);
        return new Pair<>(textMinStyleMaxHeight, textMinStyleMinHeight);
    }

    /**
     * Scores dp size against the window: a width in range gives 150, each dp below the minimum
     * costs 500 and each dp above the maximum costs 50. With width 300..450, 280 gives 150 - 10000
     * = -9850 and 500 gives 150 - 2500 = -2350. Height works the same way but adds nothing when in
     * range: with 400..600, 380 gives -10000 and 700 gives -5000. result is built but not
     * returned.
     */
    private static int scoreSizeRange(int widthDp, int heightDp, SizeRange sizeRange, String type) {
        String result;
        int score = 0;

        result = type + "-base";
        score += (widthDp < sizeRange.minWidth) ?
                150 + (widthDp - sizeRange.minWidth) * 500 : (widthDp <= sizeRange.maxWidth) ? 150 : 150 + (sizeRange.maxWidth - widthDp) * 50;

        score += (heightDp < sizeRange.minHeight) ? (heightDp - sizeRange.minHeight) * 500 : (heightDp <= sizeRange.maxHeight) ? 0 : (sizeRange.maxHeight - heightDp) * 50;

        return score;
    }

    /**
     * Check whether all items in this group are of the same type
     *
     * @param type the type to check for
     * @return true if all items are of type type
     */
    public boolean isAllType(String type) {
        // An empty group returns true.
        for (FeedItem item : items) {
            if (!item.isType(type)) {
                return false;
            }
        }
        return true;
    }

    public enum Type {
        REGULAR,
        LOADING,
        NO_CONTENT,
        AD,
        FAVORITE_COVER
    }

    @Override
    public String toString() {
        // Debug text: template name, franchise item id or "none", then each item's type, cover
        // title and id, separated by tabs.
        StringBuilder sb = new StringBuilder(template.getName());
        sb.append("franchise: ").append(franchise != null ? franchise.item.getId() : "none");
        int count = 0;
        for (FeedItem feedItem : items) {
            count++;
            sb.append("\tItem ").append(count).append(": ").append(feedItem.getType()).append(", ").append(SectionCoverHelper.getCoverTitle(feedItem)).append(", ").append(feedItem.getId());
        }

        return sb.toString();
    }

    /**
     * Rebuilds a group from the Bundle written by writeToParcel. Items are looked up again by id
     * in the section, ids that cannot be found are dropped, and the ad slot is always null.
     */
    Group(Parcel in) {
        franchise = null;

        Bundle bundle = in.readBundle(getClass().getClassLoader());
        String templateName = bundle.getString("template");
        String[] itemIds = bundle.getStringArray("itemIds");
        String sectionId = bundle.getString("sectionId");
        // Type.valueOf throws when "pageType" is missing or unknown.
        type = Type.valueOf(bundle.getString("pageType"));

        // Template and item ids are required; the section id is optional.
        if (templateName == null || itemIds == null) {
            throw new IllegalArgumentException("Not enough information to unparcel group");
        }

        // An unknown template name is reported through ErrorReporter before the exception is
        // thrown.
        SectionPageTemplate template = FlipboardManager.getInstanceStatic().findTemplateByName(templateName);
        if (template == null) {
            String bundleString = templateName;
            IllegalArgumentException exception = new IllegalArgumentException("Couldn't find template");
            ErrorReporter.report(exception, "Template name was " + bundleString);
            throw exception;
        }
        this.template = template;

        this.items = new ArrayList<>(itemIds.length);

        // The id is looked up in the user's sections; if there is no match, a bare Section is
        // created with that id, so a null section happens only when no id was stored.
        Section section = FlipboardManager.getInstanceStatic().getUser().findSectionById(sectionId);
        if (section == null && sectionId != null) {
            section = new Section(sectionId, null, null, null, null, false);
        }
        this.section = section;
        // Without a section, no items are restored and the list stays empty.
        if (this.section != null) {
            for (String itemId : itemIds) {
                FeedItem item = this.section.findItemById(itemId);

                // The first id that the section cannot resolve gets the stored pagebox item, since
                // the key is removed after that first try.
                if (item == null) {
                    String pageboxItemString = bundle.getString("pageboxItem");
                    if (pageboxItemString != null) {
                        item = JsonUtil.fromJson(pageboxItemString, FeedItem.class);
                    }
                    // The stored pagebox item is used at most once
                    bundle.remove("pageboxItem");
                }

                if (item != null) {
                    items.add(item);
                }
            }

        }

        this.score = bundle.getInt("score");
        String pageboxStr = bundle.getString("pagebox");
        // The pagebox was stored as its toString text and is parsed here as JSON.
        SidebarGroup sidebarGroup = pageboxStr != null ? JsonUtil.fromJson(pageboxStr, SidebarGroup.class) : null;

        Bundle franchiseMeta = bundle.getBundle("franchiseMeta");
        // The franchise is restored only when its TOC section and item can both be found;
        // otherwise it stays null.
        if (franchiseMeta != null) {
            String franchiseGroupItemSectionId = franchiseMeta.getString("franchiseGroupItemSectionId");
            Section tocSection = FlipboardManager.getInstanceStatic().getUser().findSectionById(franchiseGroupItemSectionId);
            Franchise franchise = null;
            FeedItem feedItem;
            if (tocSection != null && (feedItem = tocSection.findItemById(franchiseMeta.getString("franchiseGroupItemId"))) != null) {
                franchise = new Franchise(feedItem);
                franchise.currentPage = franchiseMeta.getInt("pageInFranchise");
                franchise.pageCount = franchiseMeta.getInt("totalPagesInFranchise");
                franchise.remoteId = franchiseMeta.getString("remoteid");
                franchise.title = franchiseMeta.getString("title");
                franchise.footerTitle = franchiseMeta.getString("footerTitle");
            }
            this.franchise = franchise;
        }

        this.pagebox = sidebarGroup;
        this.adSlot = null;
    }

    /**
     * Writes the template name, item ids, score, section remote id, pagebox and franchise data
     * into one Bundle. isPinned, position, verifications, pageboxUsed and the ad slot are not
     * written.
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("template", this.template.getName());
        String[] itemIds = new String[items.size()];
        int index = 0;
        for (FeedItem feedItem : items) {
            // Null items and items with no type are skipped, so their slots at the end of the
            // array stay null.
            if (feedItem != null && feedItem.getType() != null) {
                itemIds[index] = feedItem.getId();
                index++;

                if (feedItem.isPagebox()) {
                    // The pagebox item's string form is stored separately, because its id is not
                    // in the section's items; with several pagebox items, only the last one is
                    // kept.
                    bundle.putString("pageboxItem", feedItem.toString());
                }
            }
        }
        bundle.putStringArray("itemIds", itemIds);
        bundle.putInt("score", score);
        if (this.section != null) {
            // The id written is the TOC section's remote id, which the reading constructor looks
            // up with findSectionById.
            bundle.putString("sectionId", this.section.tocSection.getRemoteid());
        }
        if (this.pagebox != null) {
            bundle.putString("pagebox", this.pagebox.toString());
        }
        if (this.franchise != null) {
            Franchise franchise = this.franchise;
            Bundle franchiseMeta = new Bundle();
            franchiseMeta.putString("franchiseGroupItemId", franchise.item.getId());
            franchiseMeta.putString("franchiseGroupItemSectionId", franchise.item.getSectionID());
            franchiseMeta.putString("title", franchise.title);
            franchiseMeta.putString("footerTitle", franchise.footerTitle);
            franchiseMeta.putString("remoteid", franchise.remoteId);
            franchiseMeta.putInt("pageInFranchise", franchise.currentPage);
            franchiseMeta.putInt("totalPagesInFranchise", franchise.pageCount);
            bundle.putBundle("franchiseMeta", franchiseMeta);
        }
        // Stored by enum name, so renaming a Type constant breaks unparceling of groups already
        // saved under the old name.
        bundle.putString("pageType", type.name());
        p.writeBundle(bundle);
    }

    /**
     * Creates groups through the Parcel constructor, which can throw for missing data or an
     * unknown template.
     */
    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }

        @Override
        public Group createFromParcel(Parcel p) {
            return new Group(p);
        }
    };

    /**
     * No file descriptors are written, so the flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Package-private way to attach a franchise after construction; it replaces any existing
     * value.
     */
    final void setFranchise(Franchise franchise) {
        this.franchise = franchise;
    }

    /**
     * True for pagebox-only groups, and for layout-built groups where the pagebox won an area.
     */
    public final boolean isPageboxUsed() {
        return pageboxUsed;
    }
}
