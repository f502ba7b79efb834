/*
 * Drives sign-in and sign-up and the onboarding steps that come after them. signIn logs in with
 * email and password through flap, while LoginResponseHandler and the callback classes handle
 * replies from other login requests. A successful reply installs a new User and syncs it before
 * onLoginSuccess logs a Firebase event and calls the listener; any failure goes through
 * onLoginFailure, which submits a display_error usage event and then calls the listener's onError.
 * Both of these call the listener on the main thread. syncThen pushes pending user state to the
 * server before a login request runs in Briefing, and the onboarding methods record onboarding
 * states 1, 2 and 3 and submit usage events.
 */
package flipboard.util

import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.abtest.ExperimentManager
import flipboard.core.R
import flipboard.io.FavoriteSections
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.Observer
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.usage.UsageEvent
import rx.Observable
import rx.functions.Action1

object AccountHelper {

    /**
     * The constant names are reported as text: onLoginSuccess sends method.name to Firebase, and
     * logSignInError uses the value as the event's target_id.
     */
    enum class SignInMethod {
        flipboard, facebook, google, samsung, twitter
    }

    /**
     * PasswordLoginCallback passes the idToken as displayPassword, and onLoginSuccess reads
     * smartLockUsed and savedCredential to choose the smart_lock_usage_type it reports.
     */
    class UserCredential(val email: String,
                         val displayUsername: String?,
                         val password: String,
                         val displayPassword: String?,
                         internal val smartLockUsed: Boolean,
                         internal val savedCredential: Boolean)

    /**
     * In the shown paths both methods run on the main thread through runOnMain. signIn passes
     * loggedIn true, and LoginResponseHandler passes the reply's hasToc.
     */
    interface ResultListener {
        fun onSuccess(method: SignInMethod, loggedIn: Boolean, credential: UserCredential?)

        fun onError(message: String?)
    }

    /**
     * "googleplus" maps to google; flipboard has no identifier here, and any unknown identifier
     * throws IllegalArgumentException.
     */
    fun fromServiceIdentifier(serviceIdentifier: String): SignInMethod {
        return when (serviceIdentifier) {
            "googleplus" -> SignInMethod.google
            "twitter" -> SignInMethod.twitter
            "facebook" -> SignInMethod.facebook
            "samsung" -> SignInMethod.samsung
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    fun hasPendingAccountDetails(): Boolean {
        // True either while there is no Flipboard account or while the preference flag is set;
        // setupAccount removes that flag.
        return FlipboardManager.instance.user.hasNoFlipboardAccount() || FlipboardManager.instance.defaultPreferences.getBoolean("pref_pending_account_details", false)
    }

    // In Briefing, the pending user state is sent to the server before the given observable runs.
    fun syncThen(createObservable: Observable<UserInfo>): Observable<UserInfo> {
        // Outside Briefing the observable is returned as it is and nothing is synced.
        if (!FlipboardManager.instance.isInBriefing) {
            return createObservable
        }

        val user = FlipboardManager.instance.user
        // The condition callback sets suppressSync to true and returns true.
        user.syncStateWithCallback(User.SyncCondition {
            user.suppressSync = true
            true
        })
        val pendingState = user.pendingState
        // Taken out of the user and cleared, so this pending state goes only to the server sync
        // below.
        user.pendingState = null

        // suppressSync goes back to false when the server sync emits, and only then does flatMap
        // subscribe to the given observable.
        return user.syncToServerEvents(pendingState).doOnNext {
            FlipboardManager.instance.user.suppressSync = false
        }.flatMap { createObservable }
    }

    fun signIn(userCredential: UserCredential, resultListener: ResultListener) {
        val manager = FlipboardManager.instance
        // SUCCEEDED ends the first launch and reports success with loggedIn true; every other
        // message becomes an error text chosen by its type.
        val loginObserver = Observer<FlipboardManager, FlipboardManager.LoginMessage, Any> { _, message, extra ->
            if (FlipboardManager.LoginMessage.SUCCEEDED === message) {
                FlipboardManager.instance.clearFirstLaunch()
                onLoginSuccess(resultListener, SignInMethod.flipboard, true, userCredential)
                return@Observer
            }

            val errorMessage: String?
            when (message) {
                FlipboardManager.LoginMessage.MAINTENANCE -> errorMessage = FlipboardManager.instance.appContext.getString(R.string.under_construction_msg)
                // The server's text comes through extra and may be null; an extra that is not a
                // String throws ClassCastException here.
                FlipboardManager.LoginMessage.ACCOUNT_DISABLED -> errorMessage = extra as String?
                FlipboardManager.LoginMessage.OFFLINE -> errorMessage = FlipboardManager.instance.appContext.getString(R.string.fl_account_login_failed_offline_message)
                FlipboardManager.LoginMessage.WRONG_CREDENTIALS -> errorMessage = FlipboardManager.instance.appContext.getString(R.string.generic_unauthorized_err_msg)
                else -> errorMessage = FlipboardManager.instance.appContext.getString(R.string.please_try_again_later)
            }

            // No error type is known here, so the display_error event's type is null.
            onLoginFailure(resultListener, SignInMethod.flipboard, errorMessage, null, true)
        }

        manager.flap.login(manager.user, userCredential.email, userCredential.password, FlipboardManager.LoginCallback(manager, loginObserver))
    }

    // Handles the user info returned by a sign-in request.
    class LoginResponseHandler(private val listener: ResultListener, private val method: SignInMethod, private val isSignIn: Boolean,
                                  private val credential: UserCredential? = null) : Action1<UserInfo> {

        /**
         * A null reply reports type "empty_flap_response", a failed reply reports the server's
         * message and its code as text, and only a successful reply goes on to install the user.
         */
        override fun call(info: UserInfo?) {
            if (info == null) {
                onLoginFailure(listener, method, "Unexpected null response from flap", "empty_flap_response", isSignIn)
                return
            }

            if (!info.success) {
                onLoginFailure(listener, method, info.errormessage, info.errorcode.toString(), isSignIn)
                return
            }

            ExperimentManager.saveServerExperiments(info.experiments)

            val manager = FlipboardManager.instance
            val syncObserver = Observer<Any, Any, Any> { _, _, _ ->
                if (isSignIn) {
                    FlipboardManager.instance.clearFirstLaunch()
                }
                // Reports success only once the new user's sync calls this observer, not when the
                // reply arrives.
                onLoginSuccess(listener, method, info.hasToc, credential)
            }

            // Replaces the current user with one built from the reply's user id and services
            // before magazines and favorites are fetched for it.
            val user = User(info.userid)
            user.updateAccounts(info.myServices, info.myReadLaterServices)
            manager.user = user
            manager.user.fetchMagazines()
            FavoriteSections.fetchFavorites().subscribe(ErrorSubscriber<Any>())
            // Registered before sync() starts so the sync callback can reach syncObserver.
            manager.user.addObserver(FlipboardManager.SyncCallback(manager, syncObserver))
            manager.user.sync()
        }
    }

    /** Sends the pending user state first when in Briefing, see [syncThen]. */
    fun withLoginHandling(login: Observable<UserInfo>): Observable<UserInfo> = syncThen(login)

    /** Handles the answer to signing up with a password; the credential goes to the listener. */
    class PasswordLoginCallback(listener: ResultListener, email: String, password: String, idToken: String?) : Action1<UserInfo> {
        // isSignIn is false, so the first launch is not cleared here and errors are logged with
        // nav_from "signup". smartLockUsed is true whenever an idToken is given, and
        // savedCredential is false, so Firebase then reports "sign_in_hint".
        private val handler = LoginResponseHandler(listener, SignInMethod.flipboard, false,
                UserCredential(email, null, password, idToken, idToken != null, false))

        override fun call(info: UserInfo?) = handler.call(info)
    }

    /** A failed request to sign up with a password. */
    class LoginErrorCallback(private val listener: ResultListener) : Action1<Throwable> {
        override fun call(error: Throwable) {
            // The Throwable is ignored: the listener gets the generic retry message and the error
            // type is null.
            onLoginFailure(listener, SignInMethod.flipboard, FlipboardManager.instance.appContext.getString(R.string.please_try_again_later), null, false)
        }
    }

    /** A failed request to sign in or up with another service's token. */
    class SsoLoginErrorCallback(private val listener: ResultListener, private val method: SignInMethod, private val isSignIn: Boolean) : Action1<Throwable> {
        override fun call(error: Throwable) {
            onLoginFailure(listener, method, FlipboardManager.instance.appContext.getString(R.string.please_try_again_later), null, isSignIn)
        }
    }

    /** True while the user has no Flipboard account, so the app's anonymous account is used. */
    fun isAnonymous(): Boolean = FlipboardManager.instance.user.hasNoFlipboardAccount()

    /** True when an action needs the user to sign in or sign up first. */
    fun needsAccount(): Boolean = isAnonymous()

    /** True when signing in or up makes sense: the user has no Flipboard account yet. */
    @JvmStatic
    fun canUseAccountLogin(): Boolean = isAnonymous()

    /**
     * Ends the first launch of a user who did not sign up: the app goes on with the anonymous
     * account; signing up later starts from email and password.
     */
    fun createAnonymousAccount(navFrom: String) {
        // With loggedIn false the onboarding state or activation is recorded and first-launch
        // completion is tracked.
        finishOnboarding(false, navFrom)
    }

    /** After signing in or up: the account's details are complete and onboarding ends. */
    fun setupAccount(existingAccount: Boolean, navFrom: String) {
        // After removal, hasPendingAccountDetails depends only on whether a Flipboard account
        // exists.
        FlipboardManager.instance.defaultPreferences.edit().remove("pref_pending_account_details").apply()
        if (!existingAccount) {
            onAccountCreated(navFrom)
        }
        finishOnboarding(true, navFrom)
    }

    fun onAccountCreated(navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.create_account)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    /**
     * The first board of an onboarding user was made: onboarding moves to state 1, which ends once
     * the first page is reached.
     */
    fun recordBoardCreated(navFrom: String) {
        OnboardingPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
        UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, "board")
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    /**
     * Only submits the usage event; no listener is called.
     */
    fun reportLoginFailure(errorType: String?, signInMethod: SignInMethod, isSignIn: Boolean) = logSignInError(errorType, signInMethod, isSignIn)

    /** Logs the error and tells the listener, with the message to show (which may be null). */
    fun logSignInError(listener: ResultListener, signInMethod: SignInMethod, message: String?, errorType: String?, isSignIn: Boolean) {
        // Does the same as the private onLoginFailure: logs the error and then calls onError on
        // the main thread.
        onLoginFailure(listener, signInMethod, message, errorType, isSignIn)
    }

    fun finishOnboarding(loggedIn: Boolean, navFrom: String) {
        // A user who did not log in gets activation logged in Briefing, which sets state 3, or
        // state 2 elsewhere; the first-launch flag, hasUpdate and the redirect preference are
        // reset in both cases.
        if (!loggedIn) {
            if (FlipboardManager.instance.isInBriefing) {
                AccountHelper.logActivation(navFrom)
            } else {
                OnboardingPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 2)
            }
            UsageTracker.trackFirstLaunchComplete()
        }

        val manager = FlipboardManager.instance
        manager.clearFirstLaunch()
        manager.hasUpdate = false
        manager.defaultPreferences.edit().remove("key_playstore_flipit_redirect").apply()
    }

    @JvmStatic
    fun logActivation(navFrom: String) {
        // Records activation in three places: a usage event, a Firebase "activated" event whose
        // source is navFrom, and an Adjust event.
        UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        OnboardingPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3)
        val analytics = FlipboardManager.instance.firebaseAnalytics
        val activationData = Bundle().apply { putString("source", navFrom) }
        analytics.logEvent("activated", activationData)
        Adjust.trackEvent(AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"))
    }

    private fun onLoginFailure(resultListener: ResultListener, method: SignInMethod, message: String?, errorType: String?, isSignIn: Boolean) {
        // Logs first and only then calls the listener, on the main thread.
        logSignInError(errorType, method, isSignIn)
        FlipboardManager.instance.runOnMain { resultListener.onError(message) }
    }

    fun logSignInError(errorType: String?, signInMethod: SignInMethod, isSignIn: Boolean) {
        val event = UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, errorType)
        event.set(UsageEvent.CommonEventData.target_id, signInMethod)
        event.set(UsageEvent.CommonEventData.nav_from, if (isSignIn) "signin" else "signup")
        event.submit()
    }

    private fun onLoginSuccess(resultListener: ResultListener, method: SignInMethod, loggedIn: Boolean, credential: UserCredential?) {
        // loggedIn true gives "logged_in" and false gives "created_account".
        val eventName = if (loggedIn) "logged_in" else "created_account"
        val analytics = FlipboardManager.instance.firebaseAnalytics
        val loginData = Bundle().apply {
            putString("method", method.name)
            // A null credential counts as no smart lock use, so the smart_lock_usage_type key is
            // then left out.
            if (credential?.smartLockUsed ?: false) {
                putString("smart_lock_usage_type", if (credential?.savedCredential ?: false) "saved_credential" else "sign_in_hint")
            }
        }
        analytics.logEvent(eventName, loginData)
        FlipboardManager.instance.runOnMain { resultListener.onSuccess(method, loggedIn, credential) }
    }
}
