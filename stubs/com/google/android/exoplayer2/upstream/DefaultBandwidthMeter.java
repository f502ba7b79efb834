// A stand-in for ExoPlayer's DefaultBandwidthMeter, which is not served here; nothing is
// downloaded, so there is nothing to measure.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
    public DefaultBandwidthMeter() {
    }
}
