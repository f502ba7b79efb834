package flipboard.model;

import flipboard.json.BaseModel;

/**
 * Statistics of the user that the server keeps alongside the user's state.
 */
public class UserStatistics extends BaseModel {
}
