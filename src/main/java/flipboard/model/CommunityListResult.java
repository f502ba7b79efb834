package flipboard.model;

import java.util.List;

/**
 * The community groups (group magazines) of a user, or the user's groups after joining or leaving
 * one.
 */
public class CommunityListResult extends FlapObjectResult<Object> {
    public List<Magazine> communities;
}
