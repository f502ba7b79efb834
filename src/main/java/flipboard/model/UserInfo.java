package flipboard.model;

import java.util.List;
import java.util.Map;

/**
 * The signed-in user as the content API describes it after login, account creation or an info
 * refresh: the user's id, services, magazines and saved state.
 */
public class UserInfo extends FlapObjectResult<Object> {
    public String userid;
    public boolean hasToc;
    public boolean privateProfile;
    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public List<Magazine> magazines;
    public List<UserState.State> states;
    public UserStatistics userState;
    public Map<String, Object> experiments;
    public LoginDetails loginDetails;
    /**
     * Some answers wrap the user in this field instead of sending it at the top level.
     */
    public UserInfo userInfo;

    public static class LoginDetails {
        public int error;
    }

    /**
     * The wrapped user when there is one, this object otherwise.
     */
    public UserInfo get() {
        return userInfo != null ? userInfo : this;
    }

    /**
     * True when no saved state came with the user.
     */
    public boolean empty() {
        return states == null || states.isEmpty();
    }
}
