package flipboard.model;

import flipboard.json.BaseModel;

/**
 * A section offered at first launch; preselected ones start out picked.
 */
public class FirstRunSection extends BaseModel {
    public String remoteid;
    public String title;
    public String imageURL;
    public boolean preselected;
}
