package flipboard.model;

import flipboard.json.BaseModel;

/**
 * One entry of an item's gallery layout hints.
 */
public class GalleryCustomizations extends BaseModel {
}
