package flipboard.model;

import java.util.List;

/**
 * The results of a search, by category.
 */
public class SearchResultStream extends FlapObjectResult<Object> {
    public List<SearchResultCategory> searchResultCategories;
}
