package flipboard.service;

/**
 * Result of a request that may also ask the user to log in to a service again.
 */
public interface LikeResultListener<T> {
    void onSuccess(T result);

    void onError(String message);

    /** The service's session ended; the user must log in to it again. */
    void onRelogin(String service, String errorMessage);

    /** A plain outcome message, null when there was nothing to report. */
    void onResult(String message);
}
