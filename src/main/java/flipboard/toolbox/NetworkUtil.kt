/*
 * Reads the device's active network from the system connectivity service and tells whether it is
 * Wi-Fi or mobile, so callers fetch the info once and test it.
 */
package flipboard.toolbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

/**
 * The device's active network connection.
 */
object NetworkUtil {
    @JvmStatic
    fun getActiveNetworkInfo(context: Context): NetworkInfo? =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    /**
     * A null info, when there is no active network, or an unconnected one counts as neither Wi-Fi
     * nor mobile.
     */
    @JvmStatic
    fun isWifi(networkInfo: NetworkInfo?): Boolean = networkInfo != null && networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI

    @JvmStatic
    fun isMobile(networkInfo: NetworkInfo?): Boolean = networkInfo != null && networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_MOBILE
}
