package flipboard.app.flipping;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import flipboard.flip.FlipPageUtils;
import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Shared state of the flipping containers: the stream of flip events, the active state of their
 * pages and a few counters.
 */
public final class FlipUtil {
	public enum Direction {
		NEXT, PREVIOUS
	}

	public enum Message {
		/** A flip has been grabbed. */
		FLIP_STARTED,
		/** A flip was let go and will land on the next or previous page. */
		FLIP_WILL_COMPLETE,
		/** A flip that completed has landed. */
		FLIP_FINISHED,
		/** No flip is running anymore, or the current page was set directly. */
		FLIPS_IDLE
	}

	public static final class FlipEvent {
		public final Message type;
		public final FlippingContainer flipView;
		/** The current view of the container when the event was sent. */
		public final FlippableView view;
		public final Direction direction;
		public final boolean started;

		FlipEvent(Message type, FlippingContainer flipView, Direction direction) {
			this.type = type;
			this.flipView = flipView;
			this.view = flipView.getCurrentView();
			this.direction = direction;
			this.started = type == Message.FLIP_STARTED;
		}
	}

	private static final Subject<FlipEvent, FlipEvent> events = new SerializedSubject<>(PublishSubject.<FlipEvent>create());
	/** Containers that have a flip running. */
	private static final Set<FlippingContainer> flippingContainers = Collections.newSetFromMap(new WeakHashMap<FlippingContainer, Boolean>());
	private static final AtomicInteger releasedTextures = new AtomicInteger();
	private static final AtomicInteger releasedPairs = new AtomicInteger();

	private FlipUtil() {
	}

	/**
	 * Called by each container as it is made. The shared state is set up when this class loads, so
	 * the call only makes sure it is loaded before the first flip.
	 */
	static void initialize() {
	}

	public static Observable<FlipEvent> events() {
		return events;
	}

	public static Observable<FlipEvent> flipEvents() {
		return events.filter(new Func1<FlipEvent, Boolean>() {
			@Override
			public Boolean call(FlipEvent event) {
				return event.type == Message.FLIP_STARTED || event.type == Message.FLIPS_IDLE;
			}
		});
	}

	/**
	 * True when a flip starts, false once flips are idle again.
	 */
	public static Observable<Boolean> flipStates() {
		return flipEvents().map(new Func1<FlipEvent, Boolean>() {
			@Override
			public Boolean call(FlipEvent event) {
				return event.started;
			}
		});
	}

	/**
	 * The number of containers with a flip running.
	 */
	static int pendingCount() {
		synchronized (flippingContainers) {
			return flippingContainers.size();
		}
	}

	static void setPageActive(FlippableView view, boolean active) {
		if (view.pageVisible != active) {
			view.pageVisible = active;
			FlipPageUtils.setPageActive(view.getChild(), active);
		}
	}

	static void onFlipStarted(FlippingContainer container, Direction direction) {
		synchronized (flippingContainers) {
			flippingContainers.add(container);
		}
		events.onNext(new FlipEvent(Message.FLIP_STARTED, container, direction));
	}

	static void notifyFlipStart(FlippingContainer container, Direction direction) {
		events.onNext(new FlipEvent(Message.FLIP_WILL_COMPLETE, container, direction));
	}

	static void notifyFlipEnd(FlippingContainer container, Direction direction) {
		events.onNext(new FlipEvent(Message.FLIP_FINISHED, container, direction));
	}

	static void onFlipsFinished(FlippingContainer container) {
		synchronized (flippingContainers) {
			flippingContainers.remove(container);
		}
		events.onNext(new FlipEvent(Message.FLIPS_IDLE, container, null));
	}

	static void onViewChanged(FlippingContainer container) {
		events.onNext(new FlipEvent(Message.FLIPS_IDLE, container, null));
	}

	/**
	 * Counts textures of curl pairs dropped by the renderer.
	 */
	static void trackTextures(int count) {
		releasedTextures.addAndGet(count);
	}

	static void logPairRelease() {
		releasedPairs.incrementAndGet();
	}
}
