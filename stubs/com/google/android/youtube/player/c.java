// A stand-in for the YouTube Android Player API's player fragment; the API is not served here.
// Setting it up always fails with SERVICE_MISSING, so the fragment stays empty.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class c extends Fragment {
    /** A new player fragment. */
    public static c b() {
        return new c();
    }

    /** Sets up the player; the listener hears on the main thread that the service is missing. */
    public void a(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(YouTubeInitializationResult.SERVICE_MISSING);
            }
        });
    }
}
