package flipboard.toolbox.subscribers;

import flipboard.toolbox.ErrorSubscriber;

/**
 * A subscriber that only logs errors.
 */
public class SubscriberErrorOnly<T> extends ErrorSubscriber<T> {
}
