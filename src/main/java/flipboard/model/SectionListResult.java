package flipboard.model;

import java.util.List;

/**
 * One page of the sections a service offers, with the key of the next page (null at the end).
 */
public class SectionListResult extends FlapObjectResult<Object> {
    public List<ContentDrawerListItemSection> sectionListItems;
    public String nextPageUrl;
}
