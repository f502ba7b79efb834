package flipboard.model;

import flipboard.json.BaseModel;
import flipboard.service.MagazineVisibility;

/**
 * A magazine of the user or of another author: what identifies it, how it is shown and who may
 * see it. magazineTarget is the id that flips go to.
 */
public class Magazine extends BaseModel {
    public String remoteid;
    public String magazineTarget;
    public String feedType;
    public String service;
    public String title;
    public String description;
    public String magazineCategory;
    public String imageURL;
    public Image image;
    public Author author;
    public MagazineVisibility magazineVisibility;
    public boolean magazineIsDefault;
    public boolean magazineContributorsCanInviteOthers;
    public String link;
    /**
     * Set on a magazine made locally that has no copy on the server yet.
     */
    public transient boolean isDummyMagazine;

    public Magazine() {
    }

    /**
     * A magazine known only from a link to it, e.g. the one an item was shared into.
     */
    public Magazine(FeedSectionLink link) {
        if (link != null) {
            remoteid = link.remoteid;
            feedType = link.feedType;
            service = link.service;
            title = link.title;
            description = link.description;
            imageURL = link.imageURL;
            image = link.image;
            author = new Author();
            author.userid = link.userID;
            author.authorUsername = link.authorUsername;
            author.authorDisplayName = link.authorDisplayName;
        }
    }

    public boolean isMagazineVisible() {
        return magazineVisibility == MagazineVisibility.publicMagazine;
    }

    /**
     * The remote id without its "auth/" prefix; e.g. "auth/flipboard/magazine/1" gives
     * "flipboard/magazine/1".
     */
    public String getAuthStrippedRemoteId() {
        return remoteid != null && remoteid.startsWith("auth/") ? remoteid.substring("auth/".length()) : remoteid;
    }
}
