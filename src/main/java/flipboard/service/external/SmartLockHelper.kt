package flipboard.service.external

import android.app.Activity
import android.content.Intent
import android.support.v4.app.FragmentActivity
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.common.api.ResolvableApiException
import flipboard.service.FlipboardManager

/**
 * Saves the user's credentials for the app with Google (SmartLock), e.g. after a password change.
 */
class SmartLockHelper(private val activity: FragmentActivity) {
    private val client = Credentials.getClient(activity as Activity)

    /** Saves the password under the given id, or under the user's email when the id is null. */
    fun saveCredential(id: String?, password: String?) {
        val accountId = id ?: FlipboardManager.instance.user.getAccount("flipboard")?.email ?: return
        val credential = Credential.Builder(accountId).setPassword(password).build()
        client.save(credential).addOnCompleteListener { task ->
            val exception = task.exception
            if (!task.isSuccessful && exception is ResolvableApiException) {
                try {
                    exception.startResolutionForResult(activity, REQUEST_SAVE_CREDENTIAL)
                } catch (e: Exception) {
                    FlipboardManager.instance.log.info("smart lock save failed: %s", e)
                }
            }
        }
    }

    /** The save confirmation needs no further work. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SAVE_CREDENTIAL) {
            FlipboardManager.instance.log.debug("smart lock save result: %d", resultCode)
        }
    }

    companion object {
        const val REQUEST_SAVE_CREDENTIAL = 7281
        const val REQUEST_READ_CREDENTIAL = 7282
    }
}
