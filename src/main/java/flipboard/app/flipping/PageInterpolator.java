package flipboard.app.flipping;

import android.view.animation.Interpolator;

/**
 * Eases a curl in and out: slow at both ends, fastest in the middle.
 */
final class PageInterpolator implements Interpolator {
	@Override
	public float getInterpolation(float input) {
		return (float) (1 - Math.cos(Math.PI * input)) / 2;
	}
}
