// A stand-in for the IAB Open Measurement SDK's PlayerState (see Omid): how the video is shown.
package com.iab.omid.library.flipboard.adsession.video;

public enum PlayerState {
    FULLSCREEN
}
