/*
 * Shows a password-change form as a panel inside a GenericActivity, with one field for the current
 * password, one for the new password and a submit button. Every edit re-runs the field validators,
 * and the button is enabled only while both fields pass. Submitting, either from the button or
 * from the keyboard's done or enter action, goes through submitPasswordChange, which sends both
 * passwords to the flap API on a background thread and handles the reply on the UI thread. On
 * success the new password goes to the Smart Lock helper if there is one, a confirmation toast is
 * shown and the host panel is reset. On failure a failure toast may be shown and the button leaves
 * its loading state.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.app.R
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.ProgressToast
import flipboard.gui.SimpleTextWatcher
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.external.GoogleApiHelper
import flipboard.service.external.SmartLockHelper
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.ErrorSubscriber
import rx.functions.Action1

class ChangePasswordPanel(val activity: FlipboardActivity) : GenericActivity.Panel {

    private val titleText: String = activity.getString(R.string.change_password)

    private val actionName: String = "update_password"

    /**
     * The view is inflated with no parent because the panel hands it to its host through getView.
     */
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity as Context).inflate(R.layout.update_password, null)

    /**
     * Kotlin runs property initializers in declaration order, so these lookups must stay below
     * contentView or they would run before it is assigned.
     */
    private val existingPasswordField = contentView.findViewById(R.id.update_password_existing) as FLEditText
    private val newPasswordField = contentView.findViewById(R.id.update_password_new) as FLEditText
    private val submitButton = contentView.findViewById(R.id.update_password_button) as IconButton

    /**
     * setSubmitEnabled uses these colors in pairs: white text on brand red when enabled, white_30
     * text on gray_medium when disabled.
     */
    private val grayColor = ViewUtils.getColor(activity as Context, R.color.gray_medium)
    private val redColor = ViewUtils.getColor(activity as Context, R.color.brand_red)
    private val whiteColor = ViewUtils.getColor(activity as Context, R.color.white)
    private val white30Color = ViewUtils.getColor(activity as Context, R.color.white_30)

    /**
     * The helper is created only when GoogleApiHelper reports it is available, and null otherwise;
     * both places that use it check for null first.
     */
    private val accountHelper: SmartLockHelper? =
            if (GoogleApiHelper.isAvailable(activity as Context)) SmartLockHelper(activity as FragmentActivity) else null


    init {
        // One validator instance is shared by both fields. It rejects text that is empty or made
        // only of whitespace, and it ignores the isEmpty flag.
        val requiredValidator = object : METValidator(activity.getString(R.string.fl_account_reason_required)) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return !text.isBlank()
            }
        }
        existingPasswordField.addValidator(requiredValidator)
        // addValidator returns the field, so this chains a second rule onto the new password.
        // "abc12" (5 characters) fails and "abc123" passes, while six spaces pass the length rule
        // but fail the required rule.
        newPasswordField.addValidator(requiredValidator).addValidator(object : METValidator(activity.getString(R.string.password_minimum_length_info)) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return text.length >= 6
            }
        })

        // After each change to either field, the button is enabled only if both fields currently
        // report valid.
        val changeListener = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                setSubmitEnabled(existingPasswordField.isValid && newPasswordField.isValid)
            }
        }
        existingPasswordField.addTextChangedListener(changeListener)
        newPasswordField.addTextChangedListener(changeListener)

        val done = object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // An IME done action or an Enter key event (the event is null for plain IME
                // actions) submits only when both fields are valid. Returning false otherwise
                // leaves the key to the default handling.
                val doneNow = (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) &&
                        existingPasswordField.isValid && newPasswordField.isValid
                if (doneNow) {
                    submitPasswordChange(this@ChangePasswordPanel)
                }
                return doneNow
            }
        }
        existingPasswordField.setOnEditorActionListener(done)
        newPasswordField.setOnEditorActionListener(done)

        submitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                submitPasswordChange(this@ChangePasswordPanel)
            }

        })

        // Both fields start empty, so the button starts disabled.
        setSubmitEnabled(false)
    }

    override fun getTitle(): String {
        return titleText
    }

    override fun getActionName(): String {
        return actionName
    }

    override fun getView(): View {
        return contentView
    }

    /**
     * Sets the button's enabled state and switches its text and tint colors to match.
     */
    internal fun setSubmitEnabled(z: Boolean) {
        submitButton.setEnabled(z)
        if (z) {
            submitButton.setTextColor(whiteColor)
            submitButton.setBackgroundTintColor(redColor)
        } else {
            submitButton.setTextColor(white30Color)
            submitButton.setBackgroundTintColor(grayColor)
        }
    }

    /**
     * Passes activity results on to the Smart Lock helper; nothing happens when the helper is
     * null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (accountHelper != null) {
            accountHelper.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Runs on the UI thread with the API reply. The password saved here is the one captured at
     * submit time, not whatever the field holds now. The cast requires the host activity to be a
     * GenericActivity.
     */
    class PasswordChangeSuccessAction(val panel: ChangePasswordPanel, val newPassword: String?) : Action1<FlipboardBaseResponse> {
        override fun call(baseResponse: FlipboardBaseResponse) {
            panel.accountHelper?.saveCredential(null, newPassword)
            Toast.makeText(panel.activity, panel.activity.getString(R.string.account_change_password_confirmation), Toast.LENGTH_SHORT).show()
            (panel.activity as GenericActivity).resetGenericPanel()
        }
    }

    /**
     * The failure toast appears only while the button is in its loading state. hideLoading then
     * runs in every case.
     */
    class PasswordChangeErrorAction(val panel: ChangePasswordPanel) : Action1<Throwable> {
        override fun call(t: Throwable) {
            if (panel.submitButton.isLoading) {
                ProgressToast.showFailureToast(panel.activity, ErrorUtil.messageFor(t))
            }
            panel.submitButton.hideLoading()
        }
    }

    companion object {
        @JvmStatic
        fun submitPasswordChange(panel: ChangePasswordPanel) {
            // The isClickable check gates the request. showLoading runs before the call, and that
            // loading state is what the error handler checks.
            if (panel.submitButton.isClickable) {
                panel.submitButton.showLoading(panel.activity.getString(R.string.updating_account))

                // Both field texts are read once, at submit time.
                val newPassword = panel.newPasswordField.text.toString()

                val request = FlipboardManager.current().flapClient.api().changePassword(panel.existingPasswordField.text.toString(), newPassword)
                // The request is subscribed on a background thread and observed on the UI thread.
                // The success and error actions are side effects attached to that stream, and
                // ErrorSubscriber is the final subscriber that starts it.
                ViewUtils.observeOnUi(ViewUtils.subscribeInBackground(request))
                        .doOnNext(PasswordChangeSuccessAction(panel, newPassword))
                        .doOnError(PasswordChangeErrorAction(panel))
                        .subscribe(ErrorSubscriber())
            }
        }

    }
}
