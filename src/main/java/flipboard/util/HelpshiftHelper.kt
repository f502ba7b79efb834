package flipboard.util

import android.app.Activity
import com.helpshift.support.Support

/** The help desk: the help articles, and a conversation with support. */
object HelpshiftHelper {

    private val log = Log.getLog("helpshift")

    @JvmStatic
    fun showSupport(activity: Activity) {
        Support.showFAQs(activity)
    }

    /** Opens a conversation with support; source tells which screen it was opened from. */
    @JvmStatic
    fun openChat(activity: Activity?, source: String) {
        if (activity == null) {
            return
        }
        log.info("support conversation opened from %s", source)
        Support.showConversation(activity)
    }
}
