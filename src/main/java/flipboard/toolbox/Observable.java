/*
 * Keeps a list of observers and passes each notifyObservers call to all of them together with a
 * source value. The source is the observable itself unless BoundObservable supplies a fixed one.
 * register and unregister hold the lock and replace the array instead of editing it, so a notify
 * pass walks whichever array it read when it started.
 */
package flipboard.toolbox;

/**
 * A simple observable that notifies its registered observers.
 */
@Deprecated
public class Observable<E, M, A> {
	static final Object[] EMPTY_OBSERVERS = new Object[0];
	protected Object[] observers = EMPTY_OBSERVERS;

	public final int observerCount() {
		return observers.length;
	}

	@Deprecated
	public final synchronized void register(Observer<E, M, A> observer) {
		if (observer == null) throw new NullPointerException("null observer");
		Object[] tmp = new Object[observers.length + 1];
		System.arraycopy(observers, 0, tmp, 0, tmp.length - 1);
		// The field points at the new array before its last slot is filled, so a notifyObservers
		// pass running without the lock can meet a null there, and it skips it.
		observers = tmp;
		observers[observers.length - 1] = observer;
	}

	@Deprecated
	@SuppressWarnings({"UnusedDeclaration"})
	public final synchronized void unregister(Observer<E, M, A> observer) {
		if (observer == null) throw new NullPointerException("null observer");
		// Walking downward keeps lower indices valid after each shrink, so every copy is removed:
		// [A,B,A] minus A gives [A,B], then [B].
		for (int i = observers.length; --i >= 0; ) {
			if (observers[i] == observer) {
				if (observers.length == 1) {
					observers = EMPTY_OBSERVERS;
				} else {
					Object[] tmp = new Object[observers.length - 1];
					System.arraycopy(observers, 0, tmp, 0, i);
					int after = i + 1;
					if (after < observers.length) {
						System.arraycopy(observers, after, tmp, i, observers.length - after);
					}
					observers = tmp;
				}
			}
		}
	}

	@Deprecated
	@SuppressWarnings({"UnusedDeclaration"})
	public final void clear() {
		observers = EMPTY_OBSERVERS;
	}

	@Deprecated
	public final void notifyObservers(M m, A a) {
		for (Object untypedObserver : observers) {
			@SuppressWarnings("unchecked")
			Observer<E, M, A> observer = (Observer<E, M, A>) untypedObserver;
			if (observer != null) {
				observer.onEvent(getSource(), m, a);
			}
		}
	}

	public E getSource() {
		// noinspection unchecked
		return (E) this;
	}

	public static final class BoundObservable<E, M, A> extends Observable<E, M, A> {
		final E value;

		public BoundObservable(E value) {
			this.value = value;
		}

		@Override
		public final E getSource() {
			return value;
		}
	}
}
