package flipboard.toolbox.rx;

import android.view.View;

import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import rx.Observable;

/**
 * A transformer that ends a subscription when a view is detached from its window.
 */
public final class BindTransformer {
	public static <T> Observable.Transformer<T, T> bindTo(View view) {
		return RxLifecycleAndroid.bindView(view);
	}
}
