package flipboard.model;

import flipboard.json.BaseModel;

import java.util.List;
import java.util.Map;

/**
 * The push notification settings the configuration offers, by settings group title key.
 */
public class PushNotificationSettingInfo extends BaseModel {
    public Map<String, List<String>> groups;

    public List<String> getSettingsForGroup(String group) {
        return groups != null ? groups.get(group) : null;
    }
}
