package flipboard.service

import flipboard.activities.FlipboardActivity

/**
 * A request callback tied to an activity. An expired service session shows the relogin dialog.
 */
abstract class ServiceCallback<T> : LikeResultListener<T> {
    abstract fun getHostActivity(): FlipboardActivity

    /** The service refused the request; by default the message goes to [onError]. */
    open fun onServiceError(service: String, errorMessage: String) {
        onError(errorMessage)
    }

    override fun onRelogin(service: String, errorMessage: String) {
        FlipboardManager.instance.runOnMain(Runnable { ServiceAlerts.showReloginDialog(service) })
        onServiceError(service, errorMessage)
    }

    override fun onResult(message: String?) {
        if (message != null) {
            onError(message)
        }
    }
}
