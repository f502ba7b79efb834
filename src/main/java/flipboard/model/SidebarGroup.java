/*
 * Groups feed items under a title, together with a list of render hints that describe how the
 * group is drawn. getPageboxHints picks the first hint whose type is one of ten pagebox type
 * strings. samePage uses that hint's pageIndex to decide whether two groups belong on one page.
 * The items list is mutable and shared: getItems returns it directly, addItems appends to it and
 * clearItems empties it in place.
 */
package flipboard.model;

import flipboard.json.BaseModel;
import flipboard.toolbox.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A SidebarGroup is a collection of related FeedItems.
 */
public class SidebarGroup extends BaseModel {
    private static final String USAGE_TYPE_MAGAZINE = "magazines";

    public String title;
    public String description;
    public String groupId;
    public boolean showInline;
    public List<RenderHints> renderHints;

    public List<Metric> metrics; // Collection of metrics for this module.

    public String impressionValue;
    public String usageType;

    /**
     * Starts empty with room for 10. The public field can still be reassigned, which is why
     * hasItems also checks for null.
     */
    public List<FeedItem> items = new ArrayList<>(10);

    public SidebarGroup() {
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Scans the hints in list order and returns the first pagebox match. A null list, or a list
     * with no matching type, gives null.
     */
    public RenderHints getPageboxHints() {
        if (renderHints == null) {
            return null;
        }
        for (RenderHints hint : renderHints) {
            // Skipping null types is required, because a switch on a null String throws
            // NullPointerException.
            if (hint.type == null) {
                continue;
            }
            // Types outside these ten cases fall out of the switch, which has no default, and the
            // loop moves on to the next hint.
            switch (hint.type) {
                case RenderHints.PAGEBOX_GRID:
                case RenderHints.PAGEBOX_LIST:
                case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS:
                case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES:
                case RenderHints.PAGEBOX_EXPANDABLE:
                case RenderHints.PAGEBOX_CAROUSEL:
                case RenderHints.PAGEBOX_CREATE_ACCOUNT:
                case RenderHints.PAGEBOX_ADD_SERVICE:
                case RenderHints.PAGEBOX_FIND_FRIENDS:
                case RenderHints.PAGEBOX_COMPLETE_PROFILE:
                    return hint;
            }
        }
        return null;
    }

    public static class RenderHints extends BaseModel {
        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS = "recommendedMagmakers";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES = "recommendedMagazines";
        public static final String PAGEBOX_GRID = "pageboxGrid";
        public static final String PAGEBOX_LIST = "pageboxList";
        public static final String PAGEBOX_EXPANDABLE = "pageboxExpandable";
        public static final String PAGEBOX_CAROUSEL = "pageboxCarousel";
        public static final String PAGEBOX_CREATE_ACCOUNT = "pageboxCreateAccount";
        public static final String PAGEBOX_ADD_SERVICE = "pageboxAddService";
        public static final String PAGEBOX_FIND_FRIENDS = "pageboxFindFriends";
        public static final String PAGEBOX_COMPLETE_PROFILE = "pageboxCompleteProfile";

        /**
         * Four of the ten pagebox types, all of which getPageboxHints also accepts.
         */
        public static final List<String> EDU_MODULES = Utils.asList(new String[]{PAGEBOX_ADD_SERVICE, PAGEBOX_CREATE_ACCOUNT,
                PAGEBOX_FIND_FRIENDS, PAGEBOX_COMPLETE_PROFILE});

        public String type;
        public String backgroundColor;
        public String dividerColor;
        public String titleColor;
        public String textColor;
        public Image backgroundImage;
        public Image logoImage;
        public int pageIndex;
        public String style;
        public boolean showImages;
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void addItems(List<FeedItem> newItems) {
        // Appends in the given order and keeps duplicates; a null argument makes addAll throw
        // NullPointerException.
        items.addAll(newItems);
    }

    public void setImpressionValue(String value) {
        impressionValue = value;
    }

    public boolean samePage(SidebarGroup other) {
        if (other == null) {
            return false;
        }

        RenderHints thisHints = getPageboxHints();
        RenderHints otherHints = other.getPageboxHints();
        // When both groups have a pagebox hint, they match on pageIndex alone. For example, 2 and
        // 2 gives true even if the hint types differ.
        if (thisHints != null && otherHints != null) {
            return getPageboxHints().pageIndex == other.getPageboxHints().pageIndex;
        } else {
            // Otherwise this reference check is true only when neither group has a pagebox hint;
            // one group with a hint and one without gives false.
            return (thisHints == otherHints);
        }
    }

    public boolean isMagazineUsageType() {
        return USAGE_TYPE_MAGAZINE.equals(usageType);
    }

    public static String getPageboxNavFrom(String usageType) {
        // Plain string concatenation: "magazines" gives "pagebox_magazines", and null gives
        // "pagebox_null".
        return "pagebox_" + usageType;
    }
}
