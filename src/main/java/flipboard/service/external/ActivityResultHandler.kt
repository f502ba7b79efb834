package flipboard.service.external

import android.app.Activity
import android.content.Intent

/**
 * Takes activity results meant for it; returns true when it handled the result.
 */
interface ActivityResultHandler {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
