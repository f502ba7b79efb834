package flipboard.model.flapresponse;

import java.util.Map;

/**
 * The number of unread notifications, by notifications feed id.
 */
public class UnreadNotificationsResponse extends FlipboardBaseResponse {
    public Map<String, Integer> unreadCounts;

    /**
     * 0 when the feed has no count.
     */
    public int getUnreadCount(String feedId) {
        Integer count = unreadCounts != null ? unreadCounts.get(feedId) : null;
        return count != null ? count : 0;
    }
}
