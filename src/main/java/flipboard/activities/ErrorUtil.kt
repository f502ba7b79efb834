package flipboard.activities

import flipboard.app.R
import flipboard.service.FlipboardManager
import java.io.IOException

/**
 * Turns a failed request into the message shown to the user.
 */
object ErrorUtil {
    /**
     * Network failures ask to check the connection; anything else asks to try again later.
     */
    fun messageFor(t: Throwable): String {
        val context = FlipboardManager.instance.appContext
        return context.getString(if (t is IOException) R.string.network_not_available else R.string.please_try_again_later)
    }
}
