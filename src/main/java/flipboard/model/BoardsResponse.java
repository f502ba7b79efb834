package flipboard.model;

import java.util.List;

/**
 * The user's boards (or the board just created or changed), as the boards calls answer.
 */
public class BoardsResponse extends FlapObjectResult<Object> {
    public List<TocSection> results;

    public List<TocSection> getResults() {
        return results;
    }
}
