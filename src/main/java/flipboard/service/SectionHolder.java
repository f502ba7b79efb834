package flipboard.service;

/**
 * Something stored as a row of a table (a section, an account) that can own a LazyValueMap.
 */
public interface SectionHolder {
    int getDatabaseId();

    String getTableName();

    /** Milliseconds a LazyValueMap waits before it asks for its values. */
    default long getDelay() {
        return 0L;
    }

    /** Asked to create the values of a LazyValueMap that has none yet. */
    default void triggerValueCreation() {
    }

    /** Told that a field of the holder was updated. */
    default void triggerLocalEvent(String event) {
    }
}
