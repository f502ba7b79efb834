/*
 * Decides at launch whether to offer an app update or to set up a rate-me prompt, using thresholds
 * from ConfigStore and counters kept in default preferences. Both decisions share the "rate_time"
 * preference: showing the update dialog resets it, which also delays the rate-me check. The other
 * entry points build single dialogs and sheets for forced or optional updates, limited
 * subscription access, expired-session relogin, making a profile public and confirming an email,
 * and several of them submit usage events. Relogin uses the manager's pendingRestart flag so that
 * only one relogin dialog is shown at a time.
 */
package flipboard.service

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.R
import flipboard.gui.EduSheet
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.AlertDialogListener
import flipboard.gui.dialog.ConfirmDialogListener
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.util.HappyUserTracker
import flipboard.util.HelpshiftHelper
import flipboard.util.ShareHelper

object ServiceAlerts {
    @JvmStatic
    fun showUpdateAndRatePrompts(activity: Activity) {
        val launchCount = FlipboardManager.requireInstance().launchCount
        val config = ConfigStore.getConfig()
        val now = System.currentTimeMillis()
        val preferences = FlipboardManager.requireInstance().defaultPreferences
        val rateTime = preferences.getLong("rate_time", 0L)
        var showRate = false
        val updateAlertCount = preferences.getInt("update_alert_count", 0)
        // A MaxUpdateAlerts of 0 or less means no cap; with a cap of 3, the alert stops after
        // update_alert_count reaches 3.
        val maxUpdateAlertsReached = config.MaxUpdateAlerts > 0 && updateAlertCount >= config.MaxUpdateAlerts
        val currentVersion = currentVersion
        // 86400000 ms is one day
        if (!maxUpdateAlertsReached && rateTime < now - 86400000L && launchCount > config.MinLaunchesToDisplayUpdate) {
            val latestVersion = ConfigStore.getConfig().AppLatestVersion
            val newerVersionAvailable = latestVersion != null &&
                    FlipboardManager.requireInstance().parseVersion(latestVersion) > currentVersion
            // The dialog is shown for a newer available version or for a version below the
            // required minimum; the counter and timestamp are saved first.
            if (newerVersionAvailable || isBelowMinimumVersion(currentVersion)) {
                preferences.edit()
                    .putLong("rate_time", now)
                    .putInt("update_alert_count", updateAlertCount + 1)
                    .apply()
                showUpdateDialog(activity)
            }
        }
        val isHappyUser = HappyUserTracker.isHappyUser()
        if (config.AppRatingURL != null) {
            val rateState = preferences.getString("rate_state", null)
            val rateLaunch = preferences.getInt("rate_launch", 0)
            // Any stored state other than "no" or "yes" (for example "later", or none) counts as
            // unknown, and then the account's rateMeReply decides whether the user already
            // answered.
            val rateStateUnknown = rateState == null || rateState != "no" && rateState != "yes"
            val answered = if (rateStateUnknown) FlipboardManager.requireInstance().user.rateMeReply != null else true
            // rate_me_shown_count is read here but not incremented in this method.
            if (!answered && preferences.getInt("rate_me_shown_count", 0) < ConfigStore.getConfig().MaxTimesToDisplayRateMe) {
                // The first eligible pass only records the current launch count and time as the
                // baseline and shows nothing.
                if (rateTime == 0L) {
                    preferences.edit()
                        .putInt("rate_launch", launchCount)
                        .putLong("rate_time", now)
                        .apply()
                } else if (!(rateState != null && rateState == "later" && now < rateTime + config.MinTimeToDisplayRateMeAfterRateLater * 1000.0f) &&
                    now >= rateTime + config.MinTimeToDisplayRateMe * 1000.0f &&
                    launchCount >= rateLaunch + config.MinLaunchesToDisplayRateMe &&
                    isHappyUser) {
                    showRate = true
                }
            }
        }
        if (showRate) {
            // No dialog is shown here; the decision is only handed to HappyUserTracker.
            HappyUserTracker.setPending()
        }
    }

    /**
     * Parsed from the version name again on each access.
     */
    private val currentVersion: Long
        get() {
            return FlipboardManager.requireInstance().parseVersion(FlipboardManager.requireInstance().versionName)
        }

    /**
     * A null AppMinimumVersion means the update is never forced.
     */
    private fun isBelowMinimumVersion(currentVersion: Long): Boolean {
        val minimumVersion = ConfigStore.getConfig().AppMinimumVersion
        return minimumVersion != null && FlipboardManager.requireInstance().parseVersion(minimumVersion) > currentVersion
    }

    @JvmStatic
    fun showUpdateDialog(activity: Activity) {
        val dialog = AlertDialogFragment()
        // The version is captured once, so the listener's forced check uses the same value as the
        // button setup below.
        val startVersion = currentVersion
        val event = UsageEvent.create(EventAction.exit, EventCategory.alert)
        event.set(CommonEventData.type, "update_app")
        // success starts at 0 and is set to 1 only on a primary click; the event is submitted on
        // dismiss, so it records whether the user chose to update.
        event.set(CommonEventData.success, 0)
        dialog.setListener(object : AlertDialogListener() {
            override fun onDismissed(dialog: DialogFragment) {
                super.onDismissed(dialog)
                event.submit()
            }

            override fun onSecondaryClick(dialog: DialogFragment?) {
                super.onSecondaryClick(dialog)
                // Declining while below the minimum version closes the calling activity.
                if (isBelowMinimumVersion(startVersion)) {
                    activity.finish()
                }
            }

            override fun onPrimaryClick(dialog: DialogFragment) {
                super.onPrimaryClick(dialog)
                val downloadUrl = ConfigStore.getConfig().AppDownloadURL
                // Nothing is opened when the config has no download URL, though success is still
                // set to 1.
                if (downloadUrl != null) {
                    // On the device flag branch, a store-details intent is started in place of
                    // opening the download URL.
                    if (FlipboardManager.isNook) {
                        val intent = Intent()
                        intent.action = "com.bn.sdk.shop.details"
                        intent.putExtra("product_details_ean", "NOOK_PRODUCT_EAN_PLACEHOLDER")
                        activity.startActivity(intent)
                    } else {
                        activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(downloadUrl)))
                    }
                }
                event.set(CommonEventData.success, 1)
            }
        })
        dialog.setPrimaryButton(R.string.update_button)
        // A forced update gets no cancel button and is logged with display_style "forced".
        if (isBelowMinimumVersion(startVersion)) {
            event.set(CommonEventData.display_style, "forced")
        } else {
            dialog.setSecondaryButton(R.string.cancel_button)
        }
        dialog.setMessage(R.string.cn_upgrade_hidden_version_alert_message)
        // The cast throws ClassCastException if the activity is not a FlipboardActivity.
        dialog.show((activity as FlipboardActivity).supportFragmentManager, "upgrade")
    }

    @JvmStatic
    fun tryShowLimitedAccessAlert(activity: FlipboardActivity, service: String, response: ConfirmDialogListener): Boolean {
        // Must be called on the UI thread.
        ShareHelper.assertOnUiThread("FlipboardManager:tryShowLimitedAccessAlertForService")
        val configService = FlipboardManager.requireInstance().getConfigService(service)
        var titleId = 0
        var messageId = 0
        // No alert for services that are unknown, not sent by the server, or not subscription
        // services; the ids stay 0.
        if (configService == null || !configService.fromServer || !configService.isSubscriptionService) {
        } else {
            val account = FlipboardManager.requireInstance().user.getAccount(service)
            if (account == null || account.hasSubscription() == false) {
                // Only the service ids "nytimes" and "ft" map to strings; any other service keeps
                // 0 and no dialog is shown.
                titleId = if ("nytimes" == service) {
                    R.string.subscription_required_alert_title
                } else if ("ft" == service) {
                    R.string.upgrade_alert_title
                } else {
                    0
                }
                messageId = if ("nytimes" == service) {
                    R.string.nyt_limited_access_alert_message
                } else if ("ft" == service) {
                    R.string.ft_login_free_user_limited_access_alert_message
                } else {
                    0
                }
            } else if (account.isFullySubscribed == true) {
            } else {
                titleId = if ("nytimes" == service) {
                    R.string.upgrade_alert_title
                } else if ("ft" == service) {
                    R.string.ft_login_standard_user_limited_access_alert_title
                } else {
                    0
                }
                messageId = if ("nytimes" == service) {
                    R.string.nyt_limited_access_alert_message
                } else if ("ft" == service) {
                    R.string.ft_login_standard_user_limited_access_alert_message
                } else {
                    0
                }
            }
        }
        // Returns true only when a dialog was actually shown, which also needs the activity to be
        // resumed.
        if (titleId > 0 && messageId > 0 && activity.isResumed) {
            val dialog = FlipboardActivity.createOkDialog(titleId, messageId)
            dialog.setListener(response)
            dialog.show(activity.supportFragmentManager, "limited_access")
            return true
        }
        return false
    }

    @JvmStatic
    fun showReloginDialog(serviceId: String?) {
        val manager = FlipboardManager.requireInstance()
        manager.log.debug("relogin %s, isReloggingIn=%s", serviceId, manager.pendingRestart)
        // A null service id is logged and then ignored.
        serviceId ?: return
        // pendingRestart blocks a second dialog; it is set when the dialog is shown and cleared on
        // cancel, on the secondary button, or when the login activity returns.
        if (!manager.pendingRestart) {
            val service = manager.getConfigService(serviceId)
            // Returns quietly when there is no current activity; the cast throws if the current
            // activity is of another type.
            val activity = manager.activity as FlipboardActivity? ?: return
            if (activity.isStarted) {
                manager.pendingRestart = true
                val dialog = AlertDialogFragment()
                dialog.setTitle(Format.format(manager.context.getString(R.string.session_expired_title_format), service.name))
                dialog.setMessage(Format.format(manager.context.getString(R.string.session_expired_message_format), service.name))
                dialog.setSecondaryButton(R.string.cancel_button)
                dialog.setPrimaryButton(R.string.ok_button)
                dialog.setListener(object : AlertDialogListener() {
                    override fun onCancelled(dialog: DialogFragment) {
                        super.onCancelled(dialog)
                        manager.pendingRestart = false
                    }

                    override fun onSecondaryClick(dialog: DialogFragment) {
                        super.onSecondaryClick(dialog)
                        manager.pendingRestart = false
                    }

                    override fun onPrimaryClick(dialog: DialogFragment) {
                        super.onPrimaryClick(dialog)
                        val user: User = manager.user
                        val intent = Intent(activity, ServiceLoginActivity::class.java)
                        intent.putExtra("service", serviceId)
                        intent.putExtra("viewSectionAfterSuccess", true)
                        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
                        val existingAccount: Account? = user.getAccount(serviceId)
                        // Request code 200 routes the login result back to this callback.
                        activity.startActivityWithCallback(intent, 200, object : FlipboardActivity.ActivityResultCallback {
                            override fun onResult(resultCode: Int, data: Intent?) {
                                manager.pendingRestart = false
                                // -1 is Activity.RESULT_OK.
                                if (resultCode == -1) {
                                    val account = user.getAccount(serviceId)
                                    manager.log.info("relogin succeeded: old=%s, new=%s", existingAccount, account)
                                    // If the same account key came back, or either account is
                                    // missing, its sections are refreshed; a different key means a
                                    // new account, so the service's private sections are removed.
                                    if (existingAccount == null || account == null || existingAccount.accountKey == account.accountKey) {
                                        user.updateSectionsForAccount(account)
                                    } else {
                                        user.removePrivateSections(serviceId)
                                    }
                                    // Every open SectionActivity is finished after a successful
                                    // relogin.
                                    FlipboardActivity.forEachActivity(SectionActivity::class.java) { sectionActivity ->
                                        sectionActivity.finish()
                                    }
                                } else {
                                    manager.log.info("relogin failed: %s", serviceId)
                                }
                            }
                        })
                    }
                })
                dialog.show(activity.supportFragmentManager, "relogin")
            }
        }
    }

    /**
     * Creates and displays a modal dialog which offers to make the user's profile public.
     * @param activity the FlipboardActivity we are showing the dialog for
     * @param forReason the action that needs a public profile: "comment", "flip", anything else for posting
     */
    @JvmStatic
    fun showMakeProfilePublicDialog(activity: FlipboardActivity, forReason: String) {
        val modal = AlertDialogFragment()
        modal.setTitle(
                when (forReason) {
                    "comment" -> R.string.public_profile_to_comment_title
                    "flip" -> R.string.public_profile_to_flip_title
                    else -> R.string.public_profile_to_post_title
                }
        )
        // Only the title depends on forReason; the message is always the comment text.
        modal.setMessage(R.string.public_profile_to_comment_message)
        modal.setPrimaryButton(R.string.public_profile_to_comment_make_public)
        modal.setSecondaryButton(R.string.not_now_button)
        modal.setListener(object : AlertDialogListener() {
            override fun onPrimaryClick(dialog: DialogFragment) {
                // The account-update screen is started from the dialog's own host activity.
                modal.startActivity(Intent(modal.activity, UpdateAccountActivity::class.java))
                dialog.dismiss()
            }

            override fun onCancelled(dialog: DialogFragment) {
                dialog.dismiss()
            }
        })
        modal.show(activity, "make_profile_public")
    }

    /**
     * Creates and displays a modal dialog which allows the user to resend verification emails,
     * contact support, or cancel.
     * @param activity the FlipboardActivity we are showing the dialog for
     * @param username the display name the user has chosen
     * @param forReason the action that needs a confirmed email: "comment", "flip", anything else for posting
     * @param navFrom what section we navigated from (if any) for event logging
     */
    @JvmStatic
    fun showConfirmEmailDialog(activity: FlipboardActivity, sectionId: String?, username: String?, email: String?, forReason: String, navFrom: String) {
        // A null or empty email gets the contact-support modal; otherwise a sheet offers to resend
        // the confirmation.
        if (email.isNullOrEmpty()) {
            // No email address so we show a modal that allows the user to contact support
            val message = when (forReason) {
                "comment" -> R.string.require_email_address_to_comment
                "flip" -> R.string.require_email_address_to_flip
                else -> R.string.require_email_address_to_post
            }
            val modal = AlertDialogFragment()
            modal.setMessage(message)
            modal.setPrimaryButton(R.string.settings_contact_support)
            modal.setSecondaryButton(R.string.not_now_button)
            modal.setListener(object : AlertDialogListener() {
                override fun onPrimaryClick(dialog: DialogFragment) {
                    HelpshiftHelper.openChat(activity, "detail")
                    dialog.dismiss()
                }

                override fun onCancelled(dialog: DialogFragment) {
                    dialog.dismiss()
                }
            })
            modal.show(activity, "require_email")
            // The display event is submitted right after show is called, whichever button is
            // pressed later.
            val event = UsageEvent.create(EventAction.display, EventCategory.general)
            event.set(CommonEventData.type, "require_email")
            event.set(CommonEventData.section_id, sectionId)
            event.set(CommonEventData.nav_from, navFrom)
            event.submit()
        } else {
            // We have an email address so we show a modal that lets the user resend the confirmation email
            val header = activity.getString(R.string.confirm_email_header_title)
            // The chosen string is formatted with the email first and the username second.
            val text = activity.getString(
                    when (forReason) {
                        "comment" -> R.string.confirm_email_to_comment_message
                        "flip" -> R.string.confirm_email_to_flip_message
                        else -> R.string.confirm_email_to_post_message
                    }, email, username)
            val edu = EduSheet.create(activity, header, text)
            edu.setPrimaryAction(R.string.verify_email_resend_email_button) {
                // Each button submits its own click event, told apart by its method value.
                FlipboardManager.requireInstance().resendVerificationEmail(activity, email)
                val event = UsageEvent.create(EventAction.click, EventCategory.general)
                event.set(CommonEventData.method, "tap_resend")
                event.set(CommonEventData.type, "confirm_email")
                event.set(CommonEventData.section_id, sectionId)
                event.set(CommonEventData.nav_from, navFrom)
                event.submit()
            }
            edu.setSecondaryAction(R.string.not_now_button) {
                val event = UsageEvent.create(EventAction.click, EventCategory.general)
                event.set(CommonEventData.method, "tap_not_now")
                event.set(CommonEventData.type, "confirm_email")
                event.set(CommonEventData.section_id, sectionId)
                event.set(CommonEventData.nav_from, navFrom)
                event.submit()
            }
            edu.show()
            // This display event is separate from the click events, so one showing can log a
            // display and a click.
            val event = UsageEvent.create(EventAction.display, EventCategory.general)
            event.set(CommonEventData.type, "confirm_email")
            event.set(CommonEventData.section_id, sectionId)
            event.set(CommonEventData.nav_from, navFrom)
            event.submit()
        }
    }
}
