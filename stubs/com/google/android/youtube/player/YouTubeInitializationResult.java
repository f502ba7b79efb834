// A stand-in for the YouTube Android Player API's YouTubeInitializationResult; the API is not
// served here.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    /** The YouTube API service is not on the device. */
    SERVICE_MISSING;

    /** Whether the user could fix the problem; nothing can be installed here. */
    public boolean isUserRecoverableError() {
        return false;
    }

    /** A dialog that names the problem. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}
