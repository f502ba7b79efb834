package flipboard.model;

import flipboard.json.BaseModel;

import java.util.List;

/**
 * A page layout for a section: the areas (as fractions of the page) that its items fill, the item
 * types it suits and how often it may be used (at most once every 1/maxFrequency pages, 0 for no
 * limit).
 */
public class SectionPageTemplate extends BaseModel {
    public String name;
    public String description;
    public List<String> types;
    public float maxFrequency;
    public int numberOfItems;
    public boolean tweetList;
    public List<Area> areas;
    public boolean allowedAsFirstPage;
    /** The nytimes and ft sections keep their own set of templates that may open them. */
    public boolean allowedAsFirstPageForNytOrFt;

    public boolean isAllowedAsFirstPage(boolean isNytOrFt) {
        return isNytOrFt ? allowedAsFirstPageForNytOrFt : allowedAsFirstPage;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    public boolean getTweetList() {
        return tweetList;
    }

    public List<Area> getAreas() {
        return areas;
    }

    /**
     * The same areas serve both orientations; each knows its frame in either.
     */
    public List<Area> getAreas(boolean portrait) {
        return areas;
    }

    /**
     * One item's place on the page. The landscape frame falls back to the portrait one where the
     * template gives none.
     */
    public static class Area extends BaseModel {
        public float x;
        public float y;
        public float width;
        public float height;
        public Float landscapeX;
        public Float landscapeY;
        public Float landscapeWidth;
        public Float landscapeHeight;
        public boolean fullBleedPortrait;
        public boolean fullBleedLandscape;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public float getX(boolean portrait) {
            return portrait || landscapeX == null ? x : landscapeX;
        }

        public float getY(boolean portrait) {
            return portrait || landscapeY == null ? y : landscapeY;
        }

        public float getWidth(boolean portrait) {
            return portrait || landscapeWidth == null ? width : landscapeWidth;
        }

        public float getHeight(boolean portrait) {
            return portrait || landscapeHeight == null ? height : landscapeHeight;
        }

        public boolean getFullBleedPortrait() {
            return fullBleedPortrait;
        }

        public boolean getFullBleedLandscape() {
            return fullBleedLandscape;
        }
    }
}
