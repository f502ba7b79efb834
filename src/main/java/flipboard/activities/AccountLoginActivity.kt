/*
 * Runs a three-page sign-in screen inside a ViewFlipper. The buttons page starts social sign-in
 * through LoginHelper. The email page checks whether an identifier belongs to an account and then
 * asks for a password. The details page finishes a new account with a name, username and avatar.
 * Social results arrive through the GoogleAuthCallback and ResultListener overrides, and the email
 * path calls AccountHelper and the service client and reports back through the same onSuccess and
 * onError. Click handlers, text watchers and lifecycle methods share currentPage, emailInputState,
 * loginFlow and loginCompleted, and the companion builds the launch intents whose extras onCreate
 * reads.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.rengwuxian.materialedittext.validation.METValidator
import com.rengwuxian.materialedittext.validation.RegexpValidator
import flipboard.activities.AccountLoginPage.*
import flipboard.activities.EmailInputPageState.*
import flipboard.core.R
import flipboard.gui.AvatarChooser
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.dialog.FLAlertDialog.AlertDialogBuilder
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.UserInfo
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.ConfigStore
import flipboard.service.ErrorDialogs
import flipboard.service.FlipboardManager
import flipboard.service.external.ActivityResultHandler
import flipboard.service.external.FacebookSignInHandler
import flipboard.service.external.FacebookSsoHelper
import flipboard.service.external.GoogleApiHelper
import flipboard.service.external.GoogleAuthCallback
import flipboard.service.external.GoogleSignInHelper
import flipboard.service.external.LoginHelper
import flipboard.service.external.SamsungSsoHelper
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.Format
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.DefaultSubscriber
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.FirstLaunchHelper
import flipboard.util.IntentLauncher
import flipboard.util.ContextUtil
import flipboard.util.UsageTracker
import rx.Observable
import rx.Subscriber

/**
 * Lets the user sign in or create an account with one of several methods:
 * 1. Google Sign-In
 * 2. Facebook
 * 3. Twitter
 * 4. Samsung SSO
 * 5. Email or username + password (with auto-complete from SmartLock)
 */
class AccountLoginActivity : FlipboardActivity(), GoogleAuthCallback, AccountHelper.ResultListener {
    override fun getScreenName(): String = "account_login"

    /**
     * Each view property is a getter, so every access runs findViewById again instead of caching
     * the view; contentLayout is the view that slides in on create and out on finish.
     */
    private val contentLayout: View
        get() = findViewById(R.id.account_login_viewflipper)
    private val viewFlipper: ViewFlipper
        get() = findViewById(R.id.account_login_viewflipper)
    private val buttonsHeaderTextView: TextView
        get() = findViewById(R.id.account_login_buttons_header)
    private val buttonsSubheaderTextView: TextView
        get() = findViewById(R.id.account_login_buttons_subheader)
    private val emailButton: IconButton
        get() = findViewById(R.id.account_login_email_button)
    private val googleSsoButton: View
        get() = findViewById(R.id.account_login_google_button)
    private val facebookSsoButton: View
        get() = findViewById(R.id.account_login_facebook_button)
    private val twitterSsoButton: View
        get() = findViewById(R.id.account_login_twitter_button)
    private val samsungSsoButton: View
        get() = findViewById(R.id.account_login_samsung_button)
    private val tosAndPrivacyTextView: TextView
        get() = findViewById(R.id.account_login_tos_and_privacy_policy)
    private val emailHeaderTextView: TextView
        get() = findViewById(R.id.account_login_email_header)
    private val emailSubheaderTextView: TextView
        get() = findViewById(R.id.account_login_email_subheader)
    private val usernameOrEmailEditText: FLEditText
        get() = findViewById(R.id.account_login_username_or_email)
    private val avatarImageView: ImageView
        get() = findViewById(R.id.account_login_avatar)
    private val fullNameEditText: FLEditText
        get() = findViewById(R.id.account_login_full_name)
    private val usernameEditText: UsernameEditText
        get() = findViewById(R.id.account_login_username)
    private val passwordEditText: FLEditText
        get() = findViewById(R.id.account_login_password)
    private val helpLinkTextView: TextView
        get() = findViewById(R.id.account_login_help_link)
    private val emailNextButton: IconButton
        get() = findViewById(R.id.account_login_email_next_button)
    private val detailsNextButton: IconButton
        get() = findViewById(R.id.account_login_details_next_button)

    /**
     * Resource-backed values are lazy because an Activity cannot read its resources while its
     * properties are initialized during construction; the first access happens in onCreate or
     * later.
     */
    private val userFullNameMaxLength by lazy {
        resources.getInteger(R.integer.user_full_name_max_length)
    }
    private val colorWhite by lazy {
        getColor(R.color.white)
    }
    private val colorWhite30 by lazy {
        getColor(R.color.white_30)
    }
    /**
     * Messages shown by the validators below; each string is read once, when its validator is
     * first built.
     */
    private val validateErrorRequired by lazy {
        getString(R.string.fl_account_reason_required)
    }
    private val validateErrorInvalidEmail by lazy {
        getString(R.string.fl_account_reason_invalid_email)
    }
    private val validateErrorPasswordLength by lazy {
        getString(R.string.password_minimum_length_info)
    }
    private val validateErrorTooLong by lazy {
        getString(R.string.fl_account_reason_too_long)
    }
    private val loadingTextSigningIn by lazy {
        getString(R.string.signing_in)
    }
    private val loadingTextCreatingAccount by lazy {
        getString(R.string.fl_account_progress_create)
    }

    // Rejects empty input.
    private val nonEmptyValidator by lazy {
        // One instance is added to the identifier, password and full name editors, so all three
        // show the same required-field message.
        object : METValidator(validateErrorRequired) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean = !isEmpty
        }
    }
    /**
     * Matches the platform email pattern; checkAccountAvailability also calls it directly to
     * choose between the email check and the username check.
     */
    private val emailValidator by lazy {
        RegexpValidator(validateErrorInvalidEmail, Patterns.EMAIL_ADDRESS.pattern())
    }
    // Accepts a valid email address or anything that is not meant to be one.
    private val emailOrUsernameValidator by lazy {
        object : METValidator(validateErrorInvalidEmail) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean =
                    !text.contains('@') || emailValidator.isValid(text, isEmpty)
        }
    }

    /**
     * Filled from the credential picked in prefillFromCredentials and passed as the id token to
     * both the sign-in and the connect request in onSubmitClicked; null when no credential was
     * used.
     */
    private var smartLockIdToken: String? = null

    // Login handler helper. Handles all the social login services.
    private lateinit var loginHelper: LoginHelper

    // True if activity was launched only for login.
    private var loginOnly = false

    // True when the email form signs in to an existing account instead of creating one.
    private var loginFlow = false

    // True if this account login was to be launched in a first launch flow.
    private var firstLaunch = false

    // True if this account login was initialized from a briefing prompt.
    private var initializedFromBriefing = false

    // Avatar chooser component.
    private lateinit var avatarChooserComponent: AvatarChooser

    // Set when user comes from Briefing prompt.
    private var briefingTopicName: String? = null
    /**
     * Set when a sign-in succeeds or when a pending details page is resumed; onDestroy logs an
     * abandoned attempt only while this is false.
     */
    private var loginCompleted = false
    /**
     * Which ViewFlipper page is shown: its index selects the child and its usageName goes into
     * usage events.
     */
    private var currentPage = BUTTONS
    /**
     * Current step of the email page; it equals initialEmailInputState until an availability check
     * moves it to one of the password states.
     */
    private var emailInputState = INPUT_EMAIL
        private set
    /**
     * Start state of the email page, chosen from loginOnly in setupEmailPage; a back press and
     * every edit of the identifier return the page to it.
     */
    private var initialEmailInputState = INPUT_EMAIL
        private set
    /**
     * Stays 'unknown' when the launch intent has no nav-from extra; passed along with usage
     * logging and sign-in calls.
     */
    private var navFrom = "unknown"
    /**
     * -1 when the intent carries no action type, which selects the default header texts in
     * setupEmailPage.
     */
    private var briefingActionType = -1

    /**
     * Reads the launch extras, builds the sign-in helpers, wires validators, watchers and click
     * handlers, then shows either the details page or the buttons page and slides the content up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.defaultBehaviorEnabled = false
        setContentView(R.layout.account_login_full_screen)
        loginOnly = intent.getBooleanExtra(EXTRA_IS_LOGIN_ONLY, false)
        // Email sign-in starts in login mode only for login-only launches; applyEmailInputState
        // later sets it from the result of the account check.
        loginFlow = loginOnly
        firstLaunch = intent.getBooleanExtra(EXTRA_IN_FIRST_LAUNCH, false)
        initializedFromBriefing = intent.getBooleanExtra(EXTRA_INITIALIZED_FROM_BRIEFING, false)
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: navFrom
        briefingActionType = intent.getIntExtra(EXTRA_BRIEFING_ACTION_TYPE, -1)
        briefingTopicName = intent.getStringExtra(EXTRA_BRIEFING_TOPIC_NAME)
        SectionCoverHelper.setTermsText(tosAndPrivacyTextView, navFrom)

        // Setup login helper for SSO flows.
        val activity = this@AccountLoginActivity
        // This reduces to initializedFromBriefing || isInBriefing. For example, a launch from
        // outside a briefing while the manager is in briefing gives true, and a launch from a
        // briefing gives true whatever the manager's state.
        val isTracking = !initializedFromBriefing && FlipboardManager.instance.isInBriefing || initializedFromBriefing
        loginHelper = LoginHelper(activity, isTracking, this@AccountLoginActivity)
        loginHelper.apply {
            // Google sign-in is wired only when the availability check passes; otherwise no helper
            // is assigned here and the Google button is hidden.
            val googleAvailable = GoogleApiHelper.isAvailable(this.activity)
            if (googleAvailable) {
                googleApiHelper = GoogleApiHelper(this.activity, GoogleApiHelper.AuthScope.SignInOnly, 131, callback)
            }
            if (!googleAvailable) {
                googleSsoButton.visibility = View.GONE
            }
        }.apply {
            facebookSignInHandler = FacebookSignInHandler(callback)
        }.apply {
            facebookSsoHelper = FacebookSsoHelper(callback)
        }.apply {
            // Samsung sign-in needs all three conditions: tracking on, the config flag on, and a
            // package with that name installed. If any one fails, the button is hidden and no
            // Samsung helper is assigned here.
            if (this.isTracking && ConfigStore.config().EnableSamsungSso
                    && AndroidUtil.isPackageInstalled(this.activity, "com.osp.app.signin")) {
                samsungSsoHelper = SamsungSsoHelper(callback)
            } else {
                samsungSsoButton.visibility = View.GONE
            }
        }

        // Disable the navigation until input is valid.
        emailNextButton.isEnabled = false

        // Need to update the email and submit button states according to input.
        usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                // Any edit of the identifier returns the page to its first step, and that step
                // empties and hides the password, so a password typed for one identifier is
                // cleared once the identifier changes.
                applyEmailInputState(initialEmailInputState)
            }
        })

        // Need to update the password and submit button states according to input.
        val validationTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val isDetailsValid = if (emailInputState == initialEmailInputState) {
                    usernameOrEmailEditText.validate()
                } else usernameOrEmailEditText.validate() && passwordEditText.validate()
                emailNextButton.isEnabled = isDetailsValid
                // A disabled Next is drawn in colorWhite30 and an enabled one in colorWhite.
                emailNextButton.setTextColor(if (isDetailsValid) colorWhite else colorWhite30)
            }
        }
        usernameOrEmailEditText.addTextChangedListener(validationTextWatcher)
        passwordEditText.addTextChangedListener(validationTextWatcher)
        // Details Next stays disabled until both the full name and the username validate.
        detailsNextButton.isEnabled = false

        // Keeps the details button in sync with the full name and username input.
        val onNameChanged = {
            detailsNextButton.isEnabled = fullNameEditText.validate() && usernameEditText.validate()
        }
        fullNameEditText.addTextChangedListener(CallbackTextWatcher(onNameChanged))
        // The username field reruns the same check through its onStateChanged callback rather than
        // through a text watcher.
        usernameEditText.onStateChanged = { onNameChanged() }

        // Setup credential editors.
        usernameOrEmailEditText.addValidator(nonEmptyValidator)
        // setupEmailPage replaces this email-only validator: it clears the identifier's validators
        // and adds the email-or-username rule.
        usernameOrEmailEditText.addValidator(emailValidator)
        passwordEditText.addValidator(nonEmptyValidator).addValidator(object : METValidator(validateErrorPasswordLength) {
            // Minimum length is 6, so 'abcde' fails and 'abcdef' passes.
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean = text.length >= 6
        })
        fullNameEditText.addValidator(nonEmptyValidator).addValidator(object : METValidator(validateErrorTooLong) {
            // Names longer than the user_full_name_max_length resource fail; the limit is read on
            // first validation.
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean = text.length <= userFullNameMaxLength
        })
        usernameEditText.allowEmptyInput = true
        usernameOrEmailEditText.floatingLabelText = null

        // Setup avatar chooser.
        avatarChooserComponent = AvatarChooser(activity, avatarImageView) { focusDetailsField() }

        // Verify whether user should be at account details page.
        val inAccountDetailsPending = !FlipboardManager.instance.user.isLoggedIn
                && FlipboardManager.instance.sharedPreferences.getBoolean(SHARED_PREF_ACCOUNT_DETAILS_PENDING, false)

        // Render the page
        if (inAccountDetailsPending) {
            // This path resumes a signed-up account that still lacks details. It marks the login
            // as done, so onDestroy logs no failure, and it turns off login mode before the
            // details page is shown.
            loginCompleted = true
            loginFlow = false
            // loginFlow was just set to false, so loginOnly becomes false too and setupEmailPage
            // picks INPUT_EMAIL as the start state.
            loginOnly = loginFlow
            setupEmailPage()
            showDetailsPage()
        } else {
            setupEmailPage()
            // Only the normal entry logs the buttons page here; the pending path logs through
            // showDetailsPage.
            UsageTracker.log(firstLaunch, currentPage.usageName, navFrom)
        }
        emailButton.setOnClickListener { onFlipboardLoginClicked() }
        googleSsoButton.setOnClickListener {
            // Each social button passes loginFlow as it is at click time, and an earlier email
            // check may have changed it through applyEmailInputState.
            loginHelper.signIn(AccountHelper.SignInMethod.google, firstLaunch, loginFlow, navFrom)
        }
        facebookSsoButton.setOnClickListener {
            loginHelper.signIn(AccountHelper.SignInMethod.facebook, firstLaunch, loginFlow, navFrom)
        }
        twitterSsoButton.setOnClickListener {
            loginHelper.signIn(AccountHelper.SignInMethod.twitter, firstLaunch, loginFlow, navFrom)
        }
        samsungSsoButton.setOnClickListener {
            loginHelper.signIn(AccountHelper.SignInMethod.samsung, firstLaunch, loginFlow, navFrom)
        }
        helpLinkTextView.setOnClickListener { onHelpClicked() }
        // One button serves both steps: in the start state it checks the identifier, and in a
        // password state it submits.
        emailNextButton.setOnClickListener {
            if (emailInputState == initialEmailInputState) {
                checkAccountAvailability()
            } else {
                onSubmitClicked()
            }
        }
        detailsNextButton.setOnClickListener { createAccountWithAvatar() }

        // Email or username input.
        usernameOrEmailEditText.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, event ->
            return@OnEditorActionListener if ((actionId == EditorInfo.IME_ACTION_NEXT
                            || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Next on the keyboard or an Enter key event runs the availability check; other
                // actions return false so default handling continues.
                checkAccountAvailability()
                true
            } else {
                false
            }
        })

        // Password input.
        passwordEditText.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, event ->
            return@OnEditorActionListener if ((actionId == EditorInfo.IME_ACTION_DONE
                            || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Done or Enter submits only when the password validates; returning false leaves
                // the key to default handling.
                if (!passwordEditText.validate()) {
                    return@OnEditorActionListener false
                }
                onSubmitClicked()
                true
            } else {
                false
            }
        })

        // Setup animation.
        contentLayout.post {
            // Posted so it runs after the first layout, when height is known: the content starts
            // one full height below its place and slides up over 300 ms.
            contentLayout.translationY = contentLayout.height.toFloat()
            contentLayout.animate().translationY(0f).setInterpolator(DecelerateInterpolator()).apply { duration = 300L }
        }
    }

    /**
     * Calls to finish only start the slide-down; the real finish runs in the listener once the
     * animation ends.
     */
    override fun finish() {
        contentLayout.animate()
                .translationY(contentLayout.height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        superFinish()
                    }
                })
    }

    /**
     * Reaches Activity.finish from the anonymous listener, where a bare super would refer to the
     * listener's own superclass.
     */
    private fun superFinish() {
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // An attempt that ends without success is logged with the page the user left from and a
        // result of 0; onSuccess logs the counterpart with 1.
        if (!loginCompleted) {
            UsageTracker.log(firstLaunch, loginFlow, currentPage.usageName, navFrom, null, false, null, 0)
        }
    }

    public override fun onBackPressed() {
        // On the email page, back works in two stages. From a password state it returns to the
        // start state and selects the identifier for editing; from the start state it slides back
        // to the buttons page. Any other page uses the default back handling.
        if (currentPage === EMAIL_INPUT) {
            if (emailInputState !== initialEmailInputState) {
                applyEmailInputState(initialEmailInputState)
                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
                return
            }
            // These are the reverse of the forward animations used in prefillFromCredentials and
            // showDetailsPage.
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_start)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_end)
            currentPage = BUTTONS
            viewFlipper.displayedChild = currentPage.index
        } else {
            super.onBackPressed()
        }
    }

    /* Callback to handle on activity result. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginHelper.apply {
            // Handlers are tried in this order and firstOrNull stops at the first one that returns
            // true, so at most one consumes a result; unassigned helpers are filtered out first.
            sequenceOf<ActivityResultHandler?>(facebookSignInHandler, googleApiHelper, facebookSsoHelper, samsungSsoHelper)
                    .filterNotNull().firstOrNull {
                        it.onActivityResult(activity, requestCode, resultCode, data)
                    }
        }
    }

    /* Callback methods for SSO signInResult. */
    public override fun onSignInSuccess(serviceId: String, token: String, emailAlias: String?, username: String?) {
        // The progress dialog opened here is closed by dismissProgressDialog, which onSuccess and
        // onError call.
        showSigningInProgress()

        // Social sign-in chooses login or connect from loginOnly, while the email path uses
        // loginFlow.
        val isLoginMode = loginOnly
        val ssoType = AccountHelper.fromServiceIdentifier(serviceId)
        if (token.isBlank()) { // An empty token cannot be used to sign in
            AccountHelper.logSignInError(this, ssoType, null, UsageEvent.EventDataType.empty_token.name, isLoginMode)
        } else {
            // Login-only launches sign in to an existing account; other launches call
            // connectWithSsoToken with the same four arguments.
            val loginCall = if (isLoginMode) {
                FlipboardManager.instance.service.client.loginWithSsoToken(serviceId, token, emailAlias, username)
            } else {
                FlipboardManager.instance.service.client.connectWithSsoToken(serviceId, token, emailAlias, username)
            }
            // Responses go to LoginResponseHandler and failures to SsoLoginErrorCallback;
            // subscribing at the end starts the request.
            ViewUtils.subscribe(AccountHelper.withLoginHandling(loginCall))
                    .doOnNext(AccountHelper.LoginResponseHandler(this, ssoType, isLoginMode))
                    .doOnError(AccountHelper.SsoLoginErrorCallback(this, ssoType, isLoginMode))
                    .subscribe(DefaultSubscriber<Any>())
        }
    }

    public override fun onSsoError(serviceId: String, errorTitle: String?, errorMessage: String?) {
        val ssoType = AccountHelper.fromServiceIdentifier(serviceId)
        // The failure is reported before the error dialog; the title is passed as the message, and
        // a null title falls back to the generic text in showLoginErrorDialog.
        AccountHelper.reportLoginFailure(errorMessage, ssoType, loginFlow)
        onError(errorTitle)
    }

    public override fun onUserCancelled(signInMethod: AccountHelper.SignInMethod) {
        // A cancel is only reported: no dialog is shown and the page stays as it was.
        AccountHelper.reportLoginFailure(UsageEvent.EventDataType.user_cancelled.name, signInMethod, loginFlow)
    }

    /**
     * Shared end point for social and email sign-in. Existing accounts finish with a result, and
     * new accounts go on to the details page.
     */
    override fun onSuccess(signInMethod: AccountHelper.SignInMethod, existingAccount: Boolean, userCredential: AccountHelper.UserCredential?) {
        loginCompleted = true
        UsageTracker.log(firstLaunch, loginFlow, currentPage.usageName, navFrom, signInMethod, existingAccount, userCredential, 1)
        FirstLaunchHelper.pendingFirstLaunch = existingAccount
        dismissProgressDialog()
        if (existingAccount) {
            finishWithLoginResult(true)
        } else {
            // A new account still needs its details filled in.
            fullNameEditText.setText(FlipboardManager.instance.user.accountByService("flipboard")?.name)
            // With this flag set, onCreate reopens straight on the details page if the screen is
            // left and launched again while the user is still not logged in.
            FlipboardManager.instance.sharedPreferences.edit().putBoolean(SHARED_PREF_ACCOUNT_DETAILS_PENDING, true).apply()
            showDetailsPage()
        }
    }

    override fun onError(message: String?) {
        dismissProgressDialog()
        // Errors from either path use the alert form with the optional help button.
        showLoginErrorDialog(true, message)
    }

    private fun showSigningInProgress() {
        newProgressDialogBuilder().setMessage(R.string.signing_in).create().show()
    }

    private fun showLoginErrorDialog(showDialog: Boolean, message: String?) {
        // A null or blank message falls back to the generic try-again text.
        val errorMessage = if (message.isNullOrBlank()) getString(R.string.please_try_again_later) else message!!

        if (!showDialog) {
            // The non-alert form is used after a failed account creation and shows the
            // create-account-failed title through ErrorDialogs.
            ErrorDialogs.show(this, getString(R.string.createaccount_failed_title), errorMessage, false)
            return
        }

        AlertDialogBuilder(this).let {
            with(it) {
                setTitle(getString(R.string.generic_login_err_title))
                // OK only dismisses; the Help button is added only when the config has an account
                // help URL.
                setPositiveButton(R.string.ok_button, null)

                // Display Help button if URL is available
                ConfigStore.config().AccountHelpURLString?.let { url ->
                    setNegativeButton(R.string.help_button) { _, _ ->
                        IntentLauncher.openWebView(this@AccountLoginActivity, null,
                                FlipboardManager.instance.makeUrl(url), navFrom)
                    }
                }
                setMessage(errorMessage)
                showDialogSafely(this)
            }
        }
    }

    /**
     * Fills the email form from a picked credential, or clears it when the credential is null. It
     * then moves to the email page and either focuses an empty identifier or checks a filled one
     * at once.
     */
    private fun prefillFromCredentials(credential: AccountHelper.UserCredential?) {
        with(credential) {
            if (this != null) {
                smartLockIdToken = credential!!.displayPassword
                usernameOrEmailEditText.setText(credential.displayUsername)
                passwordEditText.setText(credential.password)
                fullNameEditText.setText(credential.email)
            } else {
                smartLockIdToken = null
                usernameOrEmailEditText.setText(null)
                passwordEditText.setText(null)
                fullNameEditText.setText(null)
            }
        }
        // Clearing the errors after setText removes any messages left from an earlier validation.
        usernameOrEmailEditText.error = null
        passwordEditText.error = null
        fullNameEditText.error = null

        // The forward slide and the page-enter usage event happen only when arriving from another
        // page.
        if (currentPage != EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
            currentPage = EMAIL_INPUT
            viewFlipper.displayedChild = currentPage.index

            // First-launch sessions report the method as unknown.
            val method = if (firstLaunch) UsageEvent.MethodEventData.unknown else UsageTracker.methodData()
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method, method)
                    .submit()
        }

        // A prefilled identifier is checked immediately, which can move the page straight to a
        // password step.
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            usernameOrEmailEditText.requestFocus()
        } else {
            checkAccountAvailability()
        }
    }

    /**
     * Slides to the details page, logs its entry and focuses the field to fill first.
     */
    private fun showDetailsPage() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
        currentPage = DETAILS_INPUT
        viewFlipper.displayedChild = currentPage.index

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, DETAILS_INPUT.usageName)
                .submit()

        focusDetailsField()
    }

    /**
     * Called when the details page opens and from the avatar chooser's callback after an avatar is
     * picked.
     */
    private fun focusDetailsField() {
        // Focus the full name field while it is empty, otherwise the username field.
        val firstInvalidField: FLEditText
        firstInvalidField = if (fullNameEditText.text.isNullOrBlank()) {
            fullNameEditText
        } else {
            usernameEditText
        }

        firstInvalidField.clearFocus()
        firstInvalidField.requestFocus()
    }

    /**
     * Sets the buttons-page header and subheader from the briefing action type and topic, then
     * configures the identifier field and applies the start state.
     */
    private fun setupEmailPage() {
        val buttonsHeaderTextView = findViewById<TextView>(R.id.account_login_buttons_header)
        // Header by action type: 0 more topics, 1 read more from the topic, 2 collect and share, 3
        // show less of the topic's domain. Types 1 and 3 fall back to generic text when
        // briefingTopicName is null, and -1 or any other value uses the app title.
        buttonsHeaderTextView.text = when (briefingActionType) {
            0 -> getString(R.string.get_more_topics)
            1 -> {
                if (briefingTopicName != null) {
                    Format.format(getString(R.string.read_more_from), briefingTopicName)
                } else {
                    getString(R.string.get_more_topics)
                }
            }
            2 -> {
                getString(R.string.collect_and_share_stories)
            }
            3 -> {
                if (briefingTopicName != null) {
                    Format.format(getString(R.string.less_like_this_mute_domain), briefingTopicName)
                } else {
                    getString(R.string.show_less_mute_domain)
                }
            }
            else -> {
                getString(R.string.flipboard_app_title)
            }
        }
        val buttonsSubheaderTextView = findViewById<TextView>(R.id.account_login_buttons_subheader)
        // Subheader: 1 and 2 share the topic explanation with the same null fallback, 3 uses the
        // create-account prompt, and any other value uses the tagline.
        buttonsSubheaderTextView.text = when (briefingActionType) {
            0 -> getString(R.string.get_more_topics_explanation)
            1, 2 -> {
                if (briefingTopicName != null) {
                    Format.format(getString(R.string.read_more_from_explanation), briefingTopicName)
                } else {
                    getString(R.string.get_more_topics_explanation)
                }
            }
            3 -> {
                getString(R.string.create_account_prompt_title)
            }
            else -> {
                getString(R.string.flipboard_tagline)
            }
        }

        with(usernameOrEmailEditText) {
            setHint(R.string.fl_account_email_label)
            // Clearing first drops the email-only validator added in onCreate, so the field
            // accepts either an email or a username.
            clearValidators()
            addValidator(nonEmptyValidator)
            addValidator(emailOrUsernameValidator)
        }
        // Login-only launches get their own start state; applying a start state sets the texts and
        // hides the password but leaves loginFlow unchanged.
        initialEmailInputState = if (loginOnly) INPUT_EMAIL_LOGIN_ONLY else INPUT_EMAIL
        applyEmailInputState(initialEmailInputState)
        usernameOrEmailEditText.floatingLabelText = null
    }

    /**
     * Each switch rewrites the header, subheader and button text from the enum and always empties
     * the password.
     */
    private fun applyEmailInputState(state: EmailInputPageState) {
        emailInputState = state
        emailHeaderTextView.setText(state.headerTextResId)
        emailSubheaderTextView.setText(state.subheaderTextResId)
        emailNextButton.setText(state.buttonTextResId)

        // The password field is only shown once the account has been checked.
        passwordEditText.setText(null)
        passwordEditText.error = null
        // The start state hides the password. Any other state shows it, focuses it and sets
        // loginFlow: true for INPUT_PASSWORD_LOGIN and false for INPUT_PASSWORD_SIGNUP.
        if (state == initialEmailInputState) {
            passwordEditText.visibility = View.GONE
        } else {
            passwordEditText.visibility = View.VISIBLE
            passwordEditText.requestFocus()
            loginFlow = state == INPUT_PASSWORD_LOGIN
        }
        // The help link appears only on the password-login step.
        helpLinkTextView.visibility = if (state === INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
    }

    /**
     * Opens the email page, prefilled from a saved credential when one can be requested.
     */
    private fun onFlipboardLoginClicked() {
        UsageTracker.log(firstLaunch, navFrom, AccountHelper.SignInMethod.flipboard)
        val credentialResultListener = object : GoogleSignInHelper.CredentialResultListener {
            override fun onCredentialRetrieved(credential: AccountHelper.UserCredential?) {
                prefillFromCredentials(credential)
            }
        }
        // With smart lock enabled and a Google helper present, the page opens later through the
        // credential listener; offline, only a no-network failure is reported and the page does
        // not open. Otherwise it opens empty at once.
        if (!FlipboardManager.skipSmartLock) {
            val helper = loginHelper
            val isLoginFlow = loginFlow
            val hasGoogleApi = helper.googleApiHelper != null
            if (hasGoogleApi) {
                if (UsageTracker.isOffline(helper.activity)) {
                    AccountHelper.reportLoginFailure(UsageEvent.EventDataType.no_network.name,
                            AccountHelper.SignInMethod.flipboard, isLoginFlow)
                } else {
                    helper.googleApiHelper?.let { googleHelper ->
                        // Ask SmartLock for saved credentials.
                        val request = CredentialRequest.Builder().setPasswordLoginSupported(true).build()
                        // Requests saved password credentials; CredentialRequestListener hands the
                        // result, which may be null, to credentialResultListener.
                        googleHelper.credentialsClient.request(request)
                                .addOnCompleteListener(GoogleSignInHelper.CredentialRequestListener(googleHelper, credentialResultListener, helper.activity))
                    }
                }
                return /* Async flipboard login in progress. */
            }
        }
        prefillFromCredentials(null)
    }

    private fun onHelpClicked() {
        ConfigStore.config().AccountHelpURLString?.let { url ->
            IntentLauncher.openWebView(this, null, FlipboardManager.instance.makeUrl(url), navFrom)
        }
    }

    /**
     * Submits the identifier and password, signing in when loginFlow is true and creating an
     * account otherwise.
     */
    private fun onSubmitClicked() {
        // An offline submit is reported and dropped before the button shows loading.
        if (UsageTracker.isOffline(this)) {
            AccountHelper.reportLoginFailure(UsageEvent.EventDataType.no_network.name, AccountHelper.SignInMethod.flipboard, loginFlow)
            return
        }
        // Nothing happens while the button is not clickable.
        if (emailNextButton.isClickable) {
            val loadingText = if (loginFlow) loadingTextSigningIn else loadingTextCreatingAccount
            emailNextButton.showLoading(loadingText)

            // The identifier is trimmed, but the password is sent exactly as typed.
            val email = usernameOrEmailEditText.text.toString().trim()
            val password = passwordEditText.text.toString()
            // Wraps this activity so that an error also clears the button's loading state before
            // the shared onError runs.
            val resultListener = object : AccountHelper.ResultListener {
                override fun onSuccess(signInMethod: AccountHelper.SignInMethod, existingAccount: Boolean,
                                       userCredential: AccountHelper.UserCredential?) {
                    this@AccountLoginActivity.onSuccess(signInMethod, existingAccount, userCredential)
                }

                override fun onError(message: String?) {
                    emailNextButton.hideLoading()
                    this@AccountLoginActivity.onError(message)
                }
            }
            if (loginFlow) {
                // login {email, password}
                val idToken = smartLockIdToken
                AccountHelper.signIn(AccountHelper.UserCredential(email, null, password, idToken, idToken != null, false),
                        resultListener)
            } else {
                // connect {username, password}
                val idToken = smartLockIdToken
                // The connect request names its source as 'briefing_plus' while the manager is in
                // briefing, and as the default source otherwise.
                val from = if (FlipboardManager.instance.isInBriefing) "briefing_plus" else "flipboard"
                val connectFlow: Observable<UserInfo> =
                        FlipboardManager.instance.service.client.connect(email, null, password, null, from, idToken)
                // PasswordLoginCallback gets the success with the credentials and
                // LoginErrorCallback gets the failure; both are given resultListener.
                AccountHelper.withLoginHandling(ViewUtils.subscribe(connectFlow)
                        .doOnNext(AccountHelper.PasswordLoginCallback(resultListener, email, password, idToken))
                        .doOnError(AccountHelper.LoginErrorCallback(resultListener)))
                        .subscribe(ErrorSubscriber())
            }
        }
    }

    /**
     * Asks the server whether the identifier belongs to an account and moves the email page to the
     * matching password step.
     */
    private fun checkAccountAvailability() {
        // Loading shows with empty text, and doOnTerminate hides it on both branches.
        emailNextButton.showLoading("")

        val fieldText = usernameOrEmailEditText.text.toString()
        // A full email address uses the email check; anything else is treated as a username.
        if (emailValidator.isValid(fieldText, false)) {
            // The filter drops a reply if the field has changed since the request, so a slow reply
            // cannot change the state for a newer identifier.
            ViewUtils.onMain(ViewUtils.subscribe(FlipboardManager.instance.service.client.checkEmail(fieldText))
                    .filter { usernameOrEmailEditText.text.toString() == fieldText })
                    .doOnNext { response: CheckEmailResponse ->
                        if (!loginOnly && response.valid) {
                            // Signup follows when account creation is allowed and the server calls
                            // the email valid. Error code 3109 leads to password login, and
                            // anything else marks the field invalid. In login-only mode a valid
                            // reply goes straight to the 3109 test.
                            applyEmailInputState(INPUT_PASSWORD_SIGNUP)
                        } else if (response.errorcode == 3109) {
                            applyEmailInputState(INPUT_PASSWORD_LOGIN)
                        } else {
                            usernameOrEmailEditText.error = validateErrorInvalidEmail
                        }
                    }
                    .doOnTerminate { emailNextButton.hideLoading() }
                    .subscribe(DefaultSubscriber<Any>())
        } else {
            ViewUtils.onMain(ViewUtils.subscribe(FlipboardManager.instance.service.client.checkUsernameAvailability(fieldText))
                    .filter { usernameOrEmailEditText.text.toString() == fieldText })
                    .doOnNext { response: CheckUsernameResponse ->
                        if (response.available) {
                            // An available username has no account to sign in to, so it is marked
                            // as invalid input.
                            usernameOrEmailEditText.error = validateErrorInvalidEmail
                        } else {
                            // Assume the username exists and proceed to login
                            applyEmailInputState(INPUT_PASSWORD_LOGIN)
                        }
                    }
                    .doOnTerminate { emailNextButton.hideLoading() }
                    .subscribe(DefaultSubscriber<Any>())
        }
    }

    /**
     * Creates the account from the details page and finishes with a new-account result, or shows
     * the failure dialog.
     */
    private fun createAccountWithAvatar() {
        // The display name is trimmed, but the username is sent untrimmed; the avatar URL is
        // whatever the chooser currently holds.
        val displayName = fullNameEditText.text.toString().trim()
        val avatarUrl = avatarChooserComponent.avatarUrl
        val username = usernameEditText.text.toString()
        val signUp = FlipboardManager.instance.signUp(displayName, avatarUrl, null, username)
        // Results are observed on the main thread, and the subscription is bound to this activity
        // through ContextUtil.
        ContextUtil.bindTo(ViewUtils.onMain(signUp), this).subscribe(object : Subscriber<Any>() {
            override fun onCompleted() {
            }

            override fun onNext(result: Any) {
                finishWithLoginResult(false)
            }

            override fun onError(e: Throwable) {
                showLoginErrorDialog(false, null)
            }
        })
    }

    private fun finishWithLoginResult(loggedIntoExistingAccount: Boolean) {
        // The result is set before finish, because finish only starts the slide-out and the
        // activity ends when the animation completes.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_LOGGED_INTO_EXISTING_ACCOUNT, loggedIntoExistingAccount))
        finish()
        if (intent.getBooleanExtra(EXTRA_SETUP_ACCOUNT_AFTER_LOGIN, false)) {
            AccountHelper.setupAccount(loggedIntoExistingAccount, navFrom)
        }
        // The home intent clears the current task and starts in a new one.
        if (intent.getBooleanExtra(EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN, false)) {
            val intent = LaunchActivity.createHomeIntent(this, "firstlaunch")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    /**
     * Builds launch intents and starts the screen; the extra keys are private, so other classes
     * set them only through these functions.
     */
    companion object LoginLauncher {

        private const val EXTRA_IS_LOGIN_ONLY = "extra_is_login_only"
        private const val EXTRA_IN_FIRST_LAUNCH = "in_first_launch"
        private const val EXTRA_INITIALIZED_FROM_BRIEFING = "extra_initialized_from_briefing"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_BRIEFING_ACTION_TYPE = "briefing_action_type"
        private const val EXTRA_BRIEFING_TOPIC_NAME = "briefing_topic_name"
        private const val EXTRA_SETUP_ACCOUNT_AFTER_LOGIN = "extra_setup_account_after_login"
        private const val EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN = "extra_launch_main_activity_after_login"
        private const val EXTRA_LOGGED_INTO_EXISTING_ACCOUNT = "logged_into_existing_account"
        /**
         * Preference key marking that a new account still has a details page due; onSuccess sets
         * it and onCreate reads it.
         */
        private const val SHARED_PREF_ACCOUNT_DETAILS_PENDING = "pref_pending_account_details"

        /**
         * A plain launch: not login-only, not first launch and not from a briefing.
         */
        private fun createLaunchIntent(context: Context, navFrom: String) = createIntentWithFlags(context, false, false, navFrom, false)

        private fun createIntentWithFlags(context: Context,
                                          loginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String, initializedFromBriefing: Boolean): Intent {
            val intent = Intent(context, AccountLoginActivity::class.java)
            intent.putExtra(EXTRA_IS_LOGIN_ONLY, loginOnly)
            intent.putExtra(EXTRA_IN_FIRST_LAUNCH, inFirstLaunch)
            intent.putExtra(EXTRA_INITIALIZED_FROM_BRIEFING, initializedFromBriefing)
            intent.putExtra(EXTRA_NAV_FROM, navFrom)
            return intent
        }

        @JvmStatic
        fun launchFromBriefing(context: Context, navFrom: String, action: BriefingAction) {
            // This launch asks for account setup and the home screen after a successful login, and
            // returns no result to the caller.
            val intent = createLaunchIntent(context, navFrom)
            intent.putExtra(EXTRA_SETUP_ACCOUNT_AFTER_LOGIN, true)
            intent.putExtra(EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN, true)
            intent.putExtra(EXTRA_BRIEFING_ACTION_TYPE, action.actionType)
            intent.putExtra(EXTRA_BRIEFING_TOPIC_NAME, action.topicName)
            // Zero transitions leave the content slide in onCreate as the only entry motion; a
            // non-Activity context skips this step.
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }

        /**
         * Starts for a result and forwards the result code and data unchanged to
         * handleLoginResult.
         */
        @JvmStatic
        fun launchForResult(activity: FlipboardActivity,
                            loginOnly: Boolean, firstLaunch: Boolean, navFrom: String,
                            requestCode: Int, initializedFromBriefing: Boolean,
                            handleLoginResult: (Int, Intent?) -> Unit) {
            activity.startActivityWithCallback(createIntentWithFlags(activity, loginOnly, firstLaunch, navFrom, initializedFromBriefing), requestCode) { i, intent ->
                handleLoginResult.invoke(i, intent)
            }
            activity.overridePendingTransition(0, 0)
        }

        @JvmStatic
        fun launchForBriefingResult(activity: FlipboardActivity, navFrom: String, action: BriefingAction, onResult: (Boolean) -> Unit) {
            val intent = createLaunchIntent(activity, navFrom)
            intent.putExtra(EXTRA_BRIEFING_ACTION_TYPE, action.actionType)
            intent.putExtra(EXTRA_BRIEFING_TOPIC_NAME, action.topicName)
            // onResult gets true only when RESULT_OK came back and the user is not logged in at
            // that point, and setupAccount runs first; it gets false otherwise, including when the
            // screen was cancelled.
            activity.startActivityWithCallback(intent, 2421) { i, data ->
                if (i == Activity.RESULT_OK && !FlipboardManager.instance.user.isLoggedIn) {
                    // A missing intent or missing extra counts as a new account.
                    val loggedIntoExisting = data?.getBooleanExtra(EXTRA_LOGGED_INTO_EXISTING_ACCOUNT, false) == true
                    AccountHelper.setupAccount(loggedIntoExisting, navFrom)
                    onResult(true)
                } else {
                    onResult(false)
                }

            }
            activity.overridePendingTransition(0, 0)
        }

        // Other names callers use for the launches above.

        @JvmStatic
        fun start(context: Context, navFrom: String, action: BriefingAction) = launchFromBriefing(context, navFrom, action)

        @JvmStatic
        fun startLogin(context: Context, navFrom: String, action: BriefingAction) = launchFromBriefing(context, navFrom, action)

        @JvmStatic
        fun launch(activity: FlipboardActivity, navFrom: String, action: BriefingAction, onResult: (Boolean) -> Unit) =
                launchForBriefingResult(activity, navFrom, action, onResult)

        /**
         * These overloads take the for-result parameters and forward them unchanged to
         * launchForResult.
         */
        @JvmStatic
        fun start(activity: FlipboardActivity, loginOnly: Boolean, firstLaunch: Boolean, navFrom: String,
                  requestCode: Int, initializedFromBriefing: Boolean, handleLoginResult: (Int, Intent?) -> Unit) =
                launchForResult(activity, loginOnly, firstLaunch, navFrom, requestCode, initializedFromBriefing, handleLoginResult)

        @JvmStatic
        fun startLogin(activity: FlipboardActivity, loginOnly: Boolean, firstLaunch: Boolean, navFrom: String,
                       requestCode: Int, initializedFromBriefing: Boolean, handleLoginResult: (Int, Intent?) -> Unit) =
                launchForResult(activity, loginOnly, firstLaunch, navFrom, requestCode, initializedFromBriefing, handleLoginResult)

        @JvmStatic
        fun launch(activity: FlipboardActivity, loginOnly: Boolean, firstLaunch: Boolean, navFrom: String,
                   requestCode: Int, initializedFromBriefing: Boolean, handleLoginResult: (Int, Intent?) -> Unit) =
                launchForResult(activity, loginOnly, firstLaunch, navFrom, requestCode, initializedFromBriefing, handleLoginResult)
    }
}
