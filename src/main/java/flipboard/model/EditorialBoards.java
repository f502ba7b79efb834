package flipboard.model;

import java.util.List;

/**
 * The boards that editors made for a locale.
 */
public class EditorialBoards extends FlapObjectResult<Object> {
    public List<TocSection> results;
}
