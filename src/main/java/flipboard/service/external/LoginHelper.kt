package flipboard.service.external

import android.app.Activity
import flipboard.util.AccountHelper

/**
 * Holds the sign-in helpers of the login screen and starts the one for a chosen method.
 * isTracking marks a login that came from the briefing app.
 */
class LoginHelper(val activity: Activity, val isTracking: Boolean, val callback: GoogleAuthCallback) {
    var googleApiHelper: GoogleApiHelper? = null
    var facebookSignInHandler: FacebookSignInHandler? = null
    var facebookSsoHelper: FacebookSsoHelper? = null
    var samsungSsoHelper: SamsungSsoHelper? = null

    fun signIn(method: AccountHelper.SignInMethod, firstLaunch: Boolean, loginFlow: Boolean, navFrom: String?) {
        val step: ExternalLoginStep? = when (method) {
            AccountHelper.SignInMethod.google -> googleApiHelper
            AccountHelper.SignInMethod.facebook -> facebookSignInHandler
            AccountHelper.SignInMethod.samsung -> samsungSsoHelper
            else -> null
        }
        if (step != null) {
            step.signIn(activity)
        } else {
            callback.onSsoError(method.name, null, null)
        }
    }
}
