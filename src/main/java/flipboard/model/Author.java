package flipboard.model;

import flipboard.json.BaseModel;

/**
 * The author of a magazine, a comment or a post.
 */
public class Author extends BaseModel {
    public String userid;
    public String authorUsername;
    public String authorDisplayName;
    public String authorDescription;
    public Image authorImage;
}
