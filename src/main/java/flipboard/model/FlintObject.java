package flipboard.model;

import flipboard.json.BaseModel;

import java.util.List;

/**
 * Response of the ad server (query, click, impression and metric calls).
 */
public class FlintObject extends BaseModel {
    public List<Ad> ads;
}
