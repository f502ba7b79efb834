/*
 * Syncs the app's user with identity data from a broadcast that carries either an oauth token or a
 * uid/tuuid pair, plus optional category titles. With a token, it first asks the server to convert
 * it into userid, udid and tuuid, then passes those to syncUserState. Without one, it uses the
 * intent's uid and tuuid with the app's own udid. syncUserState keeps an existing app uid; without
 * one, it installs the new uid, saves tuuid and udid, starts a down sync and subscribes hidden
 * sections chosen from the categories.
 */
package flipboard.sstream

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.terms.TermsOfUse
import flipboard.toolbox.Utils
import flipboard.util.Log
import flipboard.util.ShareHelper
import java.util.Locale

class SstreamBroadcastReceiver : BroadcastReceiver() {
    /**
     * Overwritten on every onReceive and read later by syncUserState, possibly from inside the
     * ConvertToken callback, to decide whether clearFirstLaunch runs.
     */
    private var oauthToken: String? = null

    override fun onReceive(context: Context, intent: Intent) {
        val uid = intent.getStringExtra("uid")
        val tuuid = intent.getStringExtra("tuuid")
        val serviceName = intent.getStringExtra("logged_in_to_service")
        oauthToken = intent.getStringExtra("oauth_token")
        // Titles are lowercased with Locale.US so they match section titles lowercased the same
        // way in syncUserState. The list stays empty unless sync_categories is true, and an empty
        // list skips all section setup.
        var categories = ArrayList<String>()
        if (intent.getBooleanExtra("sync_categories", false)) {
            val titles = intent.getStringArrayListExtra("news_stream_categories")
            if (titles != null) {
                for (title in titles) {
                    categories.add(title.toLowerCase(Locale.US))
                }
            }
        }

        // The tuuid and token go through Log.redact(6, ...) instead of being logged in full.
        Log.log(
                Log.Level.DEBUG,
                "api broadcast received, uid: %s, tuuid %s, serviceName %s, oauthToken %s",
                uid,
                Log.redact(6, tuuid),
                serviceName,
                Log.redact(6, oauthToken)
        )

        val user = FlipboardManager.getInstanceStatic().user
        // A token takes precedence: when it is present, the uid and tuuid extras are ignored.
        if (oauthToken != null) {
            Log.log(Log.Level.DEBUG, "Converting token to userid, session id tuple ...")
            FlipboardManager.getInstanceStatic().flap.ConvertTokenRequest(user).convert(oauthToken!!, object : Flap.Callback<Any> {

                override fun onSuccess(result: Any?) {
                    val ret = result as Map<String, Any>
                    Log.main.info("ConvertToken success %s", ret)
                    // Any of these fields may be missing. A null uid makes syncUserState skip the
                    // uid setup, though categories are still processed.
                    val uidReturned = Utils.getString(ret, "userid")
                    val udidReturned = Utils.getString(ret, "udid")
                    val tuuidReturned = Utils.getString(ret, "tuuid")
                    Log.log(Log.Level.DEBUG, "ConvertToken success. Userid is %s", uidReturned)
                    syncUserState(user, uidReturned, udidReturned, tuuidReturned, serviceName, categories)
                }

                // On failure nothing is synced; the error is only logged.
                override fun onError(errorMessage: String) {
                    Log.main.error("ConvertToken failure %s", errorMessage)
                    Log.log(Log.Level.ERROR, "ConvertToken failure %s", errorMessage)
                }
            })

        } else if (uid != null && tuuid != null) {
            Log.log(Log.Level.DEBUG, "Received userid without authtoken, session id tuple, now sync user ...")
            syncUserState(user, uid, FlipboardManager.getInstanceStatic().udid, tuuid, serviceName, categories)
        } else {
            Log.log(Log.Level.ERROR, "no user info found to sync user state")
        }
    }

    private fun syncUserState(user: User, uid: String?, udid: String?, tuuid: String?, serviceName: String?, categories: MutableList<String>) {
        // An existing app uid is never replaced. A matching uid only adds the service account. A
        // different or null uid calls broadcastUserSync with the app's own user and tuuid. In both
        // cases categories are ignored.
        if (user.hasUid()) {
            if (uid != null && user.uid == uid) {
                addServiceAccount(user, serviceName)
                Log.log(Log.Level.DEBUG, "Userid synced from api is the same as app userid. Add new service %s", serviceName)
            } else {
                Log.log(Log.Level.DEBUG,
                        "Userid synced from api is %s, but app already has userid %s, fire SStream intent to sync app userid %s",
                        Log.redact(3, uid),
                        user.uid,
                        user.uid)
                ShareHelper.broadcastUserSync(user, FlipboardManager.getInstanceStatic().tuuid, null, false)
            }
            return
        }

        // set up app userid
        Log.log(Log.Level.DEBUG, "App does not have userid yet. Setting it up ...")
        // First launch is cleared only when the current broadcast carried no token.
        if (oauthToken == null) {
            FlipboardManager.clearFirstLaunch()
        }
        // For example, "123" parses and is installed, "-5" is logged as invalid, and "abc" throws
        // NumberFormatException, which is printed and swallowed. The category step below runs in
        // every one of these cases.
        if (uid != null && uid != "0") {
            try {
                val uidNum = java.lang.Long.parseLong(uid!!)
                if (uidNum >= 0) {
                    FlipboardManager.getInstanceStatic().user = user
                    // write it out so we have it on disk
                    FlipboardManager.getInstanceStatic().appContext.getSharedPreferences("uid-prefs", Context.MODE_PRIVATE).edit()
                            .putString("tuuid", tuuid)
                            .putString("udid", udid)
                            .apply()
                    // The in-memory values are updated after the preferences edit is queued.
                    FlipboardManager.getInstanceStatic().tuuid = tuuid
                    FlipboardManager.getInstanceStatic().udid = udid
                    user.setUid(uid)
                    // The service account is added only when the down sync reports SYNC_SUCCEEDED;
                    // other messages are ignored.
                    user.syncStateWithCallback { key, value, context ->
                        if (value === User.Message.SYNC_SUCCEEDED) {
                            Log.log(Log.Level.DEBUG, "App down sync succeeded")
                            addServiceAccount(user, serviceName)
                        }
                    }
                    log.info("SstreamBroadcastReceiver: Down sync")
                } else {
                    log.info("UID from sstream was invalid: %s", uid)
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

        }

        if (categories.isNotEmpty()) {
            // Without a first-launch config, no sections are added at all.
            val launch = TermsOfUse.loadFirstLaunchConfig() ?: return

            var numMatchingSections = 0
            if (!categories.isEmpty()) {
                for (section in launch.SectionsToChooseFrom) {
                    // Each matching section is added and hidden. For example, categories
                    // ["news","tech"] against titles "News" and "Tech" give numMatchingSections =
                    // 2.
                    if (categories.contains(section.title.toLowerCase(Locale.US))) {
                        val section1 = Section(section, section.title)
                        user.addSection(section1, true, true, "sstream_default", null)
                        section1.isHidden = true
                        numMatchingSections++
                    }
                }

                // Three or more matches are enough; fewer fall through to filling from preselected
                // and default sections.
                if (numMatchingSections >= 3) {
                    return
                }
            }

            // user doesn't have 3 categories displayed after SStream sync, populate categories from content guide
            var defaultSections = launch.DefaultSections
            // Phones use TopicPickerDefaultSections when it exists; tablets always use
            // DefaultSections.
            if (!FlipboardManager.getInstanceStatic().isTablet && launch.TopicPickerDefaultSections != null) {
                defaultSections = launch.TopicPickerDefaultSections
            }
            // as many preselected sections are skipped as categories were matched above
            for (section in launch.SectionsToChooseFrom) {
                // The matched count is spent skipping preselected sections. With 2 matches and 4
                // preselected sections, the first 2 are skipped and the last 2 are added.
                if (section.preselected) {
                    if (numMatchingSections > 0) {
                        numMatchingSections--
                    } else {
                        val section1 = Section(section, section.title)
                        user.addSection(section1, true, true, "sstream_default", null)
                        section1.isHidden = true
                    }
                }
            }
            for (section in defaultSections) {
                // Default sections whose remoteid is a known service are not added.
                if (!FlipboardManager.isKnownService(section.remoteid)) {
                    val section1 = Section(section, section.title)
                    user.addSection(section1, true, true, "sstream_default", null)
                    section1.isHidden = true
                }
            }
        }
    }

    /**
     * Does nothing when serviceName is null. Otherwise it refetches user info and, if the account
     * exists, adds a hidden section for it through addSectionReplacing. Fetch errors are silently
     * ignored.
     */
    private fun addServiceAccount(user: User, serviceName: String?) {
        if (serviceName != null) {
            user.fetchUserInfo(object : Flap.Callback<Any> {
                override fun onSuccess(result: Any?) {
                    val response = user.getAccount(serviceName)
                    if (response != null) {
                        val section = Section(response.userService)
                        section.isHidden = true
                        user.addSectionReplacing(section, "sstream_default")
                    }
                }

                override fun onError(errorMessage: String) {

                }
            })
        }
    }

    companion object {
        /**
         * Logger used for the uid setup messages in syncUserState.
         */
        private val log = Log.getLog("sstream")
    }
}
