/*
 * A username field that validates locally on every change and asks the server whether the name is
 * free, showing the result as gray or red helper text. Every text change runs validate and
 * onStateChanged at once. Inputs that pass a looser pattern are debounced and sent for an
 * availability check. An answer is kept in checkResponse only while it still matches the field,
 * and then validation runs again. validate stores its verdict in valid, which isValid returns
 * without recomputing.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.app.AppResources
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.subscribers.SubscriberErrorOnly
import rx.Observable
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class UsernameEditText : FLEditText {

    /**
     * The last server answer; validate uses it only while its username equals the current text.
     */
    private var checkResponse: CheckUsernameResponse? = null
    private val colorGray: Int by bindColor(AppResources.ColorRes.gray_light)

    private val colorRed: Int by bindColor(AppResources.ColorRes.brand_red)

    var allowEmptyInput: Boolean = false
        set(value) {
            // Reruns validation and notifies observers so the new rule shows at once.
            field = value
            validate() // refresh status
            onStateChanged() // tell observers
        }

    /**
     * Invoked after each validation caused by typing, a server answer or a change to
     * allowEmptyInput.
     */
    var onStateChanged: () -> Unit = {}

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * True until the first validation runs.
     */
    var valid: Boolean = true

    init {
        // Asks the keyboard for ASCII input, matching the ASCII-only patterns.
        imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
        // Inputs of 1 to 15 allowed characters pass the filter, so "ab" is still checked although
        // validate calls it too short, while "a b" never reaches the server. debounce waits for
        // 500 ms without typing, and switchMap drops an unfinished check when newer input arrives.
        RxTextView.textChanges(this)
                .doOnNext {
                    validate()
                    onStateChanged()
                }
                .filter { lenientUsernamePattern.matcher(it).matches() } // filter out invalid input
                .debounce(500, TimeUnit.MILLISECONDS)
                .switchMap { input ->
                    FlipboardManager.instance.flapClient.getApi().checkUsernameAvailability(input.toString())
                            .subscribeOnIo()
                            .filter { text.toString() == it.username }
                            .observeOnMain()
                            .doOnNext {
                                // Only answers whose username still equals the field's text arrive
                                // here, so late answers for old input are ignored.
                                checkResponse = it
                                validate()
                                onStateChanged()
                            }
                            // A failed check ends only this check, so the next input is checked.
                            .onErrorResumeNext(Observable.empty())
                }.subscribe(SubscriberErrorOnly())
    }

    /**
     * Rules are tried in order and the first match decides. Example: "ab" is too short. "abc" with
     * no matching answer is valid and shown as checking. Once an answer for "abc" says it is
     * unavailable, it becomes invalid as taken.
     */
    override fun validate(): Boolean {
        val username = text.toString()
        val response = checkResponse
        // The user's current name passes before any length, character or availability rule.
        valid = if (username == FlipboardManager.instance.user.getUsernameForService("flipboard")) {
            // this username is your current username
            showStatus(true, AppResources.StringRes.fl_account_username_status_current)
            true
        } else if (username.isEmpty()) {
            if (!allowEmptyInput) {
                showStatus(false, AppResources.StringRes.fl_account_reason_required)
                false
            }
            else {
                showStatus(true, AppResources.StringRes.optional)
                true
            }
        } else if (username.length < 3) {
            showStatus(false, AppResources.StringRes.fl_account_reason_too_short)
            false
        } else if (username.length > 15) {
            showStatus(false, AppResources.StringRes.fl_account_reason_too_long)
            false
        } else if (!isValidUsername(username)) {
            showStatus(false, AppResources.StringRes.fl_account_reason_invalid_characters)
            false
        } else if (response == null || username != response.username) {
            // this might match, but we don't know if it's available
            showStatus(true, AppResources.StringRes.fl_account_username_status_checking)
            true
        } else if (!response.available) {
            // it matches and it is definitely unavailable
            showStatus(false, AppResources.StringRes.fl_account_reason_taken)
            false
        } else {
            // it matches and it is definitely available
            showStatus(true, AppResources.StringRes.fl_account_username_status_available)
            true
        }
        return valid
    }

    override fun isValid(): Boolean = valid

    /**
     * Gray marks an acceptable state, red an error.
     */
    private fun showStatus(ok: Boolean, messageRes: Int) {
        setHelperText(context.getString(messageRes))
        setHelperTextColor(if (ok) colorGray else colorRed)
    }

    companion object {

        /**
         * Whole-string match of 3 to 15 ASCII letters, digits or underscores.
         */
        private val usernamePattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        fun isValidUsername(name: CharSequence): Boolean {
            return !name.isBlank() && usernamePattern.matcher(name).matches()
        }

        /**
         * Accepts 1 to 15 allowed characters, so shorter names still trigger an availability
         * request.
         */
        private val lenientUsernamePattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")
    }
}
