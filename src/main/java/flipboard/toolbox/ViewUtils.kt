package flipboard.toolbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import rx.Observable
import rx.schedulers.Schedulers

/**
 * Helpers for views, resources and intents, and for putting observables on the right threads.
 */
object ViewUtils {
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    fun getColorCompat(context: Context, colorRes: Int): Int = getColor(context, colorRes)

    fun getDrawable(context: Context, drawableRes: Int): Drawable = ContextCompat.getDrawable(context, drawableRes)!!

    fun getColorDrawable(context: Context, colorRes: Int): Drawable = ColorDrawable(getColor(context, colorRes))

    fun setBackgroundCompat(view: View, background: Drawable?) {
        ViewCompat.setBackground(view, background)
    }

    /**
     * Shows [text] in [textView], or hides the view (GONE) when the text is null or empty.
     */
    fun setTextOrGone(textView: TextView, text: CharSequence?) {
        if (text.isNullOrEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.text = text
            textView.visibility = View.VISIBLE
        }
    }

    // The same as setTextOrGone, under the names some callers use.
    fun setText(textView: TextView, text: CharSequence?) = setTextOrGone(textView, text)

    fun setTextOrHide(textView: TextView, text: CharSequence?) = setTextOrGone(textView, text)

    fun setTextAndVisibility(textView: TextView, text: CharSequence?) = setTextOrGone(textView, text)

    /**
     * [text] as shown in a line of text: HTML entities decoded, tags dropped and runs of white
     * space turned into one space.
     */
    fun toDisplayText(text: String): String = HttpUtil.stripHTML(text).replace(WHITE_SPACE, " ")

    private val WHITE_SPACE = Regex("\\s+")

    /**
     * False only when both texts are present and equal, ignoring case and spaces.
     */
    fun isTextDifferent(text: String?, other: String?): Boolean =
            text == null || other == null || !Utils.equalsIgnoringSpaces(text, other)

    fun isNotEmpty(collection: Collection<*>?): Boolean = collection != null && !collection.isEmpty()

    fun getStringExtra(intent: Intent, name: String): String? = intent.getStringExtra(name)

    /**
     * The int extra, or 0 when the intent has none.
     */
    fun getIntExtra(intent: Intent, name: String): Int = intent.getIntExtra(name, 0)

    fun hideSoftKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = RxUtil.subscribeOnIo(observable)

    fun <T> observeOnMain(observable: Observable<T>): Observable<T> = RxUtil.observeOnMain(observable)

    fun <T> observeOnComputation(observable: Observable<T>): Observable<T> = observable.observeOn(Schedulers.computation())

    fun <T> applySchedulers(observable: Observable<T>): Observable<T> = RxUtil.applySchedulers(observable)

    // The same as subscribeOnIo, observeOnMain and applySchedulers, under the names some callers use.
    fun <T> subscribeOnIoThread(observable: Observable<T>): Observable<T> = subscribeOnIo(observable)

    fun <T> subscribeInBackground(observable: Observable<T>): Observable<T> = subscribeOnIo(observable)

    fun <T> inBackground(observable: Observable<T>): Observable<T> = subscribeOnIo(observable)

    fun <T> onBackground(observable: Observable<T>): Observable<T> = subscribeOnIo(observable)

    fun <T> onMain(observable: Observable<T>): Observable<T> = observeOnMain(observable)

    fun <T> onMainThread(observable: Observable<T>): Observable<T> = observeOnMain(observable)

    fun <T> observeOnMainThread(observable: Observable<T>): Observable<T> = observeOnMain(observable)

    fun <T> observeOnUi(observable: Observable<T>): Observable<T> = observeOnMain(observable)

    fun <T> runOnMain(observable: Observable<T>): Observable<T> = observeOnMain(observable)

    fun <T> bindToMain(observable: Observable<T>): Observable<T> = observeOnMain(observable)

    fun <T> subscribe(observable: Observable<T>): Observable<T> = applySchedulers(observable)
}
