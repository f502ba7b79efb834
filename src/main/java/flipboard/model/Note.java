package flipboard.model;

import flipboard.json.BaseModel;

import java.util.List;

/**
 * A short note on an item, such as the reason it is shown, with the sections it names.
 */
public class Note extends BaseModel {
    public String text;
    public List<FeedSectionLink> sectionLinks;

    public String getText() {
        return text;
    }

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }
}
