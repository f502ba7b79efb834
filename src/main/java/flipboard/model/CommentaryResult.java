package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The commentary (comments, likes, shares) of one or more items, one Item per item id.
 */
public class CommentaryResult extends FlapObjectResult<Object> {
    public List<Item> items;

    /**
     * The commentary of one item: its entries, the counts the server knows, and the page keys to
     * load more of each kind. global holds the counts across all of the item's copies.
     */
    public static class Item {
        public String id;
        public List<Commentary> commentary = new ArrayList<>();
        public int commentCount;
        public int likeCount;
        public int shareCount;
        public int subscribersCount;
        public int authorFollowerCount;
        public String commentsPageKey;
        public String likesPageKey;
        public String sharesPageKey;
        public Item global;
        /**
         * The item that this commentary belongs to, when known; local only.
         */
        public transient FeedItem item;

        /**
         * The count of "comments", "likes" or "shares"; 0 for any other kind.
         */
        public int getCountForType(String type) {
            switch (type) {
                case "comments":
                    return commentCount;
                case "likes":
                    return likeCount;
                case "shares":
                    return shareCount;
                default:
                    return 0;
            }
        }

        /**
         * True when there is any comment, like or share, counted or listed.
         */
        public boolean anyActivity() {
            return commentCount > 0 || likeCount > 0 || shareCount > 0 || (commentary != null && !commentary.isEmpty());
        }

        /**
         * Whether the other commentary differs from this one in its counts or entries.
         */
        public boolean hasChanged(Item other) {
            if (other.commentCount != commentCount || other.likeCount != likeCount || other.shareCount != shareCount) {
                return true;
            }
            int size = commentary != null ? commentary.size() : 0;
            int otherSize = other.commentary != null ? other.commentary.size() : 0;
            if (size != otherSize) {
                return true;
            }
            for (int i = 0; i < size; i++) {
                Commentary mine = commentary.get(i);
                Commentary theirs = other.commentary.get(i);
                if (mine.id != null ? !mine.id.equals(theirs.id) : theirs.id != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A copy of the newly fetched activity that keeps what this commentary knows and the
         * activity leaves out: its id, item, entries and global counts.
         */
        public Item withActivity(Item activity) {
            Item merged = new Item();
            merged.id = activity.id != null ? activity.id : id;
            merged.item = item;
            merged.commentary = activity.commentary != null ? activity.commentary : commentary;
            merged.commentCount = activity.commentCount;
            merged.likeCount = activity.likeCount;
            merged.shareCount = activity.shareCount;
            merged.subscribersCount = activity.subscribersCount;
            merged.authorFollowerCount = activity.authorFollowerCount;
            merged.commentsPageKey = activity.commentsPageKey;
            merged.likesPageKey = activity.likesPageKey;
            merged.sharesPageKey = activity.sharesPageKey;
            merged.global = activity.global != null ? activity.global : global;
            return merged;
        }
    }
}
