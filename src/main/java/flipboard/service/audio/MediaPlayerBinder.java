package flipboard.service.audio;

import android.os.Binder;

/**
 * Handed to clients bound to the MediaPlayerService; the service clears the reference when it
 * is destroyed.
 */
public class MediaPlayerBinder extends Binder {
    public MediaPlayerService service;

    MediaPlayerBinder(MediaPlayerService service) {
        this.service = service;
    }
}
