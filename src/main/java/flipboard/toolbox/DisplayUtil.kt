/*
 * Device and view helpers kept in one singleton. Sizes come from two sources: the shared
 * displayMetrics, which must be assigned at start before the context-free getters are used, or the
 * resources of the Context passed in. Work meant for the main thread goes through one Handler
 * bound to the main looper. runOnUiThread runs inline when already on that thread, while post and
 * postDelayed always queue. Many methods are second names for another helper here, and several
 * hand off to ViewUtils or Utils.
 */
package flipboard.toolbox

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.Pair
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import java.io.File

/**
 * Screen sizes and units, the soft keyboard, the main thread and other device helpers.
 */
object DisplayUtil {
    /**
     * The application's display metrics, set once at start.
     */
    @JvmStatic
    lateinit var displayMetrics: DisplayMetrics

    /**
     * A handler on the main thread.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /**
     * Reads the lateinit displayMetrics, so it throws until that field has been assigned; the
     * Context overloads below read the context's own metrics instead.
     */
    @JvmStatic
    fun getScreenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = displayMetrics.heightPixels

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    // The same sizes, under the names some callers use.
    @JvmStatic
    fun getDisplayWidth(): Int = getScreenWidth()

    @JvmStatic
    fun getDisplayWidth(context: Context): Int = getScreenWidth(context)

    @JvmStatic
    fun getDisplayHeight(context: Context): Int = getScreenHeight(context)

    /**
     * Rounds to the nearest whole pixel. For example, 1.5 dp at density 2.625 gives 3.9375, which
     * rounds to 4. AndroidUtil.dpToPx returns the unrounded float instead.
     */
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = Math.round(dp * context.resources.displayMetrics.density)

    /**
     * Same result as the overload above, with the arguments in the other order.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = dpToPx(dp, context)

    @JvmStatic
    fun dpToPixels(dp: Float, context: Context): Int = dpToPx(dp, context)

    /**
     * The Int is divided by the Float density before rounding. For example, 100 px at density 3.0
     * gives 33.33, which rounds to 33.
     */
    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = Math.round(px / context.resources.displayMetrics.density)

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int = getSystemDimension(context, "status_bar_height")

    /**
     * The height of the navigation bar in the given orientation ([Configuration.ORIENTATION_PORTRAIT]
     * or [Configuration.ORIENTATION_LANDSCAPE]), 0 when the device has none.
     */
    @JvmStatic
    fun getNavigationBarHeight(context: Context, orientation: Int): Int =
            getSystemDimension(context, if (orientation == Configuration.ORIENTATION_LANDSCAPE) "navigation_bar_height_landscape" else "navigation_bar_height")

    private fun getSystemDimension(context: Context, name: String): Int {
        // getIdentifier returns 0 when the platform package has no dimension of that name, and the
        // method then reports a size of 0.
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * The orientation the activity asked for, to restore it later.
     */
    @JvmStatic
    fun getScreenOrientation(activity: Activity): Int = activity.requestedOrientation

    /**
     * Smallest width does not change with rotation, so a device counts as a tablet in both
     * orientations once its shorter side reaches 600 dp.
     */
    @JvmStatic
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun enterFullscreen(activity: Activity) {
        // Adding FLAG_FULLSCREEN hides the status bar; exitFullscreen clears the same flag.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    @JvmStatic
    fun exitFullscreen(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    @JvmStatic
    fun setLayerType(view: View, layerType: Int) {
        view.setLayerType(layerType, null)
    }

    @JvmStatic
    fun isVisible(view: View): Boolean = view.isShown

    /**
     * The nearest ancestor of [view] that is a [parentClass], or null.
     */
    @JvmStatic
    fun <T> findParent(view: View, parentClass: Class<T>): T? {
        var parent = view.parent
        // Climbs the ViewParent chain until a parent is null, so the first match found is the
        // nearest one.
        while (parent != null) {
            if (parentClass.isInstance(parent)) {
                return parentClass.cast(parent)
            }
            parent = parent.parent
        }
        return null
    }

    /**
     * A short sideways shake of [view], as for a rejected input.
     */
    @JvmStatic
    fun createShakeAnimation(view: View): Animator =
            ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f).setDuration(500)

    /**
     * Mixes [from] into [to]: a [fraction] of 0 gives [from], 1 gives [to].
     */
    @JvmStatic
    fun blendColor(from: Int, to: Int, fraction: Float): Int {
        // Each channel is mixed linearly and then truncated by toInt. For example, red from 0 to
        // 255 at fraction 0.25 gives 63.75, which becomes 63.
        val inverse = 1 - fraction
        return Color.argb(
                (Color.alpha(from) * inverse + Color.alpha(to) * fraction).toInt(),
                (Color.red(from) * inverse + Color.red(to) * fraction).toInt(),
                (Color.green(from) * inverse + Color.green(to) * fraction).toInt(),
                (Color.blue(from) * inverse + Color.blue(to) * fraction).toInt())
    }

    /**
     * Turns on anti-aliasing and sub-pixel positioning for text drawn with [paint].
     */
    @JvmStatic
    fun configurePaint(paint: Paint) {
        // The flags are OR'd in, so any flags the paint already has are kept.
        paint.flags = paint.flags or Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
    }

    @JvmStatic
    fun setupPaint(paint: Paint) = configurePaint(paint)

    @JvmStatic
    fun setText(textView: TextView, text: CharSequence?) = ViewUtils.setTextOrGone(textView, text)

    /**
     * Resolves the string resource through the view's own context, then takes the same path as the
     * CharSequence overload.
     */
    @JvmStatic
    fun setText(textView: TextView, textId: Int) = setText(textView, textView.context.getText(textId))

    @JvmStatic
    fun setTextOrHide(textView: TextView, text: CharSequence?) = ViewUtils.setTextOrGone(textView, text)

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity) = ViewUtils.hideSoftKeyboard(activity)

    @JvmStatic
    fun hideKeyboard(activity: Activity) = ViewUtils.hideSoftKeyboard(activity)

    @JvmStatic
    fun showSoftKeyboard(context: Context, view: View, flags: Int) {
        // The flags are passed straight to InputMethodManager.showSoftInput.
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(view, flags)
    }

    /**
     * On a thread without a looper, myLooper is null, so the comparison gives false.
     */
    @JvmStatic
    fun checkUiThread(tag: String?): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Runs [runnable] at once when called on the main thread, else posts it there.
     */
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        // On the main thread the runnable finishes before this method returns, so the caller sees
        // its effects at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            // From any other thread the runnable runs later, once the main looper reaches it.
            handler.post(runnable)
        }
    }

    @JvmStatic
    fun runOnMainThread(runnable: Runnable) = runOnUiThread(runnable)

    @JvmStatic
    fun post(runnable: Runnable) {
        // Queues even when called on the main thread, so the runnable runs only after the current
        // message has been handled.
        handler.post(runnable)
    }

    @JvmStatic
    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        // Takes the delay first and the runnable second, the reverse of the order
        // Handler.postDelayed uses.
        handler.postDelayed(runnable, delayMillis)
    }

    @JvmStatic
    fun trace(message: String) {
        Log.v("DisplayUtil", message)
    }

    /**
     * Returns the ANDROID_ID value from the system's secure settings.
     */
    @JvmStatic
    fun getDeviceId(context: Context): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * The system's HTTP user agent and the device class ("tablet" or "phone").
     */
    @JvmStatic
    fun getDeviceClass(context: Context): Pair<String?, String> =
            Pair(System.getProperty("http.agent"), if (isTablet(context)) "tablet" else "phone")

    @JvmStatic
    fun getUserAgentInfo(context: Context): Pair<String?, String> = getDeviceClass(context)

    @JvmStatic
    fun getUserAgentPair(context: Context): Pair<String?, String> = getDeviceClass(context)

    /**
     * Passes 0 as flags and returns true when at least one activity matches the intent.
     */
    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean =
            context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()

    @JvmStatic
    fun canHandle(context: Context, intent: Intent): Boolean = canHandleIntent(context, intent)

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            // The returned PackageInfo is not used; only whether the lookup throws matters.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            // NameNotFoundException means no package of that name is installed.
            false
        }
    }

    @JvmStatic
    fun openUri(context: Context, uri: Uri) {
        // startActivity throws ActivityNotFoundException when nothing handles the URI;
        // canHandleIntent can check that beforehand.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The same text serves as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    /**
     * The web addresses found in [text], in order.
     */
    @JvmStatic
    fun extractUrls(text: CharSequence): List<String> {
        val urls = ArrayList<String>()
        val matcher = Patterns.WEB_URL.matcher(text)
        // Each find continues after the previous match, so URLs come out in text order; text
        // without a URL gives an empty list.
        while (matcher.find()) {
            urls.add(matcher.group())
        }
        return urls
    }

    @JvmStatic
    fun getUrlsFromText(text: CharSequence): List<String> = extractUrls(text)

    /**
     * A file named [fileName] in the directory [directoryName] of the cache, which is created if
     * needed; null when it can't be.
     */
    @JvmStatic
    fun createFile(context: Context, directoryName: String, fileName: String): File? {
        val directory = File(context.cacheDir, directoryName)
        // mkdirs runs only when the directory is missing, and it also returns false if a plain
        // file already has that name, giving null. Only the directory is created, not the file
        // itself.
        return if (directory.isDirectory || directory.mkdirs()) File(directory, fileName) else null
    }

    @JvmStatic
    fun calculateSize(file: File): Long = Utils.totalSize(file)

    /**
     * A null value adds nothing, so concat("id:", null) gives "id:".
     */
    @JvmStatic
    fun concat(prefix: String, value: String?): String = prefix + (value ?: "")
}
