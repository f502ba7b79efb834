/*
 * Runs Google sign-in for one AuthScope: signIn, or start, launches the sign-in intent under
 * requestCode, and onActivityResult turns the returned intent into onCanceled, onSuccess or
 * onFailure on the callback. The sign-in client is built lazily on first use, and its scopes come
 * from the scope given at construction.
 */
package flipboard.service.external

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import flipboard.util.AccountHelper

/**
 * Google sign-in with the scopes one use needs, reported to a [GoogleAuthCallback]. It also gives
 * access to the saved credentials (SmartLock).
 */
class GoogleApiHelper(private val activity: Activity, private val scope: AuthScope, private val requestCode: Int,
                      private val callback: GoogleAuthCallback) : ExternalLoginStep {

    enum class AuthScope(val scopes: List<String>) {
        SignInOnly(emptyList()),
        GooglePlus(listOf("https://www.googleapis.com/auth/plus.login")),
        YouTube(listOf("https://www.googleapis.com/auth/youtube"))
    }

    val credentialsClient: CredentialsClient by lazy { Credentials.getClient(activity) }

    private val signInClient by lazy {
        // Email is always requested; each URL of the scope is added on top, and SignInOnly adds
        // none.
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
        for (name in scope.scopes) {
            builder.requestScopes(Scope(name))
        }
        GoogleSignIn.getClient(activity, builder.build())
    }

    fun start(activity: Activity) {
        signIn(activity)
    }

    override fun signIn(activity: Activity) {
        activity.startActivityForResult(signInClient.signInIntent, requestCode)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Other request codes give false so that other handlers can take the result.
        if (requestCode != this.requestCode) {
            return false
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCanceled(AccountHelper.SignInMethod.google)
            return true
        }
        try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            // The id token is passed both as the auth token and as the id token, with no HTTP
            // token.
            callback.onSuccess(account?.email, account?.idToken, null, account?.idToken)
        } catch (e: ApiException) {
            // The status code travels as text in the code slot, with signIn as the stage.
            callback.onFailure(e.statusCode.toString(), e.message, "signIn")
        }
        return true
    }

    companion object {
        /**
         * True only when Play services report SUCCESS; any other result, such as an update being
         * needed, gives false.
         */
        @JvmStatic
        fun isAvailable(context: Context): Boolean =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }
}
