package flipboard.model;

import flipboard.json.BaseModel;
import flipboard.service.ServiceConfigStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The services configuration file: the services the app can show and the read-later services.
 */
public class ConfigServices extends BaseModel {
    public List<ConfigService> services;
    public List<ConfigService> readLaterServices;

    /**
     * The loaded services that are subscription services, in no particular order.
     */
    public static List<ConfigService> getSubscriptionServices() {
        List<ConfigService> result = new ArrayList<>();
        for (ConfigService service : ServiceConfigStore.getServicesById().values()) {
            if (service.isSubscriptionService) {
                result.add(service);
            }
        }
        return result;
    }
}
