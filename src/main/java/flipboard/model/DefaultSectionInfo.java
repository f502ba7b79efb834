package flipboard.model;

import flipboard.json.BaseModel;

/**
 * A section that a new user's table of contents starts with.
 */
public class DefaultSectionInfo extends BaseModel {
    public String remoteid;
    public String title;
    public String imageURL;
}
