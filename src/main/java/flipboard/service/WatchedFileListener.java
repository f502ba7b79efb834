package flipboard.service;

import java.io.IOException;

/**
 * What listeners of a {@link WatchedFile} are told: the file's data, a failure, or that the
 * service is down for maintenance.
 */
public interface WatchedFileListener {
    void onData(String path, byte[] data, boolean fromCache) throws IOException;

    void onError2(String error);

    void onServiceDown(String message);
}
