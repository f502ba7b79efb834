package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.customtabs.CustomTabsClient
import android.support.customtabs.CustomTabsIntent
import flipboard.referrer.ReferrerHelper

/** Opens pages in a browser tab when the device has a browser that offers them. */
object CustomTabsLauncher {

    /** What opens the page when there is no browser with tabs. */
    interface Fallback {
        fun openUri(context: Context, uri: Uri)
    }

    @JvmStatic
    fun openUrl(context: Context, customTabsIntent: CustomTabsIntent, uri: Uri, fallback: Fallback) {
        val packageName = CustomTabsClient.getPackageName(context, null)
        if (packageName == null) {
            fallback.openUri(context, uri)
        } else {
            customTabsIntent.intent.setPackage(packageName)
            // The page gets the referrer of the item tapped to open it, as in the app's web view.
            ReferrerHelper.takePendingReferrer()?.let {
                customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(it))
            }
            customTabsIntent.launchUrl(context, uri)
        }
    }
}
