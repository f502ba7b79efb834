package flipboard.service.external

import android.app.Activity

/**
 * A sign-in through another service that runs in its own activity and comes back with a result.
 */
interface ExternalLoginStep : ActivityResultHandler {
    fun signIn(activity: Activity)
}
