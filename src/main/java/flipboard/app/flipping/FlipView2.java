/*
 * Abstract FrameLayout that hosts a translucent GLSurfaceView and turns single-finger drags along
 * one axis into page-flip animations drawn by a FlipRenderer. Events pass through shouldIntercept
 * until the drag passes the touch slop; startFlipAt then prepares the page pair, fixes an anchor
 * and disables touch, so later events reach updateFlip, which maps the finger offset to an angle
 * through acos and hands the release velocity to FlipPage.animate. runningFlips counts pages in
 * flight; onFlipFinished decrements it on the main thread and calls finishFlip at zero. Subclasses
 * supply pages, views and the flip callbacks, and pause and resume gate GL rendering.
 */
package flipboard.app.flipping;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import flipboard.app.flipping.FlipUtil.Direction;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Utils;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class FlipView2 extends FrameLayout {

	protected FlipRenderer renderer;
	/**
	 * Direction of the flip in progress; updateFlip uses it to pick the moving page,
	 * currentViewIndex for NEXT and currentViewIndex - 1 for PREVIOUS.
	 */
	protected FlipUtil.Direction flipDirection;
	protected GLSurfaceView glView;
	protected int width;
	protected int height;
	/**
	 * Selects the Y axis instead of X for drags, midpoints and offsets.
	 */
	protected final boolean vertical;
	/**
	 * Part of the initial touch offset beyond anchorOffset, added back in updateFlip so the touch
	 * that started the flip maps exactly to the start angle.
	 */
	protected float anchorRemainder;
	/**
	 * True when flipping forward from the last page or back from the first; it triggers haptic
	 * feedback, damping and an angle clamp.
	 */
	protected boolean atEdge;
	protected float angularVelocity;
	/**
	 * Angle computed from the previous touch, used to measure angularVelocity.
	 */
	protected float lastAngle;
	/**
	 * Current angle in radians: a NEXT flip starts at PI, a PREVIOUS flip at 0.
	 */
	protected float angle;
	protected int currentViewIndex;
	public int displayCount;
	/**
	 * Signed distance from the center that spans a full flip; its magnitude is at least half of
	 * the midpoint.
	 */
	protected float anchorOffset;
	/**
	 * Last touch offset seen; an equal offset makes updateFlip ignore the event.
	 */
	private float touchOffset;
	protected int flipMode;
	private final GestureDetector gestureDetector;
	/**
	 * Counts pages whose counted flag is set, so each page is counted once while it flips.
	 */
	protected AtomicInteger runningFlips = new AtomicInteger();
	protected long lastTouchTime;
	protected final int touchSlop;
	/**
	 * Wall-clock time of the last resume; scheduleFinish does nothing within 350 ms of it.
	 */
	protected long resumeTime;
	protected long lastFlipTime;
	/** While touchEnabled is false, touch events drive the current flip. */
	protected boolean touchEnabled = true;
	private final int flipDuration;
	protected boolean shouldHaveFlipToRefresh = true;
	/**
	 * Set by a long press or by a drag that is mostly across the flip axis, and cleared on
	 * ACTION_DOWN; while set, nothing is intercepted and updateFlip treats the event as a release.
	 */
	protected boolean longPressed;
	protected float touchStartY;
	protected float touchStartX;
	protected boolean paused;

	public FlipView2(Context context, boolean vertical, Drawable nextPageBackground, Drawable previousPageBackground) {
		super(context);
		this.vertical = vertical;
		FlipUtil.initialize();
		glView = new GLSurfaceView(context) {
			@Override
			public boolean isOpaque() {
				return false;
			}
		};
		addView(glView);
		// An alpha channel of 8 bits goes with the translucent surface format so pages can be
		// drawn over the views beneath.
		glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		glView.setZOrderOnTop(true);
		renderer = new FlipRenderer(this, vertical, nextPageBackground, previousPageBackground);
		glView.setRenderer(renderer);
		renderer.maxTextures = getDesiredNumberOfTextures();
		// Frames are drawn only when requestRender is called, as on release in updateFlip.
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();

		currentViewIndex = 0;
		displayCount = 1;
		flipDuration = vertical ? 550 : 350;

		// The detector is used only to notice long presses.
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				longPressed = true;
			}
		});
	}

	/**
	 * Returns the index of the current view.
	 */
	public int getCurrentViewIndex() {
		return currentViewIndex;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return shouldIntercept(event);
	}

	/**
	 * Decides when a drag becomes a flip, and returns true once the drag along the axis passes
	 * touchSlop.
	 */
	private boolean shouldIntercept(MotionEvent event) {
		int action = event.getAction();
		lastTouchTime = SystemClock.elapsedRealtime();
		// The reset uses the raw action, before masking, so a new gesture clears any earlier long
		// press.
		if (action == MotionEvent.ACTION_DOWN) {
			longPressed = false;
		}
		if (longPressed) {
			return false;
		}

		action = event.getAction() & MotionEvent.ACTION_MASK;
		FlipPage page = renderer.pageAt(currentViewIndex);
		if (page == null) {
			return false;
		}
		// Gestures with more than one finger are never intercepted.
		if (event.getPointerCount() > 1) {
			return false;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			touchStartY = event.getY();
			touchStartX = event.getX();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// With the default isReadyToFlip this branch is always taken; subclasses can block new
			// flips while others run.
			if (isReadyToFlip() || runningFlips.get() <= 0) {
				float delta;
				float secondaryDelta;
				if (vertical) {
					// Delta is positive when the finger moves up or left, which starts a NEXT
					// flip.
					delta = touchStartY - event.getY();
					secondaryDelta = touchStartX - event.getX();
				} else {
					delta = touchStartX - event.getX();
					secondaryDelta = touchStartY - event.getY();
				}

				float absSecondaryDelta = Math.abs(secondaryDelta);
				// Example: with a slop of 8 the cancel distance is 24, so in a horizontal view a
				// move of 30 px down and 10 px left cancels flipping for this gesture and leaves
				// it to the children.
				if (absSecondaryDelta > getCancelDistance() && absSecondaryDelta > Math.abs(delta)) {
					longPressed = true;
					return false;
				}

				if (delta > touchSlop) {
					getNextView();
					if (startFlip(Direction.NEXT, event.getX(), event.getY()) != null) {
						updateFlip(event);
					}
					// True is returned whether or not a page was started.
					return true;
				} else if (delta < -touchSlop) {
					getPreviousView();
					if (startFlip(Direction.PREVIOUS, event.getX(), event.getY()) != null) {
						updateFlip(event);
					}
					return true;
				}
			} else {
				return false;
			}
			break;
		}
		default:
			return false;
		}

		// Reached on ACTION_DOWN and on moves still inside the slop, keeping the offset that
		// updateFlip compares against.
		touchOffset = computeTouchOffset(event);

		return false;
	}

	private FlipPage startFlip(Direction direction, float x, float y) {
		return startFlipAt(direction, x, y, false);
	}

	/**
	 * With isInitial the page is taken as it is, without loading sources into either page.
	 */
	protected FlipPage startFlipAt(Direction direction, float x, float y, boolean isInitial) {
		// The cast requires this view to be a FlippingContainer and throws ClassCastException
		// otherwise.
		FlipUtil.onFlipStarted((FlippingContainer) this, direction);
		int flipIndex, otherIndex;
		switch (direction) {
		case NEXT: {
			flipIndex = currentViewIndex;
			otherIndex = currentViewIndex + 1;
			atEdge = currentViewIndex == getNumberOfPages() - 1;
			lastAngle = angle = (float) Math.PI;
			angularVelocity = 0;
			break;
		}

		case PREVIOUS: {
			flipIndex = currentViewIndex - 1;
			atEdge = currentViewIndex == 0;
			lastAngle = angle = 0;
			angularVelocity = 0;
			otherIndex = currentViewIndex;
			break;
		}

		default: {
			flipIndex = -1;
			otherIndex = -1;
			break;
		}
		}
		if (atEdge) {
			this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}

		FlipPage page;
		if (!isInitial) {
			// Both pages get sources so the flipping page and the page it uncovers both have
			// content.
			page = preparePage(flipIndex);
			preparePage(otherIndex);
		} else {
			page = renderer.pageAt(flipIndex);
		}

		if (page == null) {
			return null;
		}

		renderer.wasFlipping = true;
		int mode = flipMode;

		// From here on onTouchEvent routes every event to updateFlip until enableTouch is called.
		touchEnabled = false;
		float midPoint;
		if (vertical) {
			midPoint = height / 2;
			x = y;
		} else {
			midPoint = width / 2;
		}

		// Example: width 1000 gives midpoint 500; a touch at x 600 gives offset 100, anchorOffset
		// 250 and remainder -150, while x 900 gives anchor 400 and remainder 0.
		float offset = Utils.clampFloat(x - midPoint, -midPoint, midPoint);
		if (offset >= 0) {
			anchorOffset = Math.max(offset, midPoint / 2);
		} else {
			anchorOffset = Math.min(offset, midPoint / -2);
		}
		anchorRemainder = offset - anchorOffset;

		flipDirection = direction;

		lastFlipTime = System.currentTimeMillis();
		// A page that is restarted while still counted is not counted twice.
		if (!page.counted) {
			runningFlips.incrementAndGet();
			page.counted = true;
		}
		page.touching = true;
		page.frames = 0;
		page.flipMode = mode;
		page.settled = false;
		page.setAngle(angle);
		return page;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// While a flip is held and no long press is active, events drive the flip; otherwise the
		// intercept logic runs again to start a flip from events the children left unhandled.
		if (!longPressed && !touchEnabled) {
			updateFlip(event);
		} else {
			if (!shouldIntercept(event)) {
				if (longPressed) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Converts each move into a new page angle and, on release, starts the page animation.
	 */
	private void updateFlip(MotionEvent event) {
		renderer.acquireGl("onTouchEvent");
		FlipPage flip;
		try {
			if (flipDirection == Direction.NEXT) {
				flip = renderer.pageAt(currentViewIndex);
			} else {
				flip = renderer.pageAt(currentViewIndex - 1);
			}
		} finally {
			renderer.releaseGl();
		}
		if (flip == null) {
			Log.w("Flipping", "No valid page in onTouchEvent, this is probably a bug.");
			return;
		}

		boolean ignoreEvent;
		float newAngle;
		// Actions 1 and 2 are ACTION_UP and ACTION_MOVE.
		if (event.getAction() == MotionEvent.ACTION_DOWN || 2 == event.getAction() || 1 == event.getAction()) {
			flip.touching = true;
			ignoreEvent = false;
			float touch = computeTouchOffset(event);
			if (touchOffset == touch) {
				ignoreEvent = true;
			}

			if (!ignoreEvent) {
				touchOffset = touch;
				// Worked through with the start example (anchor 250, remainder -150, touch 100):
				// offset is 0, then -250 for NEXT, ratio -1, and acos gives PI, the start angle.
				float offset = anchorOffset - touchOffset + anchorRemainder;
				if (flipDirection == Direction.NEXT) {
					offset = -Math.abs(anchorOffset) + offset;
				} else {
					offset = Math.abs(anchorOffset) + offset;
				}

				// Clamping keeps acos defined: a ratio of -1 gives PI, 0 gives PI/2 and 1 gives 0.
				float clamped = Utils.clampFloat(offset / Math.abs(anchorOffset), -1, 1);
				newAngle = (float) Math.acos(clamped);
			} else {
				newAngle = 0;
			}
		} else {
			ignoreEvent = true;
			newAngle = 0;
		}

		if (!ignoreEvent) {
			if (2 == event.getAction() || 1 == event.getAction()) {
				// Velocity is the change since the last touch plus a tenth of the previous
				// velocity, which smooths jitter.
				angularVelocity = (newAngle - lastAngle + angularVelocity / 10);
				// drag angularVelocity asymptotically to zero
				if (atEdge) {
					// For PREVIOUS the divisor grows as the angle rises from 0, and for NEXT it
					// grows as the angle falls from PI, so resistance increases the farther an
					// edge page is pulled.
					float div;
					if (flipDirection == Direction.PREVIOUS) {
						div = 1 + 1.1f * angle;
					} else {
						div = (float) (4.455751918948772 - angle);
					}
					angularVelocity /= div;
				}
				angle += angularVelocity;
				// At an edge the angle is clamped so the page cannot be pulled fully over.
				if (atEdge) {
					if (flipDirection == Direction.NEXT) {
						angle = (float) Math.max(angle, 1.7453292519943295);
					} else {
						angle = (float) Math.min(angle, 1.427996660722633);
					}
				}

				flip.setAngle(angle);

				lastAngle = newAngle;
			}
		}

		if (longPressed || (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
			if (atEdge) {
				if (flipDirection == Direction.NEXT) {
					// At an edge the velocity is fixed with its sign against the forward
					// direction, pointing the angle back toward its start value.
					angularVelocity = 0.1f;
					if (renderer.lastPage.hasEndPage) {
						// comparison result is not used
						int endSide = angle < EndBookEnd.THRESHOLD_ANGLE ? -1 : angle == EndBookEnd.THRESHOLD_ANGLE ? 0 : 1;
					}
				} else {
					angularVelocity = -0.1f;
					if (shouldHaveFlipToRefresh) {
						float edgeAngle = FlipEdge.THRESHOLD_ANGLE;
					}
				}
			}
			// A release with no motion still gets a small velocity in the forward direction, for
			// example -0.006 rad for NEXT.
			if (angularVelocity == 0 && !atEdge) {
				if (flipDirection == Direction.NEXT) {
					angularVelocity = -3.0f / 500f;
				} else {
					angularVelocity = 3.0f / 500f;
				}
			}

			flip.animate(flipDirection, angularVelocity, flip.quick ? 375 : 300);
			flip.touching = false;
			glView.requestRender();
		}
	}

	/**
	 * Three times the touch slop, for example 24 px when the slop is 8.
	 */
	protected int getCancelDistance() {
		return touchSlop * 3;
	}

	/**
	 * @param direction
	 *            The direction of the flip.
	 */
	public abstract void onFlipStart(Direction direction);

	/**
	 * @param direction
	 *            The direction of the flip.
	 */
	public abstract void onFlipEnd(Direction direction);

	public abstract int getNumberOfPages();

	protected abstract View getPreviousView();

	protected abstract View getNextView();

	public abstract View getCurrentView();

	/**
	 * A page is ready only if its index is in range and it is visible.
	 */
	protected boolean isPageReady(FlipPage page, int index) {
		return index >= 0 && index < getNumberOfPages() && page.visible;
	}

	/**
	 * Called once no flips are running anymore.
	 */
	protected void finishFlip() {
		FlipUtil.onFlipsFinished((FlippingContainer) this);
	}

	/**
	 * Called once per finished page; the counter is changed on the main thread, and finishFlip
	 * runs when it reaches zero.
	 */
	public final void onFlipFinished(FlipPage page) {
		DisplayUtil.runOnMainThread(new Runnable() {
			public void run() {
				if (runningFlips.decrementAndGet() == 0) {
					finishFlip();
				}
			}
		});
		if (!page.animating) {
			renderer.wasFlipping = false;
		}
		scheduleFinish();
	}

	/**
	 * Settling is not reported within 350 ms of resume; resume posts a delayed call of its own so
	 * that settling is still reported afterwards.
	 */
	public final void scheduleFinish() {
		if (System.currentTimeMillis() < resumeTime + 350) {
			return;
		}

		DisplayUtil.runOnMainThread(new Runnable() {
			public void run() {
				onFlipSettled();
			}
		});
	}

	protected abstract void onFlipSettled();

	/**
	 * A source is attached only to a page that is not yet loaded and is ready; the page is
	 * returned even when nothing was attached.
	 */
	private FlipPage preparePage(int index) {
		FlipPage page = renderer.pageAt(index);
		if (page != null && !page.loaded && isPageReady(page, index)) {
			PageSource data = getPage(index);
			if (data != null) {
				page.attachSource(data);
				onPageSwitched(index);
			}
		}
		return page;
	}

	protected void onPageSwitched(int index) {
	}

	public abstract PageSource getPage(int index);

	/**
	 * Read once in the constructor, so an override runs before the subclass's own fields are
	 * assigned.
	 */
	protected int getDesiredNumberOfTextures() {
		return 4;
	}

	public final void enableTouch() {
		touchEnabled = true;
	}

	/**
	 * Offset of the touch from the view's center along the flip axis.
	 * 
	 * @param event
	 */
	private float computeTouchOffset(MotionEvent event) {
		// Example: width 1000 and x 600 give 100; the midpoint uses integer division of the size.
		float touch;
		float midPoint;
		if (vertical) {
			midPoint = height / 2;
			touch = event.getY();
		} else {
			midPoint = width / 2;
			touch = event.getX();
		}
		return touch - midPoint;
	}

	public final boolean isVertical() {
		return vertical;
	}

	/**
	 * 
	 * @return The system time when the last flip happened
	 */
	public long getLastFlipTime() {
		return lastFlipTime;
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The stored size feeds the midpoint calculations in startFlipAt and computeTouchOffset.
		if (changed) {
			int width = r - l;
			int height = b - t;
			glView.layout(0, 0, width, height);
			this.width = width;
			this.height = height;
		}
		// After a size change the renderer is asked to clear, under the GL lock, unless paused.
		if (!paused && changed) {
			renderer.acquireGl("setSizeChanged");
			try {
				renderer.needsClear = true;
			} finally {
				renderer.releaseGl();
			}
		}
	}

	public FlipRenderer getRenderer() {
		return renderer;
	}

	public int getRunningFlips() {
		return runningFlips.get();
	}

	protected final boolean hasManyFlips() {
		// True when more than three pages are flipping.
		return runningFlips.get() > 3;
	}

	public void setShouldHaveFlipToRefresh(boolean shouldHaveFlipToRefresh) {
		this.shouldHaveFlipToRefresh = shouldHaveFlipToRefresh;
	}

	@Override
	public boolean gatherTransparentRegion(Region region) {
		return true;
	}

	/**
	 * Resumes rendering and marks all pages visible.
	 */
	public final void resume() {
		paused = false;
		resumeTime = System.currentTimeMillis();
		glView.onResume();
		renderer.acquireGl("onResume");
		try {
			// Bitmap reset is cleared and every page is made visible, so preparePage can load them
			// again.
			renderer.needsBitmapReset = false;
			for (int i = 0; i < renderer.pages.size(); i ++) {
				renderer.pageAt(i).visible = true;
			}
		} finally {
			renderer.releaseGl();
		}
		DisplayUtil.handler.postDelayed(new Runnable() {
			public void run() {
				scheduleFinish();
			}
		}, 350);
	}

	/**
	 * Pauses rendering and releases the renderer's textures.
	 */
	public final void pause() {
		paused = true;
		glView.onPause();
		renderer.acquireGl("onPause");
		try {
			// Pages are released from the finger so none stays held when rendering resumes.
			renderer.wasFlipping = false;
			renderer.releaseTextures();
			if (renderer.pages.size() > 0) {
				for (int i = -1; i < renderer.pages.size(); i ++) {
					renderer.pageAt(i).touching = false;
				}
			}
		} finally {
			renderer.releaseGl();
		}
	}

	/**
	 * Only the GL view is paused; textures and page state are kept.
	 */
	public final void pauseRendering() {
		glView.onPause();
	}

	/**
	 * Can be overridden to prevent flips from starting while other flips are running.
	 */
	protected boolean isReadyToFlip() {
		return true;
	}

}
