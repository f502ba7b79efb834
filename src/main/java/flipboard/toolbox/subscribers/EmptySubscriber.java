package flipboard.toolbox.subscribers;

import flipboard.toolbox.rx.ObserverAdapter;

/**
 * A subscriber that does nothing on each event.
 */
public class EmptySubscriber<T> extends ObserverAdapter<T> {
}
