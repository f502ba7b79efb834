// A stand-in for ExoPlayer, which is not served here. It keeps the player's state (source,
// play/pause, position, volume, listeners) but decodes and renders nothing: a prepared source
// is at once ready, the position stays where it was put and the duration is unknown.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayer implements Player {
    private final List<Player.DefaultEventListener> listeners = new ArrayList<>();
    private ExtractorMediaSource source;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long position;
    private float volume = 1f;

    ExoPlayer() {
    }

    /** Adds a listener. */
    public void a(Player.DefaultEventListener listener) {
        listeners.add(listener);
    }

    public void prepare(ExtractorMediaSource mediaSource) {
        source = mediaSource;
        position = 0;
        setPlaybackState(STATE_READY);
    }

    /** Sets whether to play as soon as the player is ready. */
    public void a(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyStateChanged();
        }
    }

    public void seekTo(long positionMs) {
        position = Math.max(0, positionMs);
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** The buffered percentage: nothing is ever loaded. */
    public int q() {
        return 0;
    }

    /** The playback position in milliseconds. */
    public long u() {
        return position;
    }

    /** The duration in milliseconds; not known as nothing is decoded. */
    public long n() {
        return C.TIME_UNSET;
    }

    /** Releases the player; it can't be used afterwards. */
    public void j() {
        source = null;
        setPlaybackState(STATE_IDLE);
        listeners.clear();
    }

    private void setPlaybackState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        for (Player.DefaultEventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
