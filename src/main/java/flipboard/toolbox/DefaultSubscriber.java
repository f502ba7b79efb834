package flipboard.toolbox;

/**
 * A subscriber that ignores values and completion and logs errors.
 */
public class DefaultSubscriber<T> extends ErrorSubscriber<T> {
}
