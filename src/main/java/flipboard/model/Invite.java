package flipboard.model;

import flipboard.json.BaseModel;

/**
 * An invitation to contribute to a group magazine, with the token that accepts it.
 */
public class Invite extends BaseModel {
    public String title;
    public String authorDisplayName;
    public Image authorImage;
    public String magazineTarget;
    public String inviteToken;
}
