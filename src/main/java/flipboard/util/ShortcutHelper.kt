/*
 * Keeps a home-screen shortcut and a launcher alias in step with isInBriefing(), using two
 * preference-backed flags. updateBriefingShortcut checks those flags, the package scan in
 * isFlipboardAppInstalled and remote config. It broadcasts a one-time shortcut install, then
 * enables or resets the LaunchActivityAliasForBriefing component. Failures are reported rather
 * than thrown.
 */
package flipboard.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import flipboard.activities.LaunchActivity
import flipboard.core.AppResources.DrawableRes
import flipboard.core.AppResources.StringRes
import flipboard.service.AppContextHolder
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.booleanPreference

object ShortcutHelper {

    /**
     * Both flags persist in shared preferences; the installed flag defaults to false and the icon
     * preference to true.
     */
    private val shortcutPref = AppContextHolder.getSharedPreferences().booleanPreference(false)
    private val userWantsIconPref = AppContextHolder.getSharedPreferences().booleanPreference(true)

    /**
     * Whether the user has installed a Flipboard shortcut on their home screen or not.
     */
    private var hasInstalledShortcut by shortcutPref
    /**
     * Whether the Flipboard icon will be enabled in the app drawer of the device.
     * Does not necessarily reflect if the Flipboard icon is actually enabled in the app drawer or not.
     */
    private var userWantsFlipboardIcon by userWantsIconPref

    @JvmStatic
    fun updateBriefingShortcut() {
        try {
            with(FlipboardManager.instance) {
                // Nothing happens unless both conditions hold; otherwise the alias keeps whatever
                // state it had.
                if (isInBriefing() && userWantsFlipboardIcon) {
                    val appContext = appContext
                    // The shortcut is requested at most once, because hasInstalledShortcut is set
                    // right after the broadcast. It is also skipped on first launch, when the
                    // separate app is present, or when config disallows it.
                    if (!isFirstLaunch && !isFlipboardAppInstalled(appContext) && hasInstalledShortcut.not() &&
                            ConfigStore.getConfig().InstallFlipboardShortcutFromBriefing) {

                        val shortcutIntent = Intent(appContext, LaunchActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            putExtra("from_custom_shortcut", true)
                        }

                        // The stored flag only records that this broadcast was sent, not that a
                        // launcher accepted it.
                        val addIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT").apply {
                            putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                            putExtra(Intent.EXTRA_SHORTCUT_NAME, appContext.resources.getString(StringRes.flipboard_app_title))
                            putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                    Intent.ShortcutIconResource.fromContext(appContext, DrawableRes.fl_app_icon))
                        }
                        appContext.sendBroadcast(addIntent)
                        hasInstalledShortcut = true
                    }
                    val shouldEnableIcon =
                            isFlipboardAppInstalled(appContext).not() &&
                                    isFirstLaunch.not() &&
                                    ConfigStore.getConfig().EnableFlipboardIconInAppDrawerFromBriefing

                    val components = ComponentName(appContext.packageName, "flipboard.activities.LaunchActivityAliasForBriefing")
                    val state = if(shouldEnableIcon) {
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    }else{
                        // DEFAULT returns the alias to its manifest-declared state instead of
                        // explicitly disabling it.
                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    }
                    // DONT_KILL_APP keeps the running process alive while the component state
                    // changes.
                    appContext.packageManager.setComponentEnabledSetting(components, state, PackageManager.DONT_KILL_APP)
                }
            }
        } catch (e: Exception) {
            ErrorReporter.report(e, null)
        }
    }

    @JvmStatic
    fun isFlipboardAppInstalled(context: Context): Boolean {
        var installed = false
        try {
            // True only for an enabled package named flipboard.app; any failure during the scan is
            // printed and yields false.
            val packages = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            for (packageInfo in packages) {
                    if(packageInfo.enabled && packageInfo.packageName == "flipboard.app") {
                    installed = true
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return installed
    }
}
