// A stand-in for the YouTube Android Player API's YouTubePlayer names; the API is not served here.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    /** Hears whether a player could be set up. */
    interface OnInitializedListener {
        void a(YouTubeInitializationResult result);

        void a(b player, boolean wasRestored);
    }
}
