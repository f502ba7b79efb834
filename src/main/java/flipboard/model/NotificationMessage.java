package flipboard.model;

import flipboard.json.BaseModel;

/**
 * A push notification as it arrives: what it says and shows, where it leads, who it is for, and
 * the usage and experiment data to report with it.
 */
public class NotificationMessage extends BaseModel {
    public String uid;
    public String ignoreUid;
    public String title;
    public String alert;
    public String actionURL;
    public String smallImage;
    public String largeImage;
    public long dateSent;
    public long expireAt;
    public String usage_event_type;
    public String flab_cell_id;
    public String flab_experiment_id;
    public Group group;

    /**
     * The group that notifications of the same kind are bundled into.
     */
    public static class Group extends BaseModel {
        public String id;
        public String title;
    }
}
