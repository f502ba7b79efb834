package flipboard.model;

import java.util.List;

/**
 * A list of magazines (the user's own, or those the user contributes to).
 */
public class MagazineListResult extends FlapObjectResult<Object> {
    public List<Magazine> magazines;
}
