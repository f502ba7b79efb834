package flipboard.model;

import java.util.List;

/**
 * One page of a list of users (e.g. followers), as links to their profiles, with the key of the
 * next page.
 */
public class UserListResult extends FlapObjectResult<Object> {
    public List<FeedSectionLink> items;
    public String pageKey;
}
