/*
 * Holds one feed item as decoded from the content API's JSON, as public mutable fields grouped by
 * concern (text, origin, author, images, media, nested items, grouping, permissions, ads), with
 * static nested models for the structured parts. Items nest: original, originalFlip, refersTo,
 * mainItem and the lists items, inlineItems, referredByItems, similarItems and crossPosts hold
 * further FeedItem objects, so one item can carry a tree of others. Each accessor reads or writes
 * exactly one field with no check or copy, so using the field or the accessor has the same effect.
 * Only some fields have getters, and fewer have setters.
 */
package flipboard.model;

import flipboard.json.BaseModel;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;

/**
 * The fields of a feed item as the content API sends them. FeedItem adds the client-side logic.
 */
public class ItemFromServer extends BaseModel {
    public String id;
    public String type;
    public String subtype;
    public String title;
    public String text;
    public String subtitle;
    public String subhead;
    public String description;
    public String excerptText;
    public String language;
    public long dateCreated;
    public float prominence;
    public int nsfw;
    /** Not every item has one; FeedItem's equals and hashCode take it as nullable. */
    @Nullable
    public String hashCode;

    public String service;
    public String contentService;
    public String contentQuality;
    public String partnerID;
    public String publisher;
    public String flipboardSocialId;
    public String flipboardSocialActivityId;
    public String remoteid;
    public String feedType;
    public String sectionID;
    public boolean meteringEnabled;
    public String notificationType;
    public String actionURL;
    public String contentTitle;
    public Image contentImage;
    public boolean grouped;
    public boolean pinnedNotification;
    public String referrer;
    public String action;
    public String nextPageKey;
    public boolean eOS;
    public boolean neverLoadMore;
    public String noItemsText;
    /**
     * -1 when the server gave no status.
     */
    public int noItemStatus = -1;
    public Invite invite;
    public UserMetadata user;

    public String sourceURL;
    public String sourceDomain;
    public String sourceAMPURL;
    public String sourceMagazineURL;
    public String hostDisplayName;
    public String feedTitle;
    /**
     * urls and urlsToPrepareForMinimalOffline are separate lists with a getter each; filling one
     * does not fill the other.
     */
    public List<String> urls;
    public List<String> urlsToPrepareForMinimalOffline;
    public String rssText;
    public String rssBaseURL;
    public String rssCustomClasses;
    public String endOfArticleHTML;
    public Article article;

    public String authorDisplayName;
    public String authorUsername;
    public String userid;
    public Image authorImage;
    public String verifiedType;
    public String postedBy;
    public String artist;
    public String magazineTarget;
    public String magazineVisibility;
    public String visibilityDisplayName;
    /**
     * private is a Java keyword and cannot name a field, so this flag is written _private, as in
     * FeedSectionLink and TocSection.
     */
    public boolean _private;

    public Image image;
    public Image inlineImage;
    public Image albumArtImage;
    public Image posterImage;
    public Image coverImage;
    public int width;
    public int height;
    public String textColor;
    public String backgroundColor;
    public String imageAttribution;

    public String h264URL;
    public String videoClipURL;
    public String videoSiteURL;
    public String videoService;
    public String videoEmbedHTML;
    public String audioURL;
    /**
     * duration is a double, unlike the HH:MM:SS text duration of a VAST Linear; nothing in this
     * class converts between the two.
     */
    public double duration;

    /**
     * Reference fields without an initializer start as null on a new object, so code following
     * these links, or iterating the lists below, has to allow for null at each level of nesting.
     */
    public FeedItem original;
    public FeedItem originalFlip;
    public FeedItem refersTo;
    public FeedItem mainItem;
    public List<FeedItem> items;
    public List<FeedItem> inlineItems;
    public List<FeedItem> referredByItems;
    public List<FeedItem> similarItems;
    public List<FeedItem> crossPosts;
    /**
     * sectionLinks may list several sections the item names, while section holds one link on its
     * own; reason is a Note, which carries its own sectionLinks list.
     */
    public List<FeedSectionLink> sectionLinks;
    public FeedSectionLink section;
    public Note reason;

    public String groupId;
    public String groupType;
    public String sidebarType;
    public List<Metric> metrics;
    public GroupRenderHints groupRenderHints;
    public Customizer customizer;
    public String style;

    public boolean isRetweetText;
    /**
     * Unlike the other can* flags, which start false, canSaveImage starts true, so a freshly
     * constructed item allows saving its image until something sets the flag false.
     */
    public boolean canSaveImage = true;
    public boolean canLike;
    public boolean canUnlike;
    public boolean canShare;
    public boolean canShareLink;
    public boolean canReply;
    public boolean canRead;
    public boolean canUnread;
    public boolean isRead;
    public boolean canFetchCommentary;
    /** Whether an audio item may start by itself once the one before it ends. */
    public boolean canAutoplay;
    public boolean hideTimelineDate;
    public boolean hideOnCover;
    public boolean hideSourceUrl;
    public boolean hideContributors;
    public boolean hideCaretIcon;
    public boolean wantsFullPage;
    public boolean preselected;

    // Ad and promoted item fields
    public boolean sponsored;
    public String itemPrice;
    public String clickValue;
    /**
     * clickValue and clickTrackingUrls have the same types as the NativeAdItem properties of those
     * names; metricValues has the AdMetricValues type that ImageItem keeps for expanded promoted
     * images.
     */
    public List<String> clickTrackingUrls;
    public AdMetricValues metricValues;
    public AdHints adhints;
    public String dfp_unit_id;
    /**
     * Each entry is a DfpAdSize banner size in dp; size below is a separate single DfpAdSize, not
     * an element taken from this list.
     */
    public List<DfpAdSize> dfp_ad_sizes;
    public DfpAdSize size;
    public String script;
    public String caption;
    /**
     * cta_text and callToActionText are independent fields; nothing here copies one into the
     * other.
     */
    public String cta_text;
    public String callToActionText;
    public Ad.VideoInfo videoInfo;
    public Vast VAST;
    /**
     * The Object values can be of any type, so each one needs a type check before it is cast.
     */
    public Map<String, Object> additionalUsage;

    /**
     * The article behind a post, with the partner that serves it and its template.
     */
    public static class Article extends BaseModel {
        public String url;
        public String partnerID;
        public String templatePath;
    }

    /**
     * How a group (franchise) item wants to be laid out.
     */
    public static class GroupRenderHints extends BaseModel {
        public String preferredLayoutStyle;
        public Image headerImage;
    }

    /**
     * What a "userMetadata" item tells about the user: the user's id, state revisions, services
     * and experiments.
     */
    public static class UserMetadata extends BaseModel {
        /**
         * This userid is a long, while the item's own userid field is a String, so comparing the
         * two needs a conversion.
         */
        public long userid;
        public StateRevisions stateRevisions;
        public List<UserService> myServices;
        public List<UserService> myReadLaterServices;
        public Map<String, Object> experiments;
    }

    public static class StateRevisions extends BaseModel {
        public String user;
    }

    /**
     * Editorial customization of an item: a video to play in its place and overrides of its text
     * and rendering.
     */
    public static class Customizer extends BaseModel {
        public String url;
        public Customizations customizations;
    }

    /**
     * Reached from an item as customizer.customizations; its title and text are separate from the
     * item's own title and text fields, which have no setter in this class and so are never
     * overwritten by these.
     */
    public static class Customizations extends BaseModel {
        public String title;
        public String text;
        public boolean storyboardArrowHintDisabled;
        public CustomizationsRenderHints itemRenderHints;
    }

    /**
     * setId and setType overwrite without checking, so passing null clears the value.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubhead() {
        return subhead;
    }

    public String getDescription() {
        return description;
    }

    public String getExcerptText() {
        return excerptText;
    }

    public void setExcerptText(String excerptText) {
        this.excerptText = excerptText;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public float getProminence() {
        return prominence;
    }

    public int getNsfw() {
        return nsfw;
    }

    public String getService() {
        return service;
    }

    public String getContentService() {
        return contentService;
    }

    public String getContentQuality() {
        return contentQuality;
    }

    public String getPartnerID() {
        return partnerID;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getSectionID() {
        return sectionID;
    }

    /**
     * Returns remoteid, whereas getRemoteId, which differs only in the case of one letter, returns
     * sectionID; the two can give different values for the same item.
     */
    public String getRemoteid() {
        return remoteid;
    }

    /**
     * The remote id of the section (feed) the item came in; same as sectionID.
     */
    public String getRemoteId() {
        return sectionID;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public String getActionURL() {
        return actionURL;
    }

    public boolean getGrouped() {
        return grouped;
    }

    public boolean getPinnedNotification() {
        return pinnedNotification;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }

    public String getSourceAMPURL() {
        return sourceAMPURL;
    }

    public String getSourceMagazineURL() {
        return sourceMagazineURL;
    }

    public String getHostDisplayName() {
        return hostDisplayName;
    }

    public List<String> getUrls() {
        return urls;
    }

    public List<String> getUrlsToPrepareForMinimalOffline() {
        return urlsToPrepareForMinimalOffline;
    }

    public String getEndOfArticleHTML() {
        return endOfArticleHTML;
    }

    public Article getArticle() {
        return article;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public String getUserid() {
        return userid;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public String getPostedBy() {
        return postedBy;
    }

    public String getArtist() {
        return artist;
    }

    public String getVisibilityDisplayName() {
        return visibilityDisplayName;
    }

    /**
     * image has a setter but no getter; readers use the public field.
     */
    public void setImage(Image image) {
        this.image = image;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public Image getAlbumArtImage() {
        return albumArtImage;
    }

    public String getImageAttribution() {
        return imageAttribution;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public double getDuration() {
        return duration;
    }

    public FeedItem getRefersTo() {
        return refersTo;
    }

    /**
     * Returns the list held by the item itself, not a copy, so adding to or removing from it
     * changes this item.
     */
    public List<FeedItem> getItems() {
        return items;
    }

    public List<FeedItem> getInlineItems() {
        return inlineItems;
    }

    public List<FeedItem> getReferredByItems() {
        return referredByItems;
    }

    /**
     * Stores the given list reference as is; later changes the caller makes to that list show up
     * in this item.
     */
    public void setReferredByItems(List<FeedItem> referredByItems) {
        this.referredByItems = referredByItems;
    }

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }

    public FeedSectionLink getSection() {
        return section;
    }

    public Note getReason() {
        return reason;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setSidebarType(String sidebarType) {
        this.sidebarType = sidebarType;
    }

    public boolean getCanShareLink() {
        return canShareLink;
    }

    public boolean getCanAutoplay() {
        return canAutoplay;
    }

    public boolean getCanReply() {
        return canReply;
    }

    public boolean getCanRead() {
        return canRead;
    }

    /**
     * Returns the isRead field, which is separate from canRead and canUnread.
     */
    public boolean isRead() {
        return isRead;
    }

    public boolean getHideOnCover() {
        return hideOnCover;
    }

    public boolean getHideSourceUrl() {
        return hideSourceUrl;
    }

    public boolean getHideContributors() {
        return hideContributors;
    }

    /**
     * Only a setter exists for hideCaretIcon; the flag is read through the field.
     */
    public void setHideCaretIcon(boolean hideCaretIcon) {
        this.hideCaretIcon = hideCaretIcon;
    }

    public boolean getWantsFullPage() {
        return wantsFullPage;
    }

    public boolean getSponsored() {
        return sponsored;
    }

    public String getItemPrice() {
        return itemPrice;
    }

    public String getClickValue() {
        return clickValue;
    }

    public AdHints getAdhints() {
        return adhints;
    }

    /**
     * dfp_unit_id has no getter; after this call it is read through the public field.
     */
    public void setDfp_unit_id(String dfp_unit_id) {
        this.dfp_unit_id = dfp_unit_id;
    }

    public DfpAdSize getSize() {
        return size;
    }

    public String getScript() {
        return script;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Returns cta_text alone; when it is null, callToActionText is not consulted.
     */
    public String getCta_text() {
        return cta_text;
    }

    public Ad.VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public Vast getVAST() {
        return VAST;
    }
}
