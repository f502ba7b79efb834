package flipboard.model;

import flipboard.json.BaseModel;

/**
 * One request the app made, as the request log shows it.
 */
public class RequestLogEntry extends BaseModel {
    public String url;
    public long startTimeUTC;
}
