package flipboard.toolbox.rx;

/**
 * A subscriber that does nothing on each event; subclasses override what they need.
 */
public class SubscriberAdapter<T> extends ObserverAdapter<T> {
}
