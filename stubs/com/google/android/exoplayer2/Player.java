// A stand-in for ExoPlayer's Player interface; ExoPlayer is not served here. Only the playback
// states and the listener the app uses.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Receives player events; override what is needed. */
    abstract class DefaultEventListener {
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }
    }
}
