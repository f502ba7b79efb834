// A stand-in for ExoPlayer's DefaultTrackSelector, which is not served here.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {
    private final AdaptiveTrackSelection.Factory trackSelectionFactory;

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
        this.trackSelectionFactory = trackSelectionFactory;
    }
}
