/*
 * Registers this device's FCM token with the flap service for the current user, removes it for a
 * user who is replaced, and turns FCM data maps into NotificationMessage objects. The stored
 * fcmRegisteredWithFlap flag and the in-memory registering flag together gate registerWithFlap, so
 * a token is sent once per user and only one request runs at a time. onUserChanged clears the
 * stored flag so the next user can register again. The request's callbacks, running off the
 * calling thread, update that shared state through markRegistered and resetRegistering.
 */
package flipboard.fcm

import com.google.firebase.iid.FirebaseInstanceId
import flipboard.json.JsonUtil
import flipboard.model.NotificationMessage
import flipboard.service.AppContextHolder
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.booleanPreference
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.EventBus
import flipboard.util.Log
import flipboard.util.ShortcutHelper

object FcmRegistrar {

    internal var tokenSent: Boolean = false

    /**
     * True only while a register request is in flight; it is cleared when the request ends either
     * way, so a failed request lets a later call retry.
     */
    private var registering: Boolean = false
    internal val log = Log.getLog("fcm")

    /**
     * Backs fcmRegisteredWithFlap through the app preferences instead of a plain field.
     */
    private val fcmRegisteredWithFlapDelegate = AppContextHolder.preferences().booleanPreference()

    internal var fcmRegisteredWithFlap by fcmRegisteredWithFlapDelegate

    internal val events = EventBus<FcmEvent>()

    fun markRegistered() {
        fcmRegisteredWithFlap = true
    }


    fun getLogEntry(): Log {
        return log
    }

    fun resetRegistering() {
        registering = false
    }

    fun getFcmToken(): String? {
        return FirebaseInstanceId.getInstance().e()
    }

    /**
     * Unregisters the token only for an old user who had a uid. The posted event carries the token
     * read at that moment, which may be null.
     */
    fun onUserChanged(current: User, oldUser: User?) {
        if (oldUser != null && oldUser.hasUid()) {
            FlipboardManager.requireInstance().flapClient.api()
                    .unregisterNotificationToken(oldUser.uid, getFcmToken())
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .doOnCompleted(rx.functions.Action0 {
                        log.info("Unregistered notification token")
                    })
                    .doOnError(rx.functions.Action1<Throwable> { throwable ->

                    })
                    .subscribe(ErrorSubscriber())
        }
        // Must be cleared before registerWithFlap, whose guard skips all work while this is true.
        fcmRegisteredWithFlap = false
        events.post(UserChangedEvent(current, oldUser, getFcmToken()))
        // This tests the manager's user, not the current argument; for example, inside briefing
        // with no Flipboard account canRegisterFlap is true and no registration starts.
        if (!canRegisterFlap(FlipboardManager.requireInstance().user)) {
            registerWithFlap(current)
        }
    }

    fun registerCurrentUser() {
        registerWithFlap(FlipboardManager.requireInstance().user)
    }

    /**
     * Synchronized so two callers cannot both pass the guard below before registering is set.
     */
    @Synchronized
    fun registerWithFlap(user: User) {
        val fcmToken = getFcmToken()
        if (fcmToken == null) {
            log.info("FCM token is null when trying to register")
            return
        }
        if (this.log.isEnabled) {
            android.util.Log.d(
                    if (this.log === Log.main) Log.tag else Log.tag + ": " + this.log.name,
                    "Trying to register with flap, already registered: " + this.fcmRegisteredWithFlap + ", already registering something else: " + FcmRegistrar.registering
            )
        }
        // Skips when this user is already registered or another request is still running.
        if (!this.fcmRegisteredWithFlap && !FcmRegistrar.registering) {
            val update = FlipboardManager.requireInstance()
            if (this.log.isEnabled) {
                android.util.Log.d(
                        if (this.log === Log.main) Log.tag else Log.tag + ": " + this.log.name,
                        "User logged in: " + user.hasUid() +
                                ", can show " + FcmRegistrar.canShowFcmNotifications()
                )
            }
            // For example, a user without a uid, or a briefing user without an account, is skipped
            // here.
            if (user.hasUid()
                    && FcmRegistrar.canShowFcmNotifications()
                    && !FcmRegistrar.canRegisterFlap(user)
            ) {
                // Set before subscribing so a concurrent call sees the request as running.
                FcmRegistrar.registering = true
                if (this.log.isEnabled) {
                    android.util.Log.d(
                            if (this.log === Log.main) Log.tag else Log.tag + ": " + this.log.name,
                            "Actually starting to register with flap"
                    )
                }
                FlipboardManager.requireInstance().flapClient.api()
                        .registerNotificationToken(fcmToken)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .compose(update.networkManager.transformer("register fcm token"))
                        .doOnCompleted(rx.functions.Action0 {
                            // Only a completed request marks the user registered; on error the
                            // flag stays false so a later call retries.
                            FcmRegistrar.markRegistered()
                        })
                        .doOnError(rx.functions.Action1<Throwable> { throwable ->

                        })
                        .doOnTerminate(rx.functions.Action0 {
                            // Runs after both completion and error, releasing the guard in either
                            // case.
                            FcmRegistrar.resetRegistering()
                        })
                        .subscribe(ErrorSubscriber())
            }
        }
    }

    /**
     * Copies known keys straight into the message, so a missing key leaves that field null.
     */
    fun parseNotificationMessage(data: Map<String, String?>): NotificationMessage {
        val notificationMessage = NotificationMessage()
        notificationMessage.uid = data["uid"]
        notificationMessage.title = data["title"]
        notificationMessage.alert = data["alert"]
        notificationMessage.actionURL = data["actionURL"]
        notificationMessage.ignoreUid = data["ignoreUid"]
        notificationMessage.smallImage = data["smallImage"]
        notificationMessage.largeImage = data["largeImage"]
        // A malformed number, such as "abc", throws NumberFormatException; it is logged and
        // dateSent keeps its default.
        try {
            val dateSentString = data["dateSent"]
            if (dateSentString != null) {
                notificationMessage.dateSent = dateSentString.toLong()
            }
        } catch (e: NumberFormatException) {
            Log.main.error(e)
        }

        notificationMessage.usage_event_type = data["usage_event_type"]
        notificationMessage.flab_cell_id = data["flab_cell_id"]
        notificationMessage.flab_experiment_id = data["flab_experiment_id"]
        try {
            val expireAt = data["expireAt"]
            if (expireAt != null) {
                notificationMessage.expireAt = expireAt.toLong()
            }
        } catch (e: NumberFormatException) {
            Log.main.error(e)
        }

        val groupJson = data["group"]
        // The group is set only when the JSON parses to a non-null object; otherwise the default
        // is kept.
        if (groupJson != null) {
            val group = JsonUtil.fromJson(groupJson, NotificationMessage.Group::class.java)
            if (group != null) {
                notificationMessage.group = group
            }
        }

        return notificationMessage
    }

    /**
     * True only inside briefing for a user who has no Flipboard account.
     */
    fun canRegisterFlap(user: User): Boolean {
        return FlipboardManager.requireInstance().isInBriefing() && user.hasNoFlipboardAccount()
    }

    // Inside briefing, notifications are not shown while the Flipboard app is installed.
    fun canShowFcmNotifications(): Boolean {
        return !FlipboardManager.requireInstance().isInBriefing() || !ShortcutHelper.isFlipboardAppInstalled(FlipboardManager.requireInstance().appContext)
    }
}
