package flipboard.settings;

import java.util.Collections;
import java.util.Map;

import flipboard.app.R;

/**
 * Settings of a connected Facebook account, shown on its service settings screen.
 */
public class Facebook {
    /** Each setting's title on the service settings screen, by "facebook_" and the setting's name. */
    public static final Map<String, Integer> STRINGS = Collections.singletonMap("facebook_implicit_share_facebook", R.string.facebook_implicit_share_facebook);

    /** Likes of items are shared to Facebook too. */
    public static boolean implicit_share_facebook;
}
