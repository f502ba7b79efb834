package flipboard.model;

import flipboard.json.BaseModel;

/**
 * A web cookie of a signed-in service, copied into web views that show its pages.
 */
public class Cookie extends BaseModel {
    private String name;
    private String value;
    private String domain;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDomain() {
        return domain;
    }
}
