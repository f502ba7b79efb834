/*
 * Lets the user edit the "flipboard" account's name, username, bio, avatar and privacy flag.
 * onCreate fills the fields from the stored account and wires their listeners. Every edit calls
 * updateSubmitEnabled, which enables the action-bar button only when all three fields are valid.
 * Flipping the privacy switch goes through confirmPrivacyChange, which shows a confirmation
 * dialog. The button calls submitAccountUpdate, which shows a loading dialog and sends the update
 * with an UpdateAccountObserver. The observer passes the result to UpdateAccountResultRunnable on
 * the UI thread.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.rengwuxian.materialedittext.MaterialEditText
import flipboard.app.R
import flipboard.gui.AvatarChooser
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.dialog.LoadingDialog
import flipboard.gui.dialog.FLAlertDialog.AlertDialogBuilder
import flipboard.gui.findView
import flipboard.gui.getInteger2
import flipboard.service.FlipboardManager
import flipboard.service.configSetting
import flipboard.toolbox.Observer
import flipboard.toolbox.ViewUtils
import flipboard.util.IntentLauncher
import flipboard.util.ShareHelper

/**
 * An Activity-class for updating an account's information.
 */
class UpdateAccountActivity : FlipboardActivity() {
    /**
     * Assigned only after the account lookup in onCreate succeeds. submitAccountUpdate reads it,
     * so it depends on that step having run.
     */
    private lateinit var avatarChooserComponent: AvatarChooser

    /**
     * These view properties come from findView delegates on this activity. They are first touched
     * in onCreate after setContentView has inflated the layout.
     */
    private val nameEditText: MaterialEditText by findView(this, R.id.update_account_name_edittext)
    private val usernameEditText: UsernameEditText by findView(this, R.id.update_account_edit_username)
    private val bioEditText: MaterialEditText by findView(this, R.id.update_account_edit_bio)
    private val privateToggleSwitch: CompoundButton by findView(this, R.id.update_account_toggle_private)
    private val changePasswordButton: TextView by findView(this, R.id.update_account_password)
    private val actionBarButton: TextView by findView(this, R.id.update_button)

    /**
     * The length limits come from integer resources and are read by the name and bio validators.
     */
    private val userFullNameMaxLength: Int by getInteger2(this, R.integer.user_full_name_max_length)
    private val userBioMaxLength: Int by getInteger2(this, R.integer.user_bio_max_length)

    override fun getScreenName(): String? {
        return "account_update"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the activity is already finishing after super.onCreate, no layout or listeners are
        // set up.
        if (isFinishing) {
            return
        }

        setContentView(R.layout.updateaccount)

        // This listener is installed before the switch's initial state is set further down. That
        // later assignment can fire it, but confirmPrivacyChange then shows nothing, because the
        // new value equals the stored privacy flag.
        privateToggleSwitch.setOnCheckedChangeListener { _, isChecked ->
            confirmPrivacyChange(this, isChecked)
        }

        changePasswordButton.setOnClickListener {
            val context: Context = this@UpdateAccountActivity
            val intent = Intent(context, GenericActivity::class.java)
            intent.putExtra("extra_type", 0)
            context.startActivity(intent)
        }

        actionBarButton.setOnClickListener {
            submitAccountUpdate(this@UpdateAccountActivity)
        }

        // Tapping anywhere on the container toggles the switch, which runs the same change
        // listener.
        findViewById<View>(R.id.update_account_toggle_private_container).setOnClickListener {
            privateToggleSwitch.toggle()
        }

        val sidItem = FlipboardManager.instance.user.getAccount("flipboard")

        // Without a "flipboard" account the screen closes and a user sync for that service is
        // broadcast before returning.
        if (sidItem == null) {
            finish()
            ShareHelper.broadcastUserSync(null, null, "flipboard", true)
            return
        }

        val avatarImageView = findViewById<ImageView>(R.id.update_account_avatar)
        avatarChooserComponent = AvatarChooser(this, avatarImageView)

        nameEditText.setText(sidItem.name)
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSubmitEnabled()
            }
        })
        // Empty names fail with the "required" message. Names longer than userFullNameMaxLength
        // fail with "too long": if the limit were 40, a 41-character name fails and a 40-character
        // one passes.
        nameEditText.addValidator(object : com.rengwuxian.materialedittext.validation.METValidator("") {
            override fun isValid(text: CharSequence, empty: Boolean): Boolean {
                val textLength = text.length
                if (textLength == 0) {
                    errorMessage = getString(R.string.fl_account_reason_required)
                    return false
                }
                if (textLength > userFullNameMaxLength) {
                    errorMessage = getString(R.string.fl_account_reason_too_long)
                    return false
                }
                return true
            }
        })

        usernameEditText.setText(sidItem.screenName)
        // The username widget reports its own validity changes through this callback instead of a
        // text watcher.
        usernameEditText.onStateChanged = { updateSubmitEnabled() }

        bioEditText.setText(sidItem.userService.getDescription())
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSubmitEnabled()
            }
        })
        // The bio may be empty. It is only checked against userBioMaxLength and sets no error
        // message.
        bioEditText.addValidator(object : com.rengwuxian.materialedittext.validation.METValidator("") {
            override fun isValid(text: CharSequence, empty: Boolean): Boolean {
                return text.length <= userBioMaxLength
            }
        })

        privateToggleSwitch.isChecked = FlipboardManager.instance.user.isPrivate

        findViewById<View>(R.id.update_account_more).setOnClickListener {
            val helpUrl = configSetting.AccountHelpURLString
            if (helpUrl != null) {
                IntentLauncher.openWebView(this@UpdateAccountActivity, null, FlipboardManager.instance.signUrl(helpUrl), "profile")
            }
        }
    }

    fun updateSubmitEnabled() {
        // validate() runs the validators added in onCreate. Because && short-circuits, an invalid
        // name stops the username and bio from being checked.
        val isEnabled = nameEditText.validate() && usernameEditText.isValid && bioEditText.validate()
        actionBarButton.isEnabled = isEnabled
        actionBarButton.setTextColor(ViewUtils.getColor(this, if (isEnabled) R.color.text_white else R.color.text_lightgray))
    }

    internal class UpdateAccountObserver<E, M, A>(val activity: UpdateAccountActivity, private val username: String, private val name: String, private val description: String, private val avatarUrl: String?, val dialog: LoadingDialog) : Observer<E, M, A> {
        override fun onEvent(observable: E, `object`: M, param: A) {
            // The result is cast to UpdateAccountMessage and handled on the UI thread through
            // runOnUiThread, together with this observer and the untyped param.
            val message = `object` as FlipboardManager.UpdateAccountMessage
            activity.runOnUiThread(UpdateAccountResultRunnable(this, message, param))
        }
    }

    companion object {
        fun confirmPrivacyChange(activity: UpdateAccountActivity, isChecked: Boolean) {
            // The dialog appears only when the switch now differs from the stored flag. Confirming
            // and cancelling both get the same title, text and button ids plus the requested
            // state. The negative button passes no listener.
            if (FlipboardManager.instance.user.isPrivate != isChecked) {
                // User has either enabled or disabled private profile. Show the confirmation dialog.
                val alertTitle: Int
                val alertText: Int
                val confirmationButtonText: Int
                // Going private uses a dedicated confirm button. Going public uses the generic OK
                // button.
                if (isChecked) {
                    alertTitle = R.string.private_account_confirm_alert_title
                    alertText = R.string.private_account_confirm_alert_message
                    confirmationButtonText = R.string.private_account_confirm_button
                } else {
                    alertTitle = R.string.public_account_confirm_alert_title
                    alertText = R.string.public_account_confirm_alert_message
                    confirmationButtonText = R.string.ok_button
                }
                val dialogBuilder = AlertDialogBuilder(activity)
                dialogBuilder.setTitle(alertTitle)
                dialogBuilder.setMessage(alertText)
                dialogBuilder.setPositiveButton(confirmationButtonText, UpdateAccountConfirmListener(activity, alertTitle, alertText, confirmationButtonText, isChecked))
                dialogBuilder.setNegativeButton(R.string.cancel_button, null)
                dialogBuilder.setOnCancelListener(PrivacyDialogCancelListener(activity, alertTitle, alertText, confirmationButtonText, isChecked))
                dialogBuilder.show()
            }
        }

        fun submitAccountUpdate(activity: UpdateAccountActivity) {
            // The update is sent only when hasFirstRunSection() returns false. Otherwise the tap
            // does nothing.
            if (!FlipboardManager.instance.hasFirstRunSection()) {
                // Name, bio and username are trimmed before sending. The validators ran on the
                // untrimmed text.
                val name = activity.nameEditText.text.toString().trim()
                val description = activity.bioEditText.text.toString().trim()
                val username = activity.usernameEditText.text.toString().trim()

                // May be null. The observer's avatarUrl parameter accepts null.
                val avatarUrl = activity.avatarChooserComponent.avatarUrl

                val dialog = LoadingDialog(activity, R.string.updating_account)
                // The cancel listener is attached before the dialog is shown, so cancelling at any
                // point reaches UpdateAccountCancelListener.
                dialog.setOnCancelListener(UpdateAccountCancelListener(activity))
                activity.showDialogSafely(dialog)

                val observer = UpdateAccountObserver<FlipboardManager, FlipboardManager.UpdateAccountMessage, Any>(activity, username, name, description, avatarUrl, dialog)
                val manager = FlipboardManager.instance
                // The manager's UpdateAccountCallback wraps the observer, which keeps the
                // submitted values and the loading dialog for use once the result arrives.
                manager.flap.updateAccount(manager.user, name, description, avatarUrl, username, manager.UpdateAccountCallback(observer))
            }
        }
    }
}
