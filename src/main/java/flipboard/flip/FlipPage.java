package flipboard.flip;

import android.animation.ObjectAnimator;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Property;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * One page of a {@link FlipView}. It wraps the page's view and draws it as two halves: the
 * second half (bottom or right) is carried by this page's own leaf at {@link #angle}, the first
 * half (top or left) by the leaf of the page above it at {@link #startAngle}. A leaf lies flat at
 * 0 and is turned over at {@link FlipMath#MAX_ANGLE}; a half is drawn only while its leaf has not
 * passed the middle.
 */
final class FlipPage extends FrameLayout {
	private static final Property<FlipPage, Float> END_ANGLE = new Property<FlipPage, Float>(Float.class, "endAngle") {
		@Override
		public Float get(FlipPage page) {
			return page.getEndAngle();
		}

		@Override
		public void set(FlipPage page, Float value) {
			page.setEndAngle(value);
		}
	};

	final View view;
	final ObjectAnimator animator;
	/** The angle of this page's own leaf. */
	float angle;
	/** The angle of the leaf above, which carries this page's first half. */
	float startAngle = FlipMath.MAX_ANGLE;
	/** The page below, whose first half turns with this page's leaf. */
	FlipPage nextPage;
	/** Set once the page has been dragged for the first time. */
	boolean started;

	private final boolean interactive;
	private FlipView.Orientation orientation = FlipView.Orientation.VERTICAL;
	private final Camera camera = new Camera();
	private final Matrix matrix = new Matrix();

	FlipPage(View view, boolean interactive) {
		super(view.getContext());
		this.view = view;
		this.interactive = interactive;
		if (view.getParent() == null) {
			addView(view);
		}
		animator = ObjectAnimator.ofFloat(this, END_ANGLE, 0f);
		setWillNotDraw(false);
	}

	boolean isInteractive() {
		return interactive;
	}

	void setOrientation(FlipView.Orientation orientation) {
		this.orientation = orientation;
		invalidate();
	}

	float getEndAngle() {
		return angle;
	}

	/**
	 * Turns this page's leaf. The page below gets the same angle for its first half.
	 */
	void setEndAngle(float angle) {
		this.angle = angle;
		if (nextPage != null) {
			nextPage.startAngle = angle;
			nextPage.invalidate();
		}
		invalidate();
		ViewParent parent = getParent();
		if (parent instanceof FlipView) {
			((FlipView) parent).updateDrawingOrder();
		}
	}

	boolean isScrollable() {
		if (orientation == FlipView.Orientation.VERTICAL) {
			return view.canScrollVertically(1) || view.canScrollVertically(-1);
		}
		return view.canScrollHorizontally(1) || view.canScrollHorizontally(-1);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		final float half = FlipMath.MAX_ANGLE / 2;
		if (startAngle >= FlipMath.MAX_ANGLE && angle <= 0) {
			// Lying flat and uncovered
			super.dispatchDraw(canvas);
			return;
		}
		if (startAngle > half) {
			drawHalf(canvas, true, FlipMath.MAX_ANGLE - startAngle);
		}
		if (angle < half) {
			drawHalf(canvas, false, angle);
		}
	}

	private void drawHalf(Canvas canvas, boolean first, float rotation) {
		final int w = getWidth();
		final int h = getHeight();
		final boolean vertical = orientation == FlipView.Orientation.VERTICAL;
		canvas.save();
		if (vertical) {
			canvas.clipRect(-w, first ? -h : h / 2f, 2 * w, first ? h / 2f : 2 * h);
		} else {
			canvas.clipRect(first ? -w : w / 2f, -h, first ? w / 2f : 2 * w, 2 * h);
		}
		if (rotation != 0) {
			float degrees = (float) Math.toDegrees(rotation);
			camera.save();
			if (vertical) {
				camera.rotateX(first ? -degrees : degrees);
			} else {
				camera.rotateY(first ? degrees : -degrees);
			}
			camera.getMatrix(matrix);
			camera.restore();
			matrix.preTranslate(-w / 2f, -h / 2f);
			matrix.postTranslate(w / 2f, h / 2f);
			canvas.concat(matrix);
		}
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
