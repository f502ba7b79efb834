package flipboard.flip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.toolbox.activation.Activatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A view that stacks its pages and lets the user flip through them horizontally or vertically, either by dragging
 * or by flinging.
 */
public class FlipView extends FrameLayout implements FlipListener, Activatable {
	private static final long DURATION_DEFAULT = 600;
	/**
	 * Settle durations in milliseconds after a drag; DURATION_DEFAULT is used for smooth scrolls.
	 */
	private static final long DURATION_VERTICAL = 350;
	private static final long DURATION_HORIZONTAL = 550;
	/**
	 * Delay in milliseconds between the starts of successive pages in a smooth scroll.
	 */
	private static final long WAVE_DELAY = 30;

	FlipAdapter adapter;

	int pageCount;
	Object currentItem;
	int currentIndex;
	private FlipPage activePage;
	private FlipPage startPage;
	private FlipPage endPage;
	private Orientation orientation = Orientation.VERTICAL;
	private List<PageChangeListener> pageChangeListeners = Collections.emptyList();
	private List<Object> pendingViews = Collections.emptyList();
	private List<FlipStateListener> flipStateListeners = Collections.emptyList();
	private List<FlipProgressListener> flipListeners = Collections.emptyList();

	// The tracking state
	private float downX;
	private float moveX;
	private float downY;
	private float moveY;
	private float pageAngle;
	private boolean dragging;
	private boolean locked;
	private boolean flippingForward;
	private boolean blockParentTouches;
	/**
	 * Lowest angle the start overlay can be dragged to, and highest angle for the end overlay.
	 */
	public double overscrollLimit = (double) FlipMath.MAX_ANGLE / 2.25;

	// Touch helpers
	private float touchSlop;
	private int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private int maxVelocity;

	public FlipViewMarker debugListener;

	// The index -> page object registration
	private int offscreenPageLimit = 1;
	SparseArray<Object> pageItems = new SparseArray<Object>();
	private SparseIntArray childDrawingOrder = new SparseIntArray();
	private boolean interactive;
	private OverlayListener startListener;
	private OverlayListener endListener;

	FlipState flipState = FlipState.IDLE;
	// Returns to IDLE once no page animation is running anymore.
	private Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
		@Override
		public final void onAnimationEnd(Animator animation) {
			if (!flipState.equals(FlipState.FLIPPING)) {
				for (int i = 0; i < getChildCount(); i++) {
					FlipPage flipPage = (FlipPage) getChildAt(i);
					// Goes idle only when no other page is still animating. The animation that
					// just ended is skipped. Nothing changes while the user is dragging.
					if (flipPage.animator != animation && flipPage.animator.isRunning()) {
						return;
					}
				}
				setFlipState(FlipState.IDLE);
				releaseOffscreenPages();
			}
		}
	};

	public interface PageChangeListener {
		/**
		 * Called when a different page becomes the current one.
		 *
		 * @param page The new page index
		 * @param animated Whether the page change is animated
		 */
		public void onPageSelected(int page, boolean animated);
	}

	@Deprecated
	public void setOnPageChangeListener(PageChangeListener listener) {
		addPageChangeListener(listener);
	}

	public final void addPageChangeListener(PageChangeListener listener) {
		// Copy-on-write: a listener list being iterated is never modified, so listeners may be
		// added from inside a callback.
		List<PageChangeListener> newListeners = new ArrayList<PageChangeListener>(pageChangeListeners.size() + 1);
		newListeners.addAll(pageChangeListeners);
		newListeners.add(listener);
		this.pageChangeListeners = newListeners;
	}

	public interface FlipStateListener {
		void onFlipStateChanged(FlipState newState);
	}

	/**
	 * Adds a FlipStateListener to monitor changes in FlipState.
	 * Synchronized with removeFlipStateListener.
	 *
	 * @param listener an implementation of FlipStateListener
	 */
	public final synchronized void addFlipStateListener(FlipStateListener listener) {
		List<FlipStateListener> newListeners = new ArrayList<FlipStateListener>(flipStateListeners.size() + 1);
		newListeners.addAll(flipStateListeners);
		newListeners.add(listener);
		this.flipStateListeners = newListeners;
	}

	/**
	 * Removes a FlipStateListener.
	 * Synchronized with addFlipStateListener.
	 *
	 * @param listener an implementation of FlipStateListener
	 */
	public final synchronized void removeFlipStateListener(FlipStateListener listener) {
		List<FlipStateListener> newList = new ArrayList<FlipStateListener>(flipStateListeners);
		newList.remove(listener);
		flipStateListeners = newList;
	}

	/**
	 * The states of the FlipView: being dragged, animating to a page, or idle.
	 */
	public enum FlipState {
		FLIPPING,
		ANIMATING,
		IDLE
	}

	public interface FlipProgressListener {
		/**
		 * @param fraction
		 *            The progress of the current page flip.
		 * @param fromIndex
		 *            Index of originating page.
		 * @param toIndex
		 *            Index of destination page.
		 */
		public void onPageFlip(float fraction, int fromIndex, int toIndex);
	}

	/**
	 * Adds a callback that lets you listen in on each change between flip positions. The positions go from 0 (start) to 1 (end).
	 */
	public final synchronized void addFlipListener(FlipProgressListener listener) {
		ArrayList<FlipProgressListener> newList = new ArrayList<FlipProgressListener>(flipListeners.size() + 1);
		newList.addAll(flipListeners);
		newList.add(listener);
		flipListeners = newList;
	}


	public enum Orientation {
		HORIZONTAL,
		VERTICAL
	}

	public interface OverlayListener {
		public void onDrag(float angle);

		public void onRelease(float angle);
	}

	public FlipView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlipView(Context context) {
		super(context);
		initConfig();
	}

	public FlipView(final Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initConfig();
	}

	@Override
	public final boolean propagateActive(boolean interactive) {
		this.interactive = interactive;
		if (this.activePage != null) {
			FlipPageUtils.setInteractive(this.activePage, interactive);
		}
		return interactive;
	}

	private void initConfig() {
		setChildrenDrawingOrderEnabled(true);
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		touchSlop = vc.getScaledTouchSlop();
		// 3000 dp per second converted to pixels; faster drags are finished immediately.
		maxVelocity = (int) (3000 * getResources().getDisplayMetrics().density);
	}

	@Override public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("super", super.onSaveInstanceState());
		if (adapter != null) {
			bundle.putParcelable("adapter", null);
			bundle.putString("adapterClass", adapter.getClass().getName());
			bundle.putInt("currentIndex", currentIndex);
		}
		return bundle;
	}

	@Override public void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("super"));
		if (adapter != null) {
			String adapterClass = bundle.getString("adapterClass");
			// The saved index is restored only for the same adapter class and only if it is in
			// range for the current page count.
			if (adapter.getClass().getName().equals(adapterClass)) {
				bundle.getParcelable("adapter");
				getClass().getClassLoader();
				int pos = bundle.getInt("currentIndex");
				if (pos >= 0 && pos < pageCount) {
					setCurrentItem(pos);
				}
			}
		}
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The tracker exists only while attached; touch handling relies on it.
		velocityTracker = VelocityTracker.obtain();
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		velocityTracker.recycle();
	}

	/**
	 * When set, parent touches are blocked when currently viewing another page than the 1st one or while not idle.
	 */
	public void setBlockParentTouchesAfterFirstPage(boolean blockParentTouches) {
		this.blockParentTouches = blockParentTouches;
	}

	/**
	 * The drawing order runs: start overlay, end overlay, pages before the visible one in
	 * ascending order, pages after it in descending order, and the visible page last so it is
	 * drawn on top. Entries left over from a longer previous order are removed.
	 */
	final void updateDrawingOrder() {
		int selectedPage = getFullyVisibleIndex();
		boolean orderChanged = false;
		int pos = 0;
		childDrawingOrder.clear();
		if (startPage != null) {
			int index = indexOfChild(startPage);
			if (index != childDrawingOrder.get(pos)) {
				childDrawingOrder.put(pos, index);
				orderChanged = true;
			}
			pos++;
		}

		if (endPage != null) {
			int index = indexOfChild(endPage);
			if (index != childDrawingOrder.get(pos)) {
				childDrawingOrder.put(pos, index);
				orderChanged = true;
			}
			pos++;
		}

		for (int i = 0; i < selectedPage; i++) {
			if (pageItems.get(i) != null) {
				int index = indexOfChild(findPageView(pageItems.get(i)));
				if (index != childDrawingOrder.get(pos)) {
					childDrawingOrder.put(pos, index);
					orderChanged = true;
				}
				pos++;
			}
		}

		for (int i = pageCount - 1; i > selectedPage; i--) {
			if (pageItems.get(i) != null) {
				int index = indexOfChild(findPageView(pageItems.get(i)));
				if (index != childDrawingOrder.get(pos)) {
					childDrawingOrder.put(pos, index);
					orderChanged = true;
				}
				pos++;
			}
		}

		int index = indexOfChild(findPageView(pageItems.get(selectedPage)));
		if (index != childDrawingOrder.get(pos)) {
			childDrawingOrder.put(pos, index);
			orderChanged = true;
		}
		pos++;
		while (pos < childDrawingOrder.size()) {
			childDrawingOrder.removeAt(pos++);
			orderChanged = true;
		}

		if (orderChanged) {
			invalidate();
		}
	}

	/**
	 * Maps each drawing position to a child index, using the order from updateDrawingOrder.
	 */
	@Override protected int getChildDrawingOrder(int childCount, int i) {
		return childDrawingOrder.get(i);
	}

	/**
	 * Returns the index of the first page whose angle is at most half the maximum angle and whose start angle is at
	 * least half of it, or the current index if there is none.
	 */
	private int getFullyVisibleIndex() {
		for (int i = 0; i < pageCount; i++) {
			Object pageObject = pageItems.get(i);
			if (pageObject != null) {
				FlipPage page = findPageView(pageObject);
				if (page != null && page.angle <= FlipMath.MAX_ANGLE / 2 && page.startAngle >= FlipMath.MAX_ANGLE / 2) {
					return i;
				}
			}
		}
		if (debugListener != null) {
			new IllegalStateException("There was no full visible page in " + pageCount + " pages");
		}
		return currentIndex;
	}

	public final void nextPage() {
		if (currentIndex < pageCount - 1) {
			scrollToPage(currentIndex + 1, true);
		}
	}

	public final void previousPage() {
		if (currentIndex > 0) {
			scrollToPage(currentIndex - 1, true);
		}
	}

	/**
	 * Jumps to a page without animation.
	 */
	public final void scrollToPage(int index) {
		scrollToPage(index, false);
	}

	/**
	 * While disabled, touches are still taken but flip nothing.
	 */
	public final void disableScrolling(boolean disable) {
		setEnabled(!disable);
	}

	/**
	 * Flips back to the first page, each page turning within the given number of milliseconds.
	 */
	public final void startReverseScroll(int duration) {
		if (currentIndex <= 0) {
			return;
		}
		scrollToPage(0, true);
		for (int i = 0; i < getChildCount(); i++) {
			FlipPage page = (FlipPage) getChildAt(i);
			if (page.animator.isStarted()) {
				page.animator.setDuration(duration);
			}
		}
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();

		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (orientation == Orientation.VERTICAL) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_DOWN:
						nextPage();
						return true;
					case KeyEvent.KEYCODE_DPAD_UP:
						previousPage();
						return true;
				}
			}
			else {
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_LEFT:
						previousPage();
						return true;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						nextPage();
						return true;
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override public boolean onInterceptTouchEvent(MotionEvent event) {
		if (adapter == null || activePage == null) {
			return false;
		}

		if (!isEnabled()) {
			// A disabled view that is clickable still consumes the touch events, it just
			// ignores them
			return true;
		}

		// With a single page and no overlays there is nothing to flip, so touches are left to the
		// children.
		if (pageCount <= 1 && endPage == null && startPage == null) {
			// If there is only one page, there's nothing useful to do (unless there's an overlay)
			return false;
		}

		// While blocking, the parent may not intercept once past page 0 or during a flip. A second
		// pointer going down does not block.
		if (blockParentTouches && (currentIndex > 0 || flipState != FlipState.IDLE)
				&& event.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN) {
			getParent().requestDisallowInterceptTouchEvent(true);
		} else {
			getParent().requestDisallowInterceptTouchEvent(false);
		}

		// ACTION_DOWN resets the gesture. locked, set by finishFlip, ignores the rest of a gesture
		// once it has been finished.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			locked = false;
			dragging = false;
			downX = event.getX();
			downY = event.getY();
			velocityTracker.clear();

			// Let the event through in case it was meant for a child.
			return false;
		} else if (locked) {
			return false;
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
				velocityTracker.clear();

				// Finish flipping and let a child handle the event.
				finishFlip(false);
				return false;

			case MotionEvent.ACTION_CANCEL:
				// Finish flipping and let a child handle the event.
				finishFlip(false);
				return false;

			default:
				break;
		}

		switch (orientation) {
			case HORIZONTAL:
				flippingForward = event.getX() < downX;
				break;
			case VERTICAL:
				flippingForward = event.getY() < downY;
				break;
		}

		// Only start dragging when no child can scroll in the flip direction.
		float diffX = Math.abs(event.getX() - downX);
		float diffY = Math.abs(event.getY() - downY);
		boolean childScroll = canChildScroll(activePage, orientation == Orientation.VERTICAL,
				orientation == Orientation.VERTICAL ? (int) (downY - event.getY()) : (int) (downX - event.getX()),
				(int) event.getX(), (int) event.getY());
		switch (orientation) {
			case HORIZONTAL:
				dragging = !childScroll && diffX > touchSlop && diffY < diffX;
				break;
			case VERTICAL:
				dragging = !childScroll && diffY > touchSlop && diffX < diffY;
		}

		if (dragging) {
			setFlipState(FlipState.FLIPPING);
			moveX = event.getX();
			moveY = event.getY();

			// Without an overlay, the first and last pages can only be flipped in one direction.
			switch (orientation) {
				case HORIZONTAL:
					flippingForward = moveX < downX;
					break;
				case VERTICAL:
					flippingForward = moveY < downY;
			}
			// Without an overlay, the first page can only be flipped forward and the last page
			// only backward.
			if (currentIndex == 0 && startPage == null) {
				flippingForward = true;
			} else if (currentIndex == pageCount - 1 && endPage == null) {
				flippingForward = false;
			}

			// A backward flip turns the previous page from MAX_ANGLE back to 0, so that page
			// becomes the active one.
			if (!flippingForward) {
				moveToIndex(currentIndex - 1, true);
			}

			releaseOffscreenPages();
			ensurePagesAround();
			if (activePage != null) {
				// The first drag on a page sets its starting angle. A later drag cancels the
				// running animation so the drag continues from the angle the page has reached.
				if (!activePage.started) {
					activePage.setEndAngle(flippingForward ? 0 : FlipMath.MAX_ANGLE);
					activePage.started = true;
				} else {
					activePage.animator.cancel();
				}

				pageAngle = activePage.angle;
			}
			updateDrawingOrder();
			// We started dragging so intercept the event.
		}
		velocityTracker.addMovement(event);
		return dragging;
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		// Ignore events while locked
		if (locked) {
			return false;
		}

		if (!isEnabled()) {
			// A disabled view that is clickable still consumes the touch events, it just
			// ignores them
			return true;
		}

		// Until a drag is detected, touches that reach here go through the intercept logic so a
		// drag can still start. Returning true keeps this view receiving the gesture.
		if (!dragging) {
			onInterceptTouchEvent(event);
			return true;
		}

		velocityTracker.addMovement(event);

		// A drag faster than maxVelocity ends the flip at once and settles it as a fling.
		if (Math.abs(computeVelocity()) > maxVelocity) {
			finishFlip(true);
			return false;
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_CANCEL:
				finishFlip(false);
				return false;

			case MotionEvent.ACTION_UP:
				// The start overlay reports MAX_ANGLE minus the angle, so both overlays report how
				// far they are revealed, starting at 0.
				if (activePage == startPage && startListener != null) {
					startListener.onRelease(FlipMath.MAX_ANGLE - activePage.getEndAngle());
				} else if (activePage.nextPage == endPage && endListener != null) {
					endListener.onRelease(activePage.getEndAngle());
				}
				finishFlip(true);
				return false;
		}

		boolean vertical = orientation == Orientation.VERTICAL;
		float totalDiff = vertical ? event.getY() - moveY : event.getX() - moveX;
		float absAngleDiff = Math.abs(totalDiff);

		int half = (vertical ? getHeight() : getWidth()) / 2;
		int fourth = half / 2;
		float position = vertical ? moveY : moveX;

		// The drag distance needed for a full flip depends on where the drag started, but is at least 30% of the size.
		float maxDiff = vertical ? 0.3f * getHeight() : 0.3f * getWidth();

		// threeWidth is the drag distance for a quarter turn. It defaults to a fourth of the size,
		// is widened to the distance from the start point to the middle when dragging toward the
		// middle, and is never below 30% of the size. With a height of 1000, half is 500 and
		// fourth is 250. An upward drag starting at 900 gives 400, and one starting at 800 gives
		// max(300, 300) = 300.
		double threeWidth = fourth;
		if (totalDiff < 0 && position > half) {
			threeWidth = position - half;
		} else if (totalDiff > 0 && position < half) {
			threeWidth = half - position;
		}
		threeWidth = Math.max(threeWidth, maxDiff);

		// Maps the drag distance onto an angle through acos, so motion turns the page quickly at
		// first and slowly near the end. temp is 1 - absAngleDiff / threeWidth. No movement gives
		// acos(1) = 0, a drag of threeWidth gives acos(0), a quarter turn in radians, and 2 *
		// threeWidth or more is clamped to acos(-1), a half turn.
		float temp = (float) (absAngleDiff / (threeWidth * 2.0) * -2.0) + 1f;
		float diffAngle = (float) Math.acos(FlipMath.clamp(temp, -1f, 1f));
		// If we're moving down, invert the animation so it rotates the correct direction.
		if (totalDiff > 0) {
			diffAngle *= -1;
		}
		float angle = pageAngle + diffAngle;

		// Dampen the angle logarithmically while an overlay page is dragged in.
		if (activePage == startPage) {
			// While the start overlay is dragged in, the angle moves away from MAX_ANGLE only
			// logarithmically, and never below overscrollLimit. The end overlay below is capped at
			// overscrollLimit the same way.
			angle = (float) Math.max(overscrollLimit, FlipMath.MAX_ANGLE - Math.log1p(FlipMath.MAX_ANGLE - angle));
			if (startListener != null) {
				startListener.onDrag(FlipMath.MAX_ANGLE - angle);
			}
		} else if (activePage.nextPage == endPage) {
			angle = (float) Math.min(overscrollLimit, Math.log1p(angle));
			if (endListener != null) {
				endListener.onDrag(angle);
			}
		}

		// Don't allow scrolling past the first/last pages
		if (angle < 0 || angle > FlipMath.MAX_ANGLE) {
			angle = FlipMath.clamp(angle, 0, FlipMath.MAX_ANGLE);
			// Restart the drag from the clamped angle at the current position.
			pageAngle = angle;
			moveX = event.getX();
			moveY = event.getY();
		}

		for (FlipProgressListener listener : flipListeners) {
			// Progress is always reported from 0 to 1 in the flip direction. Forward uses angle /
			// MAX_ANGLE; backward uses (MAX_ANGLE - angle) / MAX_ANGLE.
			int target = flippingForward ? currentIndex + 1 : currentIndex;
			listener.onPageFlip((flippingForward ? angle : FlipMath.MAX_ANGLE - angle) / FlipMath.MAX_ANGLE, currentIndex,
					target);
		}

		activePage.setEndAngle(angle);
		return true;
	}

	/**
	 * Hit-tests the view tree from the top-most child down. The point is moved into each child's
	 * coordinates by adding the scroll offset and subtracting the child's position.
	 */
	private static boolean canChildScroll(View child, boolean vertical, int diff, int x, int y) {
		if (child == null) {
			return false;
		}

		// If the child can scroll and the relative motion event is on the child, the scroll in the specified direction should be handled by the
		// child.
		if (child instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) child;
			int scrollX = child.getScrollX();
			int scrollY = child.getScrollY();
			for (int i = parent.getChildCount() - 1; i >= 0; i--) {
				View grandChild = parent.getChildAt(i);
				// Point in the scrolled coordinates of the parent.
				int offsetX = x + scrollX;
				int offsetY = y + scrollY;
				if (offsetX >= grandChild.getLeft() && offsetX < grandChild.getRight() && offsetY >= grandChild.getTop() && offsetY < grandChild
						.getBottom() && canChildScroll(grandChild, vertical, diff, offsetX - grandChild.getLeft(),
						offsetY - grandChild.getTop())) {
					return true;
				}
			}
		}
		return vertical ? child.canScrollVertically(diff) : child.canScrollHorizontally(diff);
	}

	/**
	 * Ends the flipping interaction and initiates an animation to flip to the appropriate page.
	 *
	 * @param fling If set to true, will allow fast swipes to quickly complete and flip forward or backward pages if applicable
	 */
	private void finishFlip(boolean fling) {
		locked = true;

		float velocity = computeVelocity();
		float absVelocity = Math.abs(computeVelocity());

		// shouldFlip means the active page settles at angle 0 and stays current; otherwise it
		// settles at MAX_ANGLE and the next index becomes current. The last page always settles at
		// 0. On the start page (index -1) only the pageCount 0 case can make it true. A fling
		// above minFlingVelocity decides by direction, with a positive velocity settling at 0.
		// Otherwise the page settles on whichever side of MAX_ANGLE / 2 it is on.
		boolean shouldFlip = currentIndex >= pageCount - 1 || (
				currentIndex != -1 && (fling && absVelocity > minFlingVelocity ? velocity > 0 : activePage.angle < FlipMath.MAX_ANGLE / 2));

		float endAngle = shouldFlip ? 0 : FlipMath.MAX_ANGLE;
		boolean shouldAnimate = endAngle != activePage.angle;
		if (shouldAnimate) {
			ObjectAnimator objectAnimator = activePage.animator;
			objectAnimator.setDuration(orientation == Orientation.VERTICAL ? DURATION_VERTICAL : DURATION_HORIZONTAL);
			long animationDelay = 0;
			objectAnimator.setStartDelay(animationDelay);
			objectAnimator.setFloatValues(endAngle);
			addFlipUpdates(shouldFlip, objectAnimator, flipListeners, currentIndex);
			objectAnimator.start();
			setFlipState(FlipState.ANIMATING);
		}

		// When the page settles at the maximum angle, the next page becomes the current one.
		if (!shouldFlip) {
			moveToIndex(currentIndex + 1, true);
		}
		if (!shouldAnimate) {
			setFlipState(FlipState.IDLE);
		}
	}

	/**
	 * Replaces the animator's update listeners with one that reports the flip progress to the given listeners.
	 */
	private static void addFlipUpdates(final boolean forward, ObjectAnimator animator, final List<FlipProgressListener> listeners,
									   final int index) {
		// Old update listeners are removed first so repeated animations of the same page do not
		// report twice. A forward settle reports 1 - value / MAX_ANGLE, so settling back to angle
		// 0 counts up toward 1.
		animator.removeAllUpdateListeners();
		if (!listeners.isEmpty()) {
			final int target = forward ? index : index + 1;
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override public final void onAnimationUpdate(ValueAnimator animation) {
					float isTarget = (Float) animation.getAnimatedValue() / FlipMath.MAX_ANGLE;
					for (FlipProgressListener listener : listeners) {
						listener.onPageFlip(forward ? 1f - isTarget : isTarget, index, target);
					}
				}
			});
		}
	}

	private float computeVelocity() {
		velocityTracker.computeCurrentVelocity(1000);
		switch (orientation) {
			case VERTICAL:
				return velocityTracker.getYVelocity();
			case HORIZONTAL:
				return velocityTracker.getXVelocity();
		}
		return 0;
	}

	private DataSetObserver adapterObserver = new DataSetObserver() {

		@Override public final void onChanged() {

			// Re-keys the live page objects by their new adapter positions. Objects for which the
			// adapter returns -2 are destroyed instead.
			int oldCount = FlipView.this.pageCount;
			int newCount = FlipView.this.adapter.getCount();

			SparseArray<Object> newObjects = new SparseArray<Object>();
			for (int i = 0; i < oldCount; i++) {
				Object object = FlipView.this.pageItems.get(i);
				if (object != null) {
					int position = FlipView.this.adapter.getItemPosition(object);
					if (position == -2) {
						FlipView.this.adapter.destroyItem(FlipView.this, i, object);
						FlipView.this.pageItems.remove(i);
					}
					else {
						newObjects.put(position == -1 ? i : position, object);
					}
				}
			}
			FlipView.this.pageItems = newObjects;
			FlipView.this.pageCount = newCount;

			int newPosition = -2;
			if (FlipView.this.currentItem != null) {
				newPosition = FlipView.this.adapter.getItemPosition(FlipView.this.currentItem);
			}
			if (newPosition == -2 || newPosition == -1) {
				// If the current object cannot be placed, the old index is clamped to the new last
				// page. With no pages left this gives -1, which selects the start page.
				newPosition = Math.min(FlipView.this.currentIndex, FlipView.this.pageCount - 1);
			}
			FlipView.this.moveToIndex(newPosition, false);

			FlipView.this.releaseOffscreenPages();
			FlipView.this.ensurePagesAround();

			FlipPage prev = null;
			FlipPage current;
			// Rebuilds the nextPage chain across the re-keyed pages, and resets every page before
			// the current one to MAX_ANGLE and the rest to 0.
			for (int i = 0; i <= FlipView.this.pageCount; i++) {
				Object object = FlipView.this.pageItems.get(i);
				current = findPageView(object);
				if (current != null) {
					if (prev != null) {
						prev.nextPage = current;
					}
					if (i < FlipView.this.currentIndex) {
						current.setEndAngle(FlipMath.MAX_ANGLE);
					}
					else {
						current.setEndAngle(0);
					}
					prev = current;
				}
			}
		}


		@Override public final void onInvalidated() {
			FlipView.this.setAdapter(null);
		}
	};

	public FlipAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Before switching, the old adapter's pages are destroyed and no page is active (-2). A new
	 * adapter with pages starts at index 0.
	 */
	public void setAdapter(FlipAdapter newAdapter) {
		if (this.adapter != null) {
			this.adapter.observable.unregisterObserver(adapterObserver);
			releasePages();
			pageCount = 0;
			moveToIndex(-2, false);
		}
		this.adapter = newAdapter;
		if (this.adapter != null) {
			this.adapter.registerObserver(adapterObserver);
			pageCount = this.adapter.getCount();
			if (pageCount > 0) {
				moveToIndex(0, false);
				ensurePagesAround();
			}
		}
	}

	private void releasePages() {
		for (int i = 0; i < pageCount; i++) {
			Object page = pageItems.get(i);
			if (page != null) {
				adapter.destroyItem(this, i, page);
				pageItems.remove(i);
			}
		}
	}

	/**
	 * @return FlipPage for specified page object or null if it doesn't exist.
	 */
	private FlipPage findPageView(Object page) {
		// Overlays are skipped because they do not come from the adapter.
		if (page != null) {
			for (int i = 0; i < getChildCount(); i++) {
				View foundView = getChildAt(i);
				if (foundView == startPage || foundView == endPage) {
					continue;
				}
				FlipPage pageView = (FlipPage) foundView;
				if (pageView.view != null && adapter.isViewFromObject(pageView.view, page)) {
					return pageView;
				}
			}
		}
		return null;
	}

	/**
	 * @return The index of the currently active page, -1 if the start page is active or -2 if no page is active.
	 */
	@Override
	public int getCurrentItem() {
		return currentIndex;
	}

	public View getCurrentView() {
		return activePage != null ? activePage.view : null;
	}

	/**
	 * Jumps without animation, then reports a complete flip from the previous index.
	 */
	@Override
	public void setCurrentItem(int position) {
		int previous = currentIndex;
		scrollToPage(position, false);
		for (FlipProgressListener listener : flipListeners) {
			listener.onPageFlip(1f, previous, position);
		}
	}

	/**
	 * Starts flipping automatically to a specific page. May flip forward or backwards, depending on the approach.
	 *
	 * @param smoothScroll If set then page will be scrolled smoothly, otherwise just directly change the active page
	 */
	@Override
	public final void scrollToPage(int index, boolean smoothScroll) {
		// Out-of-range indices throw, including any index when there are no pages.
		if (index < 0 || index >= pageCount) {
			throw new IndexOutOfBoundsException(index + " is not between 0 and " + pageCount);
		}
		if (index == currentIndex) {
			// Nothing to do, we are on that page already
			return;
		}

		if (!smoothScroll) {
			int lastPageIndex = currentIndex;
			moveToIndex(index, false);
			releaseOffscreenPages();
			ensurePagesAround();
			// A jump marks every page passed over as turned to MAX_ANGLE. Only pages that have a
			// page view are changed.
			if (lastPageIndex < index) {
				for (int i = lastPageIndex; i < index; i++) {
					setPageAngle(i, FlipMath.MAX_ANGLE);
				}
			}
			else {
				for (int i = lastPageIndex; i > index; i--) {
					setPageAngle(i, 0);
				}
			}
			activePage.setEndAngle(0);
			return;
		}

		// The smooth scroll animates each page between the two indices in turn. Each one starts
		// WAVE_DELAY later than the one before, so three pages start at 0, 30 and 60 ms and each
		// runs for DURATION_DEFAULT.
		final boolean forward = index > currentIndex;

		final int duration = (int) DURATION_DEFAULT;

		// Collect a limited number of existing pages between the start and end points, plus both ends,
		// and link them in order.
		List<Integer> pages = new ArrayList<Integer>(3);
		int start = Math.min(currentIndex, index);
		int end = Math.max(currentIndex, index);

		getOrCreatePage(index);

		FlipPage current;
		for (int i = start; i <= end; i++) {
			if (pages.size() - 1 < 3 || i == index || i == currentIndex) {
				Object object = pageItems.get(i);
				current = findPageView(object);
				if (current != null) {
					if (!pages.isEmpty()) {
						FlipPage prev = findPageView(pageItems.get(pages.get(pages.size() - 1)));
						prev.nextPage = current;
					}
					pages.add(i);
				}
			}
		}

		// The last collected page is not animated.
		pages.remove(pages.size() - 1);

		// Backwards animation needs to be applied in reverse order, so we reverse the pages.
		if (!forward) {
			// Backward, the page nearest the current one must turn first, so the order is
			// reversed.
			Collections.reverse(pages);
		}

		float endAngle = forward ? FlipMath.MAX_ANGLE : 0;
		long animationDelay = 0;
		for (int i : pages) {
			ObjectAnimator objectAnimator = findPageView(pageItems.get(i)).animator;
			objectAnimator.setStartDelay(animationDelay);
			objectAnimator.setDuration(duration);
			objectAnimator.setFloatValues(endAngle);
			addFlipUpdates(false, objectAnimator, flipListeners, i);

			objectAnimator.start();
			animationDelay += WAVE_DELAY;
			if (i == index) {
				objectAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
					}
				});
			}
		}

		moveToIndex(index, true);

		setFlipState(FlipState.ANIMATING);
	}

	private void setPageAngle(int page, float angle) {
		Object object = pageItems.get(page);
		FlipPage pageView;
		if (object != null) {
			pageView = findPageView(object);
			if (pageView != null) {
				pageView.setEndAngle(angle);
			}
		}
	}

	final void ensurePagesAround() {
		// Keeps offscreenPageLimit pages on each side of the current one. A limit of 1 at index 5
		// keeps 4, 5 and 6, clipped to [0, pageCount).
		for (int i = currentIndex - offscreenPageLimit; i <= currentIndex + offscreenPageLimit; i++) {
			if (i >= 0 && i < pageCount) {
				getOrCreatePage(i);
			}
		}
	}

	final void releaseOffscreenPages() {
		// Releases everything outside the window on both sides; releasePage keeps the window and
		// pages still animating.
		for (int i = currentIndex - offscreenPageLimit - 1; i >= 0; i--) {
			releasePage(i);
		}

		for (int i = currentIndex + offscreenPageLimit + 1; i < pageCount; i++) {
			releasePage(i);
		}
	}

	/**
	 * Returns the adapter object for the page at the given index, instantiating it if it has no page view yet.
	 *
	 * @param index The index of the page
	 * @return The adapter object for the specified index
	 */
	private Object getOrCreatePage(int index) {
		if (index < 0 || index > pageCount - 1) {
			throw new IndexOutOfBoundsException("Invalid index: " + index);
		}
		Object object = pageItems.get(index);
		FlipPage page = object == null ? null : findPageView(object);
		// instantiateItem must add a matching page through addPage, since the page found here is
		// used without a null check.
		if (page == null) {
			object = adapter.instantiateItem(FlipView.this, index);
			pageItems.put(index, object);

			updateDrawingOrder();
			page = findPageView(object);
			page.setOrientation(orientation);
			// Pages before the current one start turned over at MAX_ANGLE. Pages after it start
			// with a startAngle of 0.
			if (index < currentIndex) {
				page.angle = FlipMath.MAX_ANGLE;
			} else if (index > currentIndex) {
				page.startAngle = 0;
			}

			// Links the new page into the nextPage chain from both neighbours. The start overlay
			// leads into page 0 and the last page leads into the end overlay.
			FlipPage leftPage = findPageView(pageItems.get(index - 1));
			if (leftPage != null) {
				leftPage.nextPage = page;
			} else if (index == 0 && startPage != null) {
				startPage.nextPage = page;
			}

			Object rightObject = pageItems.get(index + 1);
			if (rightObject != null) {
				page.nextPage = findPageView(rightObject);
				if (page.nextPage != null) {
					page.nextPage.startAngle = page.angle;
				}
			} else if (index == pageCount - 1 && endPage != null) {
				page.nextPage = endPage;
			}
		}

		return object;
	}

	/**
	 * Destroys the page at the given index if it lies outside the offscreen page limit.
	 *
	 * @param index Which page to delete.
	 */
	private void releasePage(int index) {
		if (index >= currentIndex - offscreenPageLimit && index <= currentIndex + offscreenPageLimit) {
			// We have to stay
			return;
		}
		Object object = pageItems.get(index);
		FlipPage page = object == null ? null : findPageView(object);

		if (page != null) {
			// A page that is still animating is kept even outside the window.
			// releaseOffscreenPages runs again when the animation ends.
			if (page.animator.isRunning()) {
				// Keep pages that are still animating.
				return;
			}

			// Unlinks the page from whichever page points at it, so the chain never leads to a
			// destroyed page.
			if (startPage != null && startPage.nextPage == page) {
				startPage.nextPage = null;
			} else {
				Object leftObject = pageItems.get(index - 1);
				if (leftObject != null) {
					findPageView(leftObject).nextPage = null;
				}
			}

			adapter.destroyItem(this, index, object);
			pageItems.remove(index);
			updateDrawingOrder();
		}
	}

	/**
	 * Makes the page at the given index the active one. Index -2 releases all pages, -1 selects the start page.
	 */
	private void moveToIndex(int index, boolean smoothScroll) {
		// Page change listeners are notified only for a real index change to an adapter page, not
		// for -1 or -2.
		FlipPage oldPage = activePage;
		boolean changed = index != currentIndex;
		currentIndex = index;
		if (index == -2) {
			releasePages();
			currentItem = null;
			activePage = null;
			updateDrawingOrder();
		} else if (index == -1) {
			currentItem = startPage;
			activePage = startPage;
			updateDrawingOrder();
		} else {
			currentItem = getOrCreatePage(index);
			activePage = findPageView(currentItem);
			updateDrawingOrder();
			if (changed) {
				for (PageChangeListener listener : pageChangeListeners) {
					listener.onPageSelected(index, smoothScroll);
				}
			}
		}

		if (oldPage != activePage) {
			if (oldPage != null) {
				View view = oldPage.view;
			}

			if (activePage != null) {
				View view = activePage.view;
			}

			// The new active page takes the view's interactive setting, and the previous page is
			// always made non-interactive.
			FlipPageUtils.setInteractive(activePage, interactive);
			FlipPageUtils.setInteractive(oldPage, false);

			for (Object pendingView : pendingViews) {
			}
		}
	}

	/**
	 * Set a view that will be rendered before the first page and can be swiped in when reaching the start page.
	 *
	 * @param view     The first overlay page
	 * @param listener Listener for overlay events
	 */
	public final void setStartView(View view, OverlayListener listener) {
		if (startPage != null) {
			super.removeView(startPage);
		}
		startListener = listener;
		startPage = new FlipPage(view, true);
		startPage.animator.addListener(animatorListener);
		startPage.setOrientation(orientation);
		// The start overlay starts turned over at MAX_ANGLE, above page 0, so it can be dragged
		// back in.
		startPage.angle = FlipMath.MAX_ANGLE;
		// Uses the superclass, because the addView overloads of this class throw.
		super.addView(startPage, -1, generateDefaultLayoutParams());
		Object object = pageItems.get(0);
		if (object != null) {
			startPage.nextPage = findPageView(object);
		}

		updateDrawingOrder();
	}

	/**
	 * Set a view that will be rendered after the last page and can be swiped in when reaching the end page.
	 *
	 * @param view     The last overlay page
	 * @param listener Listener for overlay events
	 */
	public final void setEndView(View view, OverlayListener listener) {
		if (endPage != null) {
			super.removeView(endPage);
		}
		endListener = listener;
		endPage = new FlipPage(view, true);
		endPage.setOrientation(orientation);
		// The end overlay starts with a startAngle of 0, behind the last page.
		endPage.startAngle = 0;
		super.addView(endPage, -1, generateDefaultLayoutParams());
		Object object = pageItems.get(pageCount - 1);
		if (object != null) {
			findPageView(object).nextPage = endPage;
		}

		updateDrawingOrder();
	}

	public int getOffscreenPageLimit() {
		return offscreenPageLimit;
	}

	public void setOffscreenPageLimit(int limit) {
		// The limit must be at least 1 so the pages next to the current one are always kept.
		if (limit <= 0) {
			throw new IllegalArgumentException("OffscreenPageLimit must be at least 1");
		}
		this.offscreenPageLimit = limit;
		if (adapter != null) {
			releaseOffscreenPages();
			ensurePagesAround();
		}
	}

	public Orientation getOrientation() {
		return this.orientation;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
		for (int i = 0; i < getChildCount(); i++) {
			// All children are FlipPages, because every add goes through addPage or the overlay
			// setters.
			FlipPage flipPage = (FlipPage) getChildAt(i);
			flipPage.setOrientation(orientation);
		}
		invalidate();
	}

	public final void addPage(View view, boolean isInteractive) {
		FlipPage flipPage = new FlipPage(view, isInteractive);
		flipPage.animator.addListener(animatorListener);
		super.addView(flipPage, -1, generateDefaultLayoutParams());
	}

	@Override public void addView(View child) {
		addPage(child, true);
	}

	@Override public void addView(View child, int index) {
		throw new UnsupportedOperationException("Only addView(View, boolean) is supported");
	}

	@Override public void addView(View child, int width, int height) {
		throw new UnsupportedOperationException("Only addView(View, boolean) is supported");
	}

	@Override public void addView(View child, ViewGroup.LayoutParams params) {
		throw new UnsupportedOperationException("Only addView(View, boolean) is supported");
	}

	@Override public void addView(View child, int index, ViewGroup.LayoutParams params) {
		throw new UnsupportedOperationException("Only addView(View, boolean) is supported");
	}

	@Override
	public void removeView(View view) {
		// Finds the FlipPage wrapping the view. A view that is not a page is ignored.
		for (int i = 0; i < getChildCount(); i++) {
			FlipPage page = (FlipPage) getChildAt(i);
			if (page.view == view) {
				page.animator.cancel();
				page.removeAllViews();
				super.removeView(page);
				return;
			}
		}
	}

	@Override public void removeViewAt(int index) {
		throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
	}

	@Override public void removeViews(int start, int count) {
		throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
	}

	@Override public void removeViewInLayout(View view) {
		throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
	}

	@Override public void removeViewsInLayout(int start, int count) {
		throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
	}

	@Override public void removeAllViews() {
		throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
	}

	@Override public void removeAllViewsInLayout() {
		throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
	}

	@Override public boolean canScrollHorizontally(int direction) {
		return orientation == Orientation.HORIZONTAL && canScrollInDirection(direction);
	}

	@Override public boolean canScrollVertically(int direction) {
		return orientation == Orientation.VERTICAL && canScrollInDirection(direction);
	}

	private boolean canScrollInDirection(int direction) {
		// Scrolling is possible toward an existing neighbour page, or if the active page itself
		// can scroll.
		if (direction < 0 && currentIndex > 0) {
			return true;
		} else if (direction > 0 && currentIndex < pageCount - 1) {
			return true;
		}

		return activePage != null && activePage.isScrollable();
	}

	/**
	 * Returns the current FlipState.
	 */
	public FlipState getFlipState() {
		return flipState;
	}

	/**
	 * Sets the flip state and notifies the FlipStateListeners when it changes.
	 */
	void setFlipState(FlipState newState) {
		// Listeners are notified only when the state actually changes.
		if (newState != this.flipState) {
			this.flipState = newState;
			for (FlipStateListener listener : flipStateListeners) {
				listener.onFlipStateChanged(newState);
			}
		}
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		// Child pressed states are delayed, because a touch may turn into a flip.
		return true;
	}

	public interface FlipViewMarker {
	}
}
