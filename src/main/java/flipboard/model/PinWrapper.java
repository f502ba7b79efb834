package flipboard.model;

import flipboard.json.BaseModel;

/**
 * An entry of the configuration's Pins list.
 */
public class PinWrapper extends BaseModel {
}
