// A stand-in for the IAB Open Measurement SDK's VideoEvents (see Omid): a video ad's playback
// events. Nothing is reported anywhere.
package com.iab.omid.library.flipboard.adsession.video;

import com.iab.omid.library.flipboard.adsession.AdSession;

public final class VideoEvents {
    private final AdSession adSession;

    private VideoEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static VideoEvents createVideoEvents(AdSession adSession) {
        return new VideoEvents(adSession);
    }

    /** Playback began: the video's duration in seconds and the player's volume (0 to 1). */
    public void start(float duration, float volume) {
    }

    public void firstQuartile() {
    }

    public void midpoint() {
    }

    public void thirdQuartile() {
    }

    public void complete() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void bufferFinish() {
    }

    public void skipped() {
    }

    public void playerStateChange(PlayerState playerState) {
    }
}
