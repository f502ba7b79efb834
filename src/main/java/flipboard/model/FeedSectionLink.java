package flipboard.model;

import flipboard.json.BaseModel;

/**
 * A link from an item (or a notification, a user list, ...) to a section: an author, a magazine,
 * a topic, the item's own section. type says which; the section's own fields come along so the
 * section can be opened and shown without another request.
 */
public class FeedSectionLink extends BaseModel {
    public static final String TYPE_AUTHOR = "author";

    public String type;
    public String linkType;
    public String remoteid;
    public String feedType;
    public String service;
    public String title;
    public String description;
    public String shortSummary;
    public String subhead;
    public String username;
    public String userID;
    public String socialId;
    public String sourceURL;
    public String imageURL;
    public Image image;
    public Image tileImage;
    public String verifiedType;
    public String topicTag;
    public String referringText;
    public int[] referringTextLoc;
    public boolean _private;
    public boolean isFollowingAuthor;
    public boolean isBlockingAuthor;

    // Fields of a section as it describes itself at the top of its feed
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public Image brick;
    public boolean enumerated;
    public boolean magazineContributorsCanInviteOthers;
    public String contentService;
    public String partnerId;
    public String ecommerceCheckoutURL;
    public String campaignTarget;
    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public String magazineTarget;
    public String magazineVisibility;
    public boolean canAddToFlipboard;
    public boolean isMember;
    public String joinTarget;
    public Note reason;
    public AdHints adhints;
    public String noContentDisplayStyle;

    public boolean isType(String type) {
        return type != null && type.equals(this.type);
    }

    public boolean isAuthor() {
        return isType(TYPE_AUTHOR);
    }
}
