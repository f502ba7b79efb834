package flipboard.service

import android.os.Build
import flipboard.build.BuildConfig

/**
 * The device and app descriptions sent with every content API request.
 */
object FlipboardUtil {
    /** The device class and OS version, e.g. "aphone-9". */
    val deviceInfo: String
        get() = (if (FlipboardManager.getInstanceStatic().isTablet) "atablet" else "aphone") + "-" + Build.VERSION.RELEASE

    /** Maker and model, e.g. "Google Pixel 3". */
    val modelInfo: String
        get() = Build.MANUFACTURER + " " + Build.MODEL

    val versionInfo: String
        get() = BuildConfig.VERSION_NAME
}
