package flipboard.toolbox;

import android.util.Log;

import rx.Subscriber;

/**
 * A subscriber that ignores values and completion and logs errors; subclasses override what they need.
 */
public class ErrorSubscriber<T> extends Subscriber<T> {
	@Override
	public void onCompleted() {
	}

	@Override
	public void onError(Throwable e) {
		Log.w("ErrorSubscriber", "Observable failed", e);
	}

	@Override
	public void onNext(T t) {
	}
}
