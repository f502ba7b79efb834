package flipboard.toolbox;

/**
 * Receives the notifications of an {@link Observable}.
 */
public interface Observer<E, M, A> {
	/**
	 * @param source  the observable (or its bound value) that sent the notification
	 * @param message what happened
	 * @param arg     extra data for the message, may be null
	 */
	void onEvent(E source, M message, A arg);
}
