package flipboard.model;

import flipboard.json.BaseModel;
import flipboard.json.JsonUtil;

/**
 * A mention of a user in a text being posted: the user and where the mention stands in the text
 * (start offset and length). It is sent as its JSON text.
 */
public class MentionLink extends BaseModel {
    public final String type = "user";
    public final String userid;
    public final int[] referringTextLoc;

    public MentionLink(String userid, int[] referringTextLoc) {
        this.userid = userid;
        this.referringTextLoc = referringTextLoc;
    }

    @Override
    public String toString() {
        return JsonUtil.toJson(this);
    }
}
