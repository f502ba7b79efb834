package flipboard.model;

import flipboard.json.BaseModel;

/**
 * One search result: a section (topic, magazine, profile, ...), a story, or a user to mention.
 */
public class SearchResultItem extends BaseModel {
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_STORY = "story";
    public static final String FEED_TYPE_KEYWORD_SEARCH = "keyword_search";
    /**
     * Marks the placeholder row shown while results load; never sent by the server.
     */
    public static final String FEED_TYPE_LOADING = "loading";

    public Object remoteid;
    public String feedType;
    public String service;
    public String title;
    public String description;
    public String imageURL;
    public boolean isFavicon;
    public String magazineAuthor;
    public String metricsDisplay;
    public String verifiedType;
    public String userid;
    public String searchTerm;
}
