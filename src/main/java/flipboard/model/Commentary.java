package flipboard.model;

import java.util.List;

/**
 * One entry of an item's commentary: a comment, a like or a share (into a magazine), by its
 * author, with the replies to it.
 */
public class Commentary extends Author {
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_SHARE = "share";
    public static final String TYPE_FACEPILE = "facepile";

    public enum CommentVote {
        NONE, UP, DOWN
    }

    public String id;
    public String type;
    public String service;
    public String text;
    public long dateCreated;
    public List<FeedSectionLink> sectionLinks;
    public List<Commentary> referredByItems;
    /**
     * The comment this one replies to, if it is a reply.
     */
    public String parentCommentId;
    public int commentCount;
    public boolean canDelete;
    public boolean hidden;
    /**
     * The user's vote on this comment: 1 up, -1 down, 0 none.
     */
    public int userVote;
    /**
     * Marks an entry the app made to quote what is responded to; local only.
     */
    public transient boolean isResponse;

    public boolean isComment() {
        return TYPE_COMMENT.equals(type);
    }

    public boolean isShare() {
        return TYPE_SHARE.equals(type);
    }

    public boolean isFacepile() {
        return TYPE_FACEPILE.equals(type);
    }

    public FeedSectionLink findAuthorSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_AUTHOR);
    }

    public FeedSectionLink findMagazineSectionLink() {
        return findSectionLink("magazine");
    }

    private FeedSectionLink findSectionLink(String type) {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (link.isType(type)) {
                    return link;
                }
            }
        }
        return null;
    }

    public CommentVote getCommentVoteState() {
        return userVote > 0 ? CommentVote.UP : userVote < 0 ? CommentVote.DOWN : CommentVote.NONE;
    }

    public void setUserVoteState(CommentVote vote) {
        userVote = vote == CommentVote.UP ? 1 : vote == CommentVote.DOWN ? -1 : 0;
    }
}
