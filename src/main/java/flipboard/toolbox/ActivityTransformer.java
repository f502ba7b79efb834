package flipboard.toolbox;

import android.support.v4.app.Fragment;

import com.trello.rxlifecycle.RxLifecycle;
import com.trello.rxlifecycle.android.ActivityEvent;

import flipboard.activities.FlipboardActivity;
import rx.Observable;

/**
 * Transformers that end a subscription when an activity is destroyed.
 */
public final class ActivityTransformer {
	public static <T> Observable.Transformer<T, T> forActivity(FlipboardActivity activity) {
		return RxLifecycle.<T, ActivityEvent>bindUntilEvent(activity.lifecycle(), ActivityEvent.DESTROY);
	}

	/**
	 * Binds to the activity that holds the fragment.
	 */
	public static <T> Observable.Transformer<T, T> bindTo(Fragment fragment) {
		return forActivity((FlipboardActivity) fragment.getActivity());
	}
}
