/*
 * Runs Facebook login as an external sign-in step and reports the outcome to a GoogleAuthCallback
 * listener. signIn registers a result handler with the shared LoginManager through this object's
 * CallbackManager. It then starts login with the read permissions named in the config setting. The
 * hosting activity must forward its onActivityResult calls here, or the CallbackManager never
 * passes the login result to the handler. Outcomes map to success with a token, cancellation, or
 * an error with a reason string.
 */
package flipboard.service.external

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import flipboard.service.ServiceConfig
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper

class FacebookSignInHandler(private val resultListener: GoogleAuthCallback) : ExternalLoginStep {
    private val callbackManager: CallbackManager

    init {
        // One CallbackManager per handler instance, tying signIn to later onActivityResult calls.
        callbackManager = CallbackManager.Factory.create()
    }

    override fun signIn(activity: Activity) {

        val facebookResultHandler = object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {
                // The safe-call chain sends a missing result or a missing access token to the
                // error branch. No secret or user id is passed on success.
                val token = loginResult?.accessToken?.token
                if (token != null) {
                    resultListener.onLoginSuccess("facebook", token, null, null)
                } else {
                    // result was successful, but we got no token
                    resultListener.onLoginError("facebook", null, UsageEvent.EventDataType.empty_token.name)
                }

            }

            override fun onCancel() {
                resultListener.onLoginCancelled(AccountHelper.SignInMethod.facebook)
            }

            override fun onError(error: FacebookException) {
                resultListener.onLoginError("facebook", null, error.message)
            }
        }
        LoginManager.getInstance().registerCallback(callbackManager, facebookResultHandler)
        var fbReadPermissions = ServiceConfig.getConfigSetting().FacebookSingleSignOnReadPermissions
        // The setting is comma-separated, e.g. "public_profile,email" becomes the two permissions
        // "public_profile" and "email". Whitespace is not trimmed.
        val loginButton = fbReadPermissions.split(',')
        LoginManager.getInstance().logInWithReadPermissions(activity, loginButton)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns true only when the CallbackManager recognised and consumed this request code.
        return callbackManager.onActivityResult(requestCode, resultCode, data)
    }

}
