package flipboard.toolbox.rx;

import rx.Subscriber;

/**
 * A subscriber that does nothing on each event; subclasses override what they need.
 */
public class ObserverAdapter<T> extends Subscriber<T> {
	@Override
	public void onCompleted() {
	}

	@Override
	public void onError(Throwable e) {
	}

	@Override
	public void onNext(T t) {
	}
}
