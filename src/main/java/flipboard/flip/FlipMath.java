package flipboard.flip;

/**
 * Angles used by {@link FlipView}: a page lies flat at 0 and is turned over at {@link #MAX_ANGLE}.
 */
final class FlipMath {
	static final float MAX_ANGLE = (float) Math.PI;

	private FlipMath() {
	}

	static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
