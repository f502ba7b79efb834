package flipboard.service.external

import android.app.Activity
import android.content.Intent
import flipboard.util.AccountHelper

/**
 * Sign-in through the installed Facebook app. The app's own Facebook login goes through
 * [FacebookSignInHandler]; this helper only reports a cancelled hand-off from the Facebook app.
 */
class FacebookSsoHelper(private val callback: GoogleAuthCallback) : ActivityResultHandler {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) {
            return false
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onUserCancelled(AccountHelper.SignInMethod.facebook)
        }
        return true
    }

    companion object {
        const val REQUEST_CODE = 64206
    }
}
