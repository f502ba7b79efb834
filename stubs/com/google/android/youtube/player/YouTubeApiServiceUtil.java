// A stand-in for the YouTube Android Player API's YouTubeApiServiceUtil; the API is not served
// here, so the service is always reported missing and the app falls back to other players.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {
    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
