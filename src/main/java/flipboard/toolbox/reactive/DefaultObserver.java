package flipboard.toolbox.reactive;

import flipboard.toolbox.rx.ObserverAdapter;

/**
 * A subscriber that does nothing on each event.
 */
public class DefaultObserver<T> extends ObserverAdapter<T> {
}
