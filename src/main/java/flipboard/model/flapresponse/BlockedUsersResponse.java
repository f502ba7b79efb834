package flipboard.model.flapresponse;

import flipboard.model.FeedSectionLink;

import java.util.List;

/**
 * The answer to listing the users blocked on a service.
 */
public class BlockedUsersResponse extends FlipboardBaseResponse {
    /**
     * Each blocked user as a link to the profile: userID is the id that unblocking takes.
     */
    public List<FeedSectionLink> items;
}
