package flipboard.service.external

import android.app.Activity
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import flipboard.util.AccountHelper

/**
 * Reading the user's saved credentials for the app (SmartLock).
 */
object GoogleSignInHelper {

    interface CredentialResultListener {
        fun onCredentialRetrieved(credential: AccountHelper.UserCredential?)
    }

    /**
     * Hands a saved credential to the listener, or null when there is none. A request that needs
     * the user to pick an account shows Google's picker instead.
     */
    class CredentialRequestListener(private val helper: GoogleApiHelper, private val listener: CredentialResultListener,
                                    private val activity: Activity) : OnCompleteListener<CredentialRequestResponse> {
        override fun onComplete(task: Task<CredentialRequestResponse>) {
            if (task.isSuccessful) {
                val credential = task.result?.credential
                val password = credential?.password
                listener.onCredentialRetrieved(if (credential != null && password != null)
                    AccountHelper.UserCredential(credential.id, credential.name, password, null, true, true) else null)
                return
            }
            val exception = task.exception
            if (exception is ResolvableApiException) {
                try {
                    exception.startResolutionForResult(activity, SmartLockHelper.REQUEST_READ_CREDENTIAL)
                    return
                } catch (e: Exception) {
                    // Falls through to an empty result.
                }
            }
            listener.onCredentialRetrieved(null)
        }
    }
}
