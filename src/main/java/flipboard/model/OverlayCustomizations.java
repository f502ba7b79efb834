package flipboard.model;

import flipboard.json.BaseModel;

/**
 * A text overlay that an editor placed on an item's image or video.
 */
public class OverlayCustomizations extends BaseModel {
    public String text;
    public String textColor;
    public String backgroundColor;
    public String position;
}
