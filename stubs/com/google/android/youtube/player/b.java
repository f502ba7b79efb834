// A stand-in for the YouTube Android Player API's player; the API is not served here and no
// player is ever handed out (see c).
package com.google.android.youtube.player;

public interface b {
    /** Adds a fullscreen control flag. */
    void a(int controlFlag);

    void a(b_2 listener);

    void a(c listener);

    /** Loads and plays a video. */
    void a(String videoId);

    /** Releases the player. */
    void a();

    /** Pauses playback. */
    void b();

    /** Whether the player is released or can't pause. */
    boolean c();

    interface a_2 extends YouTubePlayer.OnInitializedListener {
    }

    /** Hears fullscreen changes. */
    interface b_2 {
        void a_(boolean isFullscreen);
    }

    /** Hears changes of the system UI's visibility. */
    interface c {
        void a();
    }
}
