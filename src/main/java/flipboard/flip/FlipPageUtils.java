package flipboard.flip;

import android.view.View;
import android.view.ViewGroup;

import flipboard.toolbox.activation.Activatable;
import flipboard.toolbox.filter.BooleanFilter;

/**
 * Passes the active state of a page down its view tree. An {@link Activatable} takes the flag and
 * passes it on itself; a {@link BooleanFilter} is told and its answer goes on to its children;
 * other view groups hand the flag to their children unchanged.
 */
public final class FlipPageUtils {
	private FlipPageUtils() {
	}

	public static void setViewActive(View view, boolean active) {
		if (view == null) {
			return;
		}
		if (view instanceof Activatable) {
			((Activatable) view).propagateActive(active);
			return;
		}
		boolean childActive = active;
		if (view instanceof BooleanFilter) {
			childActive = ((BooleanFilter) view).onActiveChanged(active);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setViewActive(group.getChildAt(i), childActive);
			}
		}
	}

	public static void setPageActive(View page, boolean active) {
		setViewActive(page, active);
	}

	public static void setActive(View view, boolean active) {
		setViewActive(view, active);
	}

	public static void configure(View view, boolean active) {
		setViewActive(view, active);
	}

	public static void setFlipEnabled(View view, boolean enabled) {
		setViewActive(view, enabled);
	}

	/**
	 * Only pages made interactive pass the state on to their view.
	 */
	static void setInteractive(FlipPage page, boolean interactive) {
		if (page != null && page.isInteractive()) {
			setViewActive(page.view, interactive);
		}
	}
}
