package flipboard.model;

import flipboard.json.BaseModel;

import java.util.List;

/**
 * The search results of one category, with the key to see more of them (null if there are no
 * more).
 */
public class SearchResultCategory extends BaseModel {
    public String category;
    public String categoryTitle;
    public String moreResult;
    public List<SearchResultItem> searchResultItems;
}
