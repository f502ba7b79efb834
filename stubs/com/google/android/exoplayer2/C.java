// A stand-in for ExoPlayer's constants class C; ExoPlayer is not served here.
package com.google.android.exoplayer2;

public final class C {
    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
