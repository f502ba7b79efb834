package flipboard.remoteservice;

/**
 * Feed items served to the external library clients (see MessengerService and LibraryHelper).
 */
public final class FLFeedItemContentProvider {
    private FLFeedItemContentProvider() {
    }

    /**
     * The kind of items a library client asks for. Clients send the constant's name exactly (the
     * lookup is case-sensitive); the feeds file keys use the lower-case name, e.g. "c1_us_video".
     */
    public enum ContentType {
        ARTICLE,
        VIDEO,
        IMAGE,
        AUDIO
    }
}
