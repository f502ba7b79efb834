package flipboard.model;

import flipboard.json.BaseModel;

/**
 * The image tile of a content guide section. perRow tells how many tiles share a row.
 */
public class ConfigBrick extends BaseModel {
    public String imageURL;
    public int perRow = 1;
    /**
     * The section the tile opens, when it was moved into another tile's row.
     */
    public transient ConfigSection section;

    /**
     * Takes over the other tile's image and row count.
     */
    public void setBrick(ConfigBrick brick) {
        imageURL = brick.imageURL;
        perRow = brick.perRow;
        section = brick.section;
    }
}
