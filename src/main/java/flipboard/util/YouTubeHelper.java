package flipboard.util;

import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import flipboard.service.FlipboardManager;

/**
 *  YouTube Player Compatibility
 *  <p/>
 *  0 = PLAYER_NOT_AVAILABLE (neither the YouTube API service nor the YouTube app is available)
 *  1 = PLAYER_MOBILE (the YouTube app is installed)
 *  2 = PLAYER_DESKTOP (the YouTube API service is available)
 */

public final class YouTubeHelper {

    public static final Log LOG = Log.getLog("youtube");
    public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";

    public static final int PLAYER_NOT_AVAILABLE = 0;
    public static final int PLAYER_MOBILE = 1;
    public static final int PLAYER_DESKTOP = 2;

    // player type based on if the youtube api service or the official youtube app is available
    private static int playerType = -1;

    public static int getAvailability() {
        if (playerType == -1) {
            //the api service is only used from Lollipop on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(FlipboardManager.getInstanceStatic().appContext).
                            equals(YouTubeInitializationResult.SUCCESS)) {
                playerType = PLAYER_DESKTOP;
            } else {
                PackageManager packageManager = FlipboardManager.getInstanceStatic().appContext.getPackageManager();
                try {
                    // getPackageInfo throws NameNotFoundException when the package isn't
                    // installed, which is how absence is detected here.
                    packageManager.getPackageInfo("com.google.android.youtube", PackageManager.GET_ACTIVITIES);
                    playerType = PLAYER_MOBILE;
                } catch (PackageManager.NameNotFoundException e) {
                    playerType = PLAYER_NOT_AVAILABLE;
                }
            }
        }
        return playerType;
    }

    public static com.google.android.youtube.player.c initializePlayer(YouTubePlayer.OnInitializedListener listener) {
        com.google.android.youtube.player.c player = com.google.android.youtube.player.c.b();
        player.a(YouTubeHelper.DEVELOPER_KEY, listener);
        return player;
    }
}
