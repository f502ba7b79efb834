package flipboard.model;

import flipboard.json.BaseModel;
import flipboard.json.HasUnknownElements;
import flipboard.service.Section;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A section of the user's table of contents as it is stored in the user's state: what it is, where
 * it comes from and how the user relates to it. Boards also carry their topic, magazines and
 * sub-sections. Fields the app does not know are kept in _more and written back.
 */
public class TocSection extends BaseModel implements HasUnknownElements {
    private String remoteid;
    private String title;
    private String description;
    private String service;
    private String feedType;
    private String imageUrl;
    private Image image;
    private String userid;
    private boolean _private;
    private boolean hidden;
    private boolean followingAuthor;
    private boolean blockingAuthor;
    private boolean librarySection;
    private String prominenceOverrideType;
    private String boardId;
    private int version;
    private TopicInfo rootTopic;
    private List<TopicInfo> subsections;
    private List<Magazine> magazines;
    private Map<String, Object> _more;

    public String getRemoteid() {
        return remoteid;
    }

    public void setRemoteid(String remoteid) {
        this.remoteid = remoteid;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A new title is announced on sectionTitleBus.
     */
    public void setSectionTitle(String title) {
        if (!Objects.equals(this.title, title)) {
            this.title = title;
            SectionTitleBusKt.getSectionTitleBus().post(this);
        }
    }

    public String getDescription() {
        return description;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getFeedType() {
        return feedType;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Image getImage() {
        return image;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public boolean get_private() {
        return _private;
    }

    public void set_private(boolean _private) {
        this._private = _private;
    }

    public boolean getHidden() {
        return hidden;
    }

    public boolean isFollowingAuthor() {
        return followingAuthor;
    }

    public void setFollowingAuthor(boolean followingAuthor) {
        this.followingAuthor = followingAuthor;
    }

    public boolean isBlockingAuthor() {
        return blockingAuthor;
    }

    public void setBlockingAuthor(boolean blockingAuthor) {
        this.blockingAuthor = blockingAuthor;
    }

    public String getProminenceOverrideType() {
        return prominenceOverrideType;
    }

    public void setProminenceOverrideType(String prominenceOverrideType) {
        this.prominenceOverrideType = prominenceOverrideType;
    }

    public String getBoardId() {
        return boardId;
    }

    public int getVersion() {
        return version;
    }

    public TopicInfo getRootTopic() {
        return rootTopic;
    }

    public List<TopicInfo> getSubsections() {
        return subsections;
    }

    public List<Magazine> getMagazines() {
        return magazines;
    }

    /**
     * Library sections (the user's likes, saved items, ...) stay in the table of contents
     * whatever the server's list of sections says.
     */
    public boolean isLibrarySection() {
        return librarySection;
    }

    /**
     * Takes over what the section's own feed says about it: its id, title, description, service,
     * type, image, owner, privacy and whether the user blocks its author. A value the feed leaves
     * out keeps the stored one. Returns whether anything changed.
     */
    public boolean updateFrom(FeedSectionLink link, Section section) {
        boolean changed = false;
        if (link.remoteid != null && !link.remoteid.equals(remoteid)) {
            remoteid = link.remoteid;
            changed = true;
        }
        if (link.title != null && !link.title.equals(title)) {
            setSectionTitle(link.title);
            changed = true;
        }
        if (link.description != null && !link.description.equals(description)) {
            description = link.description;
            changed = true;
        }
        if (link.service != null && !link.service.equals(service)) {
            service = link.service;
            changed = true;
        }
        if (link.feedType != null && !link.feedType.equals(feedType)) {
            feedType = link.feedType;
            changed = true;
        }
        String linkImageUrl = link.imageURL != null ? link.imageURL : link.image != null ? link.image.getImage() : null;
        if (linkImageUrl != null && !linkImageUrl.equals(imageUrl)) {
            imageUrl = linkImageUrl;
            changed = true;
        }
        if (link.userID != null && !link.userID.equals(userid)) {
            userid = link.userID;
            changed = true;
        }
        if (link._private != _private) {
            _private = link._private;
            changed = true;
        }
        if (link.isBlockingAuthor != blockingAuthor) {
            blockingAuthor = link.isBlockingAuthor;
            changed = true;
        }
        return changed;
    }

    @Override
    public Map<String, Object> getUnknownElements() {
        return _more;
    }

    @Override
    public void setUnknownElements(Map<String, Object> _more) {
        this._more = _more;
    }
}
