package flipboard.testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.google.gson.JsonParser
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.AccountHelper
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// What a user's hands and eyes do in the app's host: start activities as Android would, read the
// text a screen shows, and let the main looper run while the app's requests answer.

/** Signs in the way the app's sign-in screen does; the listener's answer as a text. */
fun signIn(name: String, password: String): String {
    var outcome: String? = null
    AccountHelper.signIn(AccountHelper.UserCredential(name, null, password, null, false, false), object : AccountHelper.ResultListener {
        override fun onSuccess(method: AccountHelper.SignInMethod, loggedIn: Boolean, credential: AccountHelper.UserCredential?) {
            outcome = "signed in"
        }

        override fun onError(message: String?) {
            outcome = "error: $message"
        }
    })
    waitFor("the sign-in") { outcome != null }
    return outcome!!
}

/** A call to the server as tomas's own device makes it. */
fun AppTest.asTomas(path: String): String = URL("http://127.0.0.1:${server.port()}/v1/$path&udid=tomas-phone").readText()

/** Tomas logs in on his own device; his user id. */
fun AppTest.tomas(): String = JsonParser().parse(asTomas("flipboard/login/0?username=tomas&password=tomas-pass"))
        .asJsonObject["userid"].asString

/** Nora signs in and her first launch ends. */
fun signInNora() {
    signIn("nora", "nora-pass").let { check(it == "signed in") { it } }
    FlipboardManager.instance.onFirstLaunchFinished()
}

/** Nora signs in, her first launch ends, and the launcher takes her home, where her magazines load. */
fun signedInHome(): FlipboardActivity {
    signInNora()
    val home = launch(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java)) as FlipboardActivity
    waitFor("nora's magazines") { FlipboardManager.instance.user.magazines.orEmpty().isNotEmpty() }
    return home
}

/** Opens the section from home as a tap on its page does, and returns its screen. */
fun openSection(home: Activity, section: Section): Activity {
    SectionNavigator.fromSection(section).start(home, "home_carousel")
    return startNext()
}

/** Taps the profile tab of home's bottom navigation. */
fun openProfileTab(home: Activity) {
    (ArrayList<View>().also { home.window.decorView.findViewsWithText(it, "Profile", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().parent as View).performClick()
}

/** Starts the intent's activity and follows the activities each one starts, to the last. */
fun launch(intent: Intent): Activity {
    var activity = start(intent)
    while (true) {
        activity = start(shadowOf(activity).nextStartedActivity ?: return activity)
    }
}

/** Starts the activity that the app last asked for. */
fun startNext(): Activity {
    idle()
    return start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: error("no activity started"))
}

/** Creates the intent's activity; as on Android, one that finishes in onCreate is not started or resumed. */
fun start(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    val controller = Robolectric.buildActivity(type, intent).create()
    if (!controller.get().isFinishing) {
        controller.start().postCreate(null).resume().visible()
    }
    idle()
    return controller.get()
}

/** The texts that a view and its visible children show, in order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

/** Taps what shows the text as a finger would: a list's row, or the nearest view that takes clicks. */
fun tap(root: View, text: String) {
    var view: View = findText(root, text) ?: error("nothing shows \"$text\"")
    while (true) {
        val parent = view.parent
        if (parent is AdapterView<*>) {
            val position = parent.getPositionForView(view)
            check(parent.performItemClick(view, position, parent.getItemIdAtPosition(position))) { "\"$text\" did nothing" }
            break
        }
        if (view.hasOnClickListeners()) {
            view.performClick()
            break
        }
        view = parent as? View ?: error("\"$text\" does not take taps")
    }
    idle()
}

/** A finger's tap: down and up at the centre of the view where it is drawn on its window, as the window dispatches them. */
fun touch(view: View) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val root = view.rootView
    val x = at[0] + view.width / 2f
    val y = at[1] + view.height / 2f
    check(view.isShown && view.width > 0 && view.height > 0 && x < root.width && y < root.height) { "$view is not where a finger can touch it" }
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 1L))
}

/** The visible view that shows exactly the text. */
fun findText(view: View, text: String): TextView? = when {
    view.visibility != View.VISIBLE -> null
    view is TextView -> view.takeIf { it.text.toString() == text }
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findText(view.getChildAt(it), text) }.firstOrNull()
    else -> null
}

/** The tappable view that the section binds to the item (its tag), as a finger finds it. */
fun itemView(view: View, id: String): View? = when {
    (view.tag as? FeedItem)?.id == id && view.hasOnClickListeners() -> view
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { itemView(view.getChildAt(it), id) }.firstOrNull()
    else -> null
}

fun <T : View> all(view: View, type: Class<T>): List<T> = when {
    type.isInstance(view) -> listOf(type.cast(view))
    view is ViewGroup -> (0 until view.childCount).flatMap { all(view.getChildAt(it), type) }
    else -> emptyList()
}

fun <T : View> find(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
    else -> null
}

/**
 * Runs the main looper until the condition holds; the app's requests answer on other threads. The bound
 * outlasts the app's own retry of a failed static file (60 s), which a busy machine can need.
 */
fun waitFor(what: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 90_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        idle()
        Thread.sleep(10)
    }
}

fun idle() {
    shadowOf(Looper.getMainLooper()).idle()
}

/** Lets the main looper's clock run one frame, for what is laid out or animated on a later frame. */
fun frame() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}

/** The view's top, in px from the top of its window. */
fun topInWindow(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]
