package flipboard.settings;

/**
 * Settings of a connected Facebook account, shown on its service settings screen.
 */
public class Facebook {
    /** Likes of items are shared to Facebook too. */
    public static boolean implicit_share_facebook;
}
