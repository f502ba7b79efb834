// A stand-in for ExoPlayer's DefaultHttpDataSourceFactory, which is not served here: it holds
// the user agent that requests would be made with.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory {
    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }
}
