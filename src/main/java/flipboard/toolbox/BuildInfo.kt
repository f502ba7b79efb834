package flipboard.toolbox

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.build.BuildConfig
import rx.Observable

/**
 * The kind of build, and the state of the app as its activities come and go. It learns of them as
 * the application's [Application.ActivityLifecycleCallbacks].
 */
object BuildInfo : Application.ActivityLifecycleCallbacks {
    /**
     * Events about one activity; [Foreground] and [Background] tell that the app as a whole came to
     * the foreground (its first activity started) or went to the background (its last activity
     * stopped).
     */
    sealed class BusEvent(@JvmField val activity: Activity) {
        /** The activity was resumed. */
        class Shown(activity: Activity) : BusEvent(activity)

        /** The activity was destroyed. */
        class Close(activity: Activity) : BusEvent(activity)

        class Foreground(activity: Activity) : BusEvent(activity)

        class Background(activity: Activity) : BusEvent(activity)
    }

    /**
     * The app went to the [BACKGROUND], or an activity was [Resumed].
     */
    sealed class Event {
        object BACKGROUND : Event()

        class Resumed(@JvmField val activity: Activity) : Event()
    }

    private val busEvents = EventBus<BusEvent>()
    private val appEvents = EventBus<Event>()
    private var startedActivities = 0

    @JvmStatic
    fun isDebug(): Boolean = BuildConfig.DEBUG

    /**
     * Whether an activity of the app is started, that is the app is in the foreground.
     */
    @JvmStatic
    fun isActive(): Boolean = startedActivities > 0

    @JvmStatic
    val events: Observable<Event>
        get() = appEvents.events()

    @JvmStatic
    fun events(): Observable<BusEvent> = busEvents.events()

    // The same events, under the names some callers use.
    @JvmStatic
    fun activityEvents(): Observable<BusEvent> = events()

    @JvmStatic
    fun eventBus(): Observable<BusEvent> = events()

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        if (startedActivities == 1) {
            busEvents.post(BusEvent.Foreground(activity))
        }
    }

    override fun onActivityResumed(activity: Activity) {
        busEvents.post(BusEvent.Shown(activity))
        appEvents.post(Event.Resumed(activity))
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
        if (startedActivities == 0) {
            busEvents.post(BusEvent.Background(activity))
            appEvents.post(Event.BACKGROUND)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        busEvents.post(BusEvent.Close(activity))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}

