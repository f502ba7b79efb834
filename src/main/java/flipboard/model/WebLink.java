package flipboard.model;

import flipboard.json.BaseModel;

/**
 * A web link of a signed-in service account.
 */
public class WebLink extends BaseModel {
    public String title;
    public String url;
}
