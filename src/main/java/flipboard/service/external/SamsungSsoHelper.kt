package flipboard.service.external

import android.app.Activity
import android.content.Intent

/**
 * Sign-in with a Samsung account through the Samsung account app ("com.osp.app.signin"). The
 * account app's token request is not available in this build, so a sign-in reports an error.
 */
class SamsungSsoHelper(private val callback: GoogleAuthCallback) : ExternalLoginStep {
    override fun signIn(activity: Activity) {
        callback.onSsoError("samsung", null, null)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
