package flipboard.toolbox;

/**
 * An {@link Observable} that its subclasses extend to notify observers about themselves. An observer
 * of wider types (for example one of Object, Object, Object) may watch it too.
 */
public class Notifier<E, M, A> extends Observable<E, M, A> {
	@SuppressWarnings("unchecked")
	public void addObserver(Observer<? super E, ? super M, ? super A> observer) {
		register((Observer<E, M, A>) observer);
	}

	@SuppressWarnings("unchecked")
	public void removeObserver(Observer<? super E, ? super M, ? super A> observer) {
		unregister((Observer<E, M, A>) observer);
	}
}
