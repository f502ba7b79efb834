/*
 * Holds one user's local model: the followed sections in their order, the linked service accounts,
 * the magazines, and a UserState kept in step with the server, each mirrored in database tables
 * that the constructor reads back. Local edits go through updateState, which runs a SyncCondition
 * under syncLock, copies the followed sections into pendingState and schedules a TimerTask that
 * uploads it through putState. sync and fetchUserInfo work the other way: they feed server state
 * into applyState, which rebuilds the section list while applyingServerState keeps the rebuild
 * from being uploaded again. Changes are announced on the userEvents bus, through notifyObservers
 * and on the shared eventBus, and beginUpdate/syncState and suppressSync hold uploads back until
 * the caller flushes them. A uid of "0" marks a user with no server identity: its userstate row is
 * neither created nor saved, and updateState does not upload for it unless alwaysSync is set,
 * until updateUid gives it a real uid.
 */
package flipboard.service

import android.content.ContentValues
import android.content.SharedPreferences
import android.text.TextUtils
import com.crashlytics.android.Crashlytics
import com.google.gson.reflect.TypeToken
import flipboard.app.R
import flipboard.fcm.PushRegistration
import flipboard.io.ItemStorage
import flipboard.io.FavoriteSections
import flipboard.json.Json
import flipboard.model.Ad
import flipboard.model.ConfigService
import flipboard.model.DefaultSectionInfo
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FlapObjectResult
import flipboard.model.Magazine
import flipboard.model.MagazineListResult
import flipboard.model.UserInfo
import flipboard.model.UserService
import flipboard.model.UserState
import flipboard.model.WebLink
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.model.flapresponse.UnreadNotificationsResponse
import flipboard.toolbox.Format
import flipboard.toolbox.Notifier
import flipboard.toolbox.RecycleBin
import flipboard.toolbox.Observer
import flipboard.toolbox.RxUtil
import flipboard.toolbox.rx.Bus
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.rx.TypedBus
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.service.Callback
import flipboard.util.ErrorReporter
import flipboard.util.LaunchCounter
import flipboard.util.Log
import okhttp3.ResponseBody
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Observers added with addObserver receive the Message values passed to notifyObservers. As a
 * preference listener it reacts only to the show_status_updates key, whose value isMuted reads.
 */
class User(initialUid: String) : Notifier<User, User.Message, Any>(), SharedPreferences.OnSharedPreferenceChangeListener {
    // Set while a state received from the server is applied, so local changes are not synced back
    private var applyingServerState: Boolean = false
    /**
     * Time in ms of the last fetchUserInfo request. shouldFetchUserInfo allows the next one only
     * 120000 ms (two minutes) later, and the stamp is taken before the request, so a failed fetch
     * also waits.
     */
    private var lastUserInfoFetch: Long = 0
    /**
     * The last RecommendedBoards that passed isValid. While it is set, getRecommendedBoards
     * answers from it without a request; clearRecommendedBoards empties it.
     */
    private var recommendedBoardsCache: RecommendedBoards? = null
    /**
     * Built by createNotificationsSection from the constructor, updateUid or
     * getNotificationsSection. It is in neither sections nor unsubscribedSections, and
     * findSectionExact checks it before both lists.
     */
    @JvmField
    internal var notificationsFeed: Section? = null
    /**
     * Kept at index 0 and position 0 of sections by loadSections. removeSection refuses it, and
     * updateState leaves it out of the state it builds, so uploads made from that path never
     * contain it.
     */
    @JvmField
    var coverStoriesSection: Section? = null
    /**
     * The state last read from the userstate table, accepted by putState or applied by applyState.
     * Mute, hide and settings edits change it in place inside a SyncCondition, before updateState
     * takes its copy for pendingState.
     */
    @JvmField
    var currentState: UserState? = null
    /**
     * A snapshot built by updateState and not yet uploaded. While it is set, sync reports
     * SYNC_FAILED and fetchUserInfo returns at once, so a server state cannot overwrite unsent
     * local edits.
     */
    @JvmField
    var pendingState: UserState? = null
    /**
     * Time in ms of the last local change not yet uploaded, or zero when nothing is waiting. The
     * syncNeeded column stores it in seconds, and a nonzero value read by the constructor makes it
     * build a new pendingState.
     */
    @JvmField
    internal var syncNeededTime: Long = 0
    /**
     * The single upload timer. scheduleSync cancels the earlier task before setting a new one, and
     * a task compares itself with this field, so a replaced or cleared task does nothing when it
     * fires.
     */
    @JvmField
    internal var syncTask: TimerTask? = null
    /**
     * Time in ms of the last markRefreshed. It is stored as whole seconds, so 1500 ms is written
     * as 1 and read back by the constructor as 1000 ms.
     */
    @JvmField
    internal var lastRefresh: Long = 0
    /**
     * Null until the constructor's database read or fetchMagazines fills it. The magazines getter
     * and getMagazine treat null as not loaded and start a fetch.
     */
    @JvmField
    var userMagazines: MutableList<Magazine>? = null
    @JvmField
    var unreadCount: Int = 0
    @JvmField
    var contributedMagazines: MutableList<Magazine>? = null
    @JvmField
    var privateProfile: Boolean = false
    @JvmField
    val flipboardManager: FlipboardManager = FlipboardManager.getInstance()
    /**
     * isAuthorOrUrlMuted takes a MutedAuthor out of this bin and puts it back after each check.
     * When the bin has one, the probe object is reused across items instead of being built on
     * every call.
     */
    private val mutedAuthorPool = RecycleBin<Class<*>>(1, 3)
    /**
     * When true, updateState uploads even for a user whose uid is "0", or for a new user on the
     * first run. Its other gates, a server state being applied or nothing having changed, still
     * apply.
     */
    @JvmField
    var alwaysSync: Boolean = false
    /**
     * The followed sections in order, with cover stories first. The copy-on-write list lets code
     * iterate a snapshot while other threads add or remove sections. sortSections swaps in a new
     * list object, so a reference taken earlier keeps the old order.
     */
    @JvmField
    var sections: MutableList<Section> = CopyOnWriteArrayList()
    /**
     * Sections that were opened but not followed. getSection and addPendingSection add them here
     * so later lookups return the same instance. This is a plain list, so it must not change while
     * forEachPrivateSection walks it.
     */
    @JvmField
    internal var unsubscribedSections: MutableList<Section> = ArrayList(5)
    /**
     * Accounts keyed by getAccountKey. updateAccounts compares these keys with "service:userid"
     * strings built from the server lists, so an account whose key has any other form is removed
     * there.
     */
    @JvmField
    val accounts: MutableMap<String, Account> = ConcurrentHashMap(30)
    /**
     * Guards pendingState, syncTask and syncNeededTime, and every SyncCondition runs while holding
     * it. synchronized is reentrant, so a condition may call updateState again without blocking;
     * removeAllSections does this.
     */
    @JvmField
    internal val syncLock: Any = Any()
    /**
     * Counts the magazine requests still running. fetchMagazines moves it from 0 to 2 for its two
     * requests, each reply lowers it by one, and a new fetch starts only when it is back at 0.
     */
    @JvmField
    internal var magazineFetchCount: AtomicInteger = AtomicInteger()
    private val prefs: SharedPreferences
    /**
     * Carries UserEvent objects. Many changes are posted here and also passed to notifyObservers;
     * ACCOUNT_ADDED, ACCOUNT_REMOVED, METRICS_CHANGED and RECOMMENDATIONS_CHANGED are posted only
     * here.
     */
    @JvmField
    val userEvents: TypedBus<UserEvent, Message>
    @JvmField
    val itemActions: TypedBus<ItemActionBusMessage, ItemActionMessage>
    /**
     * Carries the hidden-item messages from hideItem, postItemHidden and the mute methods.
     */
    @JvmField
    val busMessages: TypedBus<UserBusMessage, UserBusMessage.Type>
    /**
     * Observers passed to sync. setSyncStatus removes them after the next SYNC_FAILED or
     * SYNC_SUCCEEDED, so each one hears a single result and then nothing more.
     */
    private val syncObservers: ArrayList<Observer<User, Message, Any>>
    /**
     * "0" means the user has no server identity. isActiveUser counts null as active, while hasUid
     * does not.
     */
    @JvmField
    var uid: String? = null
    /**
     * Attached to each section that is loaded or added, and detached by removeSection. A RELOGIN
     * message builds a SectionReloginHandler for that section with the message's argument.
     */
    @JvmField
    internal val sectionObserver: Observer<Section, Section.Message, Any>
    private var showStatusUpdates: Boolean = false
    /**
     * The last status given to setSyncStatus. SYNC_STARTED blocks a second down sync.
     */
    private var lastSyncMessage: Message? = null
    /** Set while a caller sends the pending state itself; no timed upload is scheduled. */
    @JvmField
    var suppressSync: Boolean = false
    /** Open update batches (beginUpdate without syncState yet); uploads wait for them. */
    private val updatesInProgress = AtomicInteger()

    /**
     * The steps run in this order: the state row and state, then the accounts, then the magazine
     * read handed to runInBackground, then the sections. loadSections drops private sections whose
     * service has no account, so the accounts have to be loaded before it.
     */
    init {
        FlipboardManager.getInstance()
        prefs = FlipboardManager.getSharedPreferences()
        userEvents = TypedBus()
        itemActions = TypedBus()
        busMessages = TypedBus()
        syncObservers = ArrayList()
        if (!TextUtils.isEmpty(initialUid) && initialUid != "0") {
            Crashlytics.b(initialUid)
        } else if (!TextUtils.isEmpty(this.uid) && this.uid != "0") {
            Crashlytics.b(null)
        }
        this.uid = initialUid
        this.sectionObserver = object : Observer<Section, Section.Message, Any> {
            override fun onEvent(section: Section, message: Section.Message, arg: Any?) {
                if (message == Section.Message.RELOGIN) {
                    SectionReloginHandler(this, section, arg)
                }
            }
        }
        // Makes sure a userstate row exists for this uid, because the later writes of syncNeeded
        // and lastRefresh only update a row and never insert one.
        createUserStateRow()
        if (isActiveUser) {
            this.flipboardManager.runDatabaseTask("userstate", true, object : DbTask() {
                override fun run() {
                    query("SELECT * FROM userstate where uid = ?", this@User.uid)
                    if (cursor.moveToNext()) {
                        User.log.debug("cursor count: %d", cursor.count)
                        val bytes = getBlob("state")
                        if (bytes != null) {
                            this@User.currentState = Json.fromJson(bytes, UserState::class.java)
                        }
                        // syncNeeded and lastRefresh are stored in seconds and turned back into ms
                        // here. A zero column gives zero, which means nothing is waiting to
                        // upload.
                        this@User.syncNeededTime = getLong("syncNeeded") * 1000
                        this@User.lastRefresh = getLong("lastRefresh") * 1000L
                        User.log.debug("last refresh: %s", Date(this@User.lastRefresh))
                    }
                }
            })
            // The manager is told about a loaded state only when a row with a state blob was
            // found.
            if (this.currentState != null) {
                log.debug("Revision %d", this.currentState!!.getRevision())
                FlipboardManager.onUserStateChanged(this)
            } else {
                log.debug("No existing user state for: %s", this.uid)
            }
        }
        // Each row becomes an Account built from the cursor. A later row with the same account key
        // replaces the earlier one in the map.
        this.flipboardManager.runDatabaseTask("accounts", true, object : DbTask() {
            override fun run() {
                query("SELECT * FROM ACCOUNTS where uid = ?", this@User.uid)
                while (cursor.moveToNext()) {
                    val account = Account(this@User, this)
                    this@User.accounts[account.getAccountKey()] = account
                    setCrashlyticsUsername(account)
                }
            }
        })
        log.info("Loaded %,d accounts from database", this.accounts.size)
        FlipboardManager.getInstance()
        // The read is handed to runInBackground. The fields are replaced only after the whole read
        // has finished, and then MAGAZINES_CHANGED goes to the bus and to observers, with the
        // user's own list as the argument.
        FlipboardManager.runInBackground(Runnable {
            val user = this@User
            val magazineList = ArrayList<Magazine>()
            val contributorList = ArrayList<Magazine>()
            user.flipboardManager.runDatabaseTask("magazines", object : DbTask() {
                override fun run() {
                    query("SELECT descriptor,contributor FROM magazines WHERE uid = ?", user.uid)
                    while (cursor.moveToNext()) {
                        val magazine = Json.fromJson(getBlob("descriptor"), Magazine::class.java)
                        if (magazine != null) {
                            // A nonzero contributor column files the row as a magazine the user
                            // contributes to. Rows whose descriptor does not parse are skipped.
                            if (getLong("contributor") != 0L) {
                                contributorList.add(magazine)
                            } else {
                                magazineList.add(magazine)
                            }
                        }
                    }
                }
            })
            user.userMagazines = magazineList
            user.contributedMagazines = contributorList
            log.info("Loaded " + user.userMagazines!!.size + " magazines and " + user.contributedMagazines!!.size + " contributor magazines from database")
            this@User.userEvents.post(UserEvent(Message.MAGAZINES_CHANGED, this@User, null as Section?))
            this@User.notifyObservers(Message.MAGAZINES_CHANGED, this@User.userMagazines)
        })
        loadSections()
        // A change from an earlier run was never uploaded. updateState(null) builds a new
        // pendingState from the loaded sections and, when its gates allow, schedules the upload.
        if (this.syncNeededTime > 0L) {
            updateState(null)
        }
        val sharedPreferences = FlipboardManager.getSharedPreferences()
        this.showStatusUpdates = sharedPreferences.getBoolean("show_status_updates", true)
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        // Seeds the sync status: SYNC_SUCCEEDED when a state was loaded, SYNC_FAILED otherwise.
        // Because it is never SYNC_STARTED, the first sync call is not refused.
        this.lastSyncMessage = if (hasState()) Message.SYNC_SUCCEEDED else Message.SYNC_FAILED
        // Only a user with a "flipboard" account gets the notifications section here.
        // getNotificationsSection creates it later, on demand, for any user whose uid is not "0".
        if (!isNewUser) {
            createNotificationsSection()
        }
        // A one-time pass: the preference flag is set first, then the items column of every
        // section row of this uid is nulled through runInBackground. Later constructions skip this
        // step.
        if (!sharedPreferences.getBoolean("has_cleared_old_item_storage", false)) {
            sharedPreferences.edit().putBoolean("has_cleared_old_item_storage", true).apply()
            FlipboardManager.getInstance()
            FlipboardManager.runInBackground(Runnable {
                val user = this@User
                user.flipboardManager.runDatabaseTask("sections", object : DbTask() {
                    override fun run() {
                        val values = ContentValues()
                        values.put("items", null as ByteArray?)
                        update(values, "uid = ?", arrayOf(user.uid))
                    }
                })
            })
        }
    }

    /**
     * Returns an empty list when the service is null, when no account has it, or when its
     * UserService has no links.
     */
    fun getLinks(service: String?): List<WebLink> {
        var list: List<WebLink> = Collections.emptyList()
        if (service != null) {
            val account = getAccount(service)
            if (account != null && account.userService != null && account.userService.getLinks() != null) {
                list = account.userService.getLinks()
            }
        }
        return list
    }

    /**
     * Null when the state, its payload or its data is missing.
     */
    val replyMessage: String?
        get() {
            if (currentState != null && currentState!!.state != null && currentState!!.state.data != null) {
                return currentState!!.state.data.rateMeReply
            }
            return null
        }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        if (key == "show_status_updates") {
            this.showStatusUpdates = preferences.getBoolean("show_status_updates", true)
        }
    }

    /**
     * For a user that already has a uid, this only checks the value: the same uid returns, any
     * other uid throws. For a "0" user it adopts the uid, rewrites the uid of every followed
     * section row, creates and saves the state row, and builds the notifications section before
     * asking for the unread count, which needs that section.
     */
    fun updateUid(newUid: String) {
        require(newUid != "0") { "cannot set a user's uid to 0" }
        if (isActiveUser) {
            if (this.uid != newUid) {
                throw IllegalArgumentException(Format.format("warning new uid doesn't match existing: %s vs %s", newUid, this.uid))
            }
            return
        }
        this.uid = newUid
        Crashlytics.b(newUid)
        this.flipboardManager.runDatabaseTask("sections", true, object : DbTask() {
            override fun run() {
                val values = ContentValues()
                values.put("uid", newUid)
                // One argument array is reused for every row; update reports whether a row was
                // changed.
                val args = arrayOfNulls<String>(1)
                for (section in this@User.sections) {
                    args[0] = section.id.toString()
                    if (update(values, "id = ?", args)) {
                        User.log.debug("update user for section %s", section.getTitle())
                    } else {
                        User.log.error("failed to update section uid: %s", newUid)
                    }
                }
            }
        })
        // The manager hears of the new uid before the state row is created. saveState inserts a
        // row itself if its update finds none.
        this.flipboardManager.onUidChanged(this)
        createUserStateRow()
        saveState()
        createNotificationsSection()
        updateUnreadCount()
        // A uid given before any launch has been counted is reported as an account created on the
        // first launch.
        if (LaunchCounter.getCount() == 0) {
            AccountHelper.onAccountCreated("firstlaunch")
        }
    }

    private fun createNotificationsSection() {
        this.notificationsFeed = Section(Section.NOTIFICATIONS_REMOTE_ID, null, null, "flipboard", null, false)
        this.notificationsFeed!!.isNotifications = true
    }

    /**
     * True while no account has the service "flipboard". Such a user skips uploads during the
     * first run, and fetchMagazines does nothing for it.
     */
    val isNewUser: Boolean
        get() = getAccount("flipboard") == null

    /**
     * Only "0" is inactive; a null uid counts as active here, unlike in hasUid.
     */
    val isActiveUser: Boolean
        get() = this.uid != "0"

    /**
     * Null for uid "0"; otherwise the section is built on first use and then reused.
     */
    fun getNotificationsSection(): Section? {
        if (isActiveUser) {
            if (this.notificationsFeed == null) {
                createNotificationsSection()
            }
            return this.notificationsFeed
        }
        return null
    }

    /**
     * Does nothing without a notifications section. The count is read for that section's remote id
     * on an io thread; a failure is only logged and leaves unreadCount unchanged.
     */
    fun updateUnreadCount() {
        if (getNotificationsSection() == null) {
            return
        }
        FlipboardManager.getInstance().getFlapClient().getApi().getUnreadCount("flipboard").subscribeOn(Schedulers.io()).doOnNext { response: UnreadNotificationsResponse ->
            this@User.unreadCount = response.getUnreadCount(this@User.notificationsFeed!!.tocSection.getRemoteid())
            this@User.userEvents.post(UserEvent(Message.UNREAD_NOTIFICATIONS_UPDATED, this@User, null as Section?))
            this@User.notifyObservers(Message.UNREAD_NOTIFICATIONS_UPDATED, null)
        }.doOnError { e -> Log.main.debug("Error updating notification count: %s", e.message) }.subscribe(ObserverAdapter<UnreadNotificationsResponse>())
    }

    /**
     * Posts UNREAD_NOTIFICATIONS_UPDATED on the bus only when the count was nonzero. Unlike
     * updateUnreadCount, it does not call notifyObservers.
     */
    fun clearUnreadCount() {
        if (this.unreadCount != 0) {
            this.unreadCount = 0
            this.userEvents.post(UserEvent(Message.UNREAD_NOTIFICATIONS_UPDATED, this, null as Section?))
        }
    }

    fun hasSections(): Boolean = this.sections.isNotEmpty()

    private fun hasState(): Boolean = this.currentState != null

    /**
     * A linear scan of the account map in which the first account whose service equals the
     * argument wins. The map's order is not defined, so when two accounts share a service, either
     * one may come back.
     */
    fun getAccount(service: String?): Account? {
        for (account in this.accounts.values) {
            val accountService = account.getService()
            if (accountService != null && accountService == service) {
                return account
            }
        }
        return null
    }

    fun getScreenName(service: String?): String? {
        val account = getAccount(service)
        return if (account != null) account.userService.getScreenname() else null
    }

    fun isLoggedIn(service: String?): Boolean = getAccount(service) != null

    /**
     * Brings the account map in line with the server. Accounts whose key is missing from both
     * lists are removed first, then each listed service is saved, with the read-later ones
     * flagged. Example: the server lists service s with user id 42, giving the key "s:42"; a local
     * account keyed "s:7" is removed and the new one is saved.
     */
    fun updateAccounts(services: List<UserService>?, readLaterServices: List<UserService>?) {
        val keys = HashSet<String>(30)
        if (services != null) {
            for (userService in services) {
                keys.add(userService.getService() + ":" + userService.getUserid())
            }
        }
        if (readLaterServices != null) {
            for (userService in readLaterServices) {
                keys.add(userService.getService() + ":" + userService.getUserid())
            }
        }
        // Removal candidates are collected first, so the map does not change while it is being
        // walked.
        val removed = ArrayList<Account>(this.accounts.size)
        for ((key, value) in this.accounts) {
            if (!keys.contains(key)) {
                removed.add(value)
            }
        }
        removeAccounts(removed)
        // i counts through readLaterServices in the second loop; i2 serves the first.
        var i = 0
        if (services != null) {
            val length = services.size
            var i2 = 0
            while (i2 < length) {
                val userService = services[i2]
                val existing = findService(userService.getService())
                // A service is saved when no stored UserService of the same name is found, or when
                // the one found is equal to it; in the equal case saveAccount then skips the write
                // if nothing was modified.
                if (existing == null || existing == userService) {
                    saveAccount(Account(this, userService))
                }
                i2++
            }
        }
        if (readLaterServices != null) {
            val size = readLaterServices.size
            while (i < size) {
                val userService = readLaterServices[i]
                val existing = findService(userService.getService())
                if (existing == null || existing == userService) {
                    saveAccount(Account(this, userService, true))
                }
                i++
            }
        }
    }

    private fun findService(service: String?): UserService? {
        var i = 0
        while (i < this.accounts.size) {
            @Suppress("UNCHECKED_CAST")
            val account = (this.accounts as Map<Any?, Account>)[i]
            if (account != null) {
                val userService = account.userService
                if (userService != null && userService.getService() != null && userService.getService().equals(service, ignoreCase = true)) {
                    return userService
                }
            }
            i++
        }
        return null
    }

    /**
     * Tries the id as given, then the same id with the "auth/" prefix toggled: "auth/a/b" is
     * retried as "a/b", and "a/b" as "auth/a/b". A null id gives null.
     */
    fun findSection(remoteId: String?): Section? {
        if (remoteId != null) {
            val section = findSectionExact(remoteId)
            return section ?: findSectionExact(if (remoteId.startsWith("auth/")) remoteId.substring(5) else "auth/" + remoteId)
        }
        return null
    }

    /**
     * Search order: notifications, unsubscribed sections, subscribed sections, then the favorites.
     */
    private fun findSectionExact(remoteId: String?): Section? {
        if (remoteId == null) {
            return null
        }
        // getNotificationsSection creates the notifications section when it is missing, so a
        // lookup can build it as a side effect.
        val notifications = getNotificationsSection()
        if (notifications != null && remoteId == notifications.tocSection.getRemoteid()) {
            return notifications
        }
        for (section in this.unsubscribedSections) {
            if (remoteId == section.tocSection.getRemoteid()) {
                return section
            }
        }
        for (section in this.sections) {
            if (remoteId == section.tocSection.getRemoteid()) {
                return section
            }
        }
        return FavoriteSections.findSection(remoteId)
    }

    fun getSection(remoteId: String?): Section = getSection(remoteId, null, null, "flipboard", null)

    /**
     * Never returns null. An unknown id gets a new Section kept in unsubscribedSections, not
     * followed; following it needs addSection.
     */
    fun getSection(remoteId: String?, sectionId: String?, title: String?, service: String?, image: String?): Section {
        var section = findSection(remoteId)
        if (section == null) {
            section = Section(remoteId, sectionId, title, service, image, false)
            addUnsubscribedSection(section)
        }
        return section
    }

    fun getSection(link: FeedSectionLink): Section {
        var section = findSection(link.remoteid)
        if (section == null) {
            section = Section(link)
            addUnsubscribedSection(section)
        }
        return section
    }

    /**
     * The map lookup and the write run inside one database task. The row keeps only descriptor and
     * metaData, and every other column is set to null. A stored account hands its row id and meta
     * to the new one, and an unmodified account equal to the stored one is not written at all.
     */
    fun saveAccount(account: Account) {
        this.flipboardManager.runDatabaseTask("accounts", true, object : DbTask() {
            override fun run() {
                val values = ContentValues()
                // The account already stored under the same key, or null for an account not seen
                // before.
                val existing = this@User.accounts[account.getAccountKey()]
                values.put("uid", this@User.uid)
                values.put("descriptor", Json.toJsonBytes(account.userService))
                values.put("service", null as ByteArray?)
                values.put("serviceId", null as ByteArray?)
                values.put("name", null as ByteArray?)
                values.put("screenName", null as ByteArray?)
                values.put("email", null as ByteArray?)
                values.put("image", null as ByteArray?)
                values.put("profile", null as ByteArray?)
                values.put("metaData", Json.toJsonBytes(account.meta))
                if (existing != null) {
                    account.accountId = existing.accountId
                    account.meta = existing.meta
                    // Returning here also skips the username update and the push registration
                    // below.
                    if (!account.meta.modified && existing == account) {
                        return
                    }
                    update(values, "id = ?", arrayOf(existing.accountId.toString()))
                    User.log.debug("Updated account: %s:%s", account.getService(), existing.accountId)
                    this@User.accounts[account.getAccountKey()] = account
                } else {
                    // insert gives the new row id. A negative id is not logged as added, but the
                    // account still enters the map and ACCOUNT_ADDED is still posted.
                    account.accountId = insert(values).toInt()
                    if (account.accountId >= 0) {
                        User.log.info("added account: %s", account)
                    }
                    this@User.accounts[account.getAccountKey()] = account
                    this@User.userEvents.post(UserEvent(Message.ACCOUNT_ADDED, this@User, account))
                    // Private followed sections of the new account's service are marked with
                    // needsUpdate.
                    this@User.markPrivateSectionsNeedRefresh(account)
                }
                account.meta.modified = false
                setCrashlyticsUsername(account)
                // Saving the "flipboard" account also starts push registration.
                if ("flipboard" == account.getService()) {
                    PushRegistration.register()
                }
            }
        })
    }

    /** Removes the user's account of the service, on the server and here. */
    fun removeAccount(service: String) {
        // An unknown service returns without a request. Otherwise the server removal is started
        // before the local row and map entry are dropped.
        val account = getAccount(service) ?: return
        this.flipboardManager.flap.removeService(this, service)
        removeAccounts(listOf(account))
    }

    /**
     * Each account loses its row by accountId and its map entry, and one ACCOUNT_REMOVED event is
     * posted per account, with no account attached to it.
     */
    fun removeAccounts(list: List<Account>) {
        this.flipboardManager.runDatabaseTask("accounts", true, object : DbTask() {
            override fun run() {
                val args = arrayOfNulls<String>(1)
                for (account in list) {
                    args[0] = account.accountId.toString()
                    User.log.debug("removing account: %s", account)
                    delete("id = ?", args)
                    this@User.accounts.remove(account.getAccountKey())
                    clearCrashlyticsUsername(account)
                    this@User.userEvents.post(UserEvent(Message.ACCOUNT_REMOVED, this@User, null as Section?))
                }
            }
        })
    }

    /**
     * Calls back for every private section of the service, followed ones first and then
     * unsubscribed ones. The callback must not change unsubscribedSections, because that plain
     * list is being iterated.
     */
    private fun forEachPrivateSection(service: String, callback: Callback<Section>) {
        for (section in this.sections) {
            if (section.tocSection.get_private() && service == section.getService()) {
                callback.call(section)
            }
        }
        for (section in this.unsubscribedSections) {
            if (section.tocSection.get_private() && service == section.getService()) {
                callback.call(section)
            }
        }
    }

    /**
     * Private sections of the service are split during the walk. Unsubscribed ones are simply
     * dropped from their list, while followed ones go through removeSection, so the database row,
     * positions, events and upload follow. Collecting them first keeps both lists unchanged during
     * the walk.
     */
    fun removeSectionsForService(service: String) {
        val toRemove = ArrayList<Section>()
        val toDrop = ArrayList<Section>()
        forEachPrivateSection(service, object : Callback<Section> {
            override fun call(section: Section) {
                if (this@User.unsubscribedSections.contains(section)) {
                    toDrop.add(section)
                    return
                }
                toRemove.add(section)
            }
        })
        for (section in toDrop) {
            this.unsubscribedSections.remove(section)
        }
        for (section in toRemove) {
            removeSection(section)
        }
    }

    /**
     * A revision that differs from ours, or having no state at all, starts a down sync; sync
     * itself refuses while local changes are pending.
     */
    fun checkRevision(revision: Int) {
        if (this.currentState == null || revision != this.currentState!!.getRevision()) {
            log.debug("revision mismatch: syncing")
            sync(null)
        }
    }

    // Applies a local state change and, if anything changed, schedules an upload of the new state
    fun updateState(condition: SyncCondition?): Boolean {
        // Everything in this block runs under syncLock, including the condition, so its changes to
        // sections or state cannot interleave with another update or with the timer taking
        // pendingState.
        synchronized(this.syncLock) {
            // A null condition counts as a change. The condition runs before any gate, so its edit
            // stays in memory even when nothing is uploaded.
            val changed = condition == null || condition.isSatisfied()
            // Returns the condition's result without building a state in three cases: the user is
            // new on the first run or has uid "0" (unless alwaysSync is set), a server state is
            // being applied, or nothing changed.
            if ((!this.alwaysSync && (FlipboardManager.getInstance().isFirstRun() && isNewUser || !isActiveUser)) || this.applyingServerState || !changed) {
                return changed
            }
            // With one section or none, no state is built and false is returned even if the
            // condition changed something. This path therefore never uploads a list that holds
            // only cover stories or nothing at all.
            if (this.sections.size <= 1) {
                log.warning("not sync'ng after state change: there's only %d sections on client!", this.sections.size)
                return false
            }
            // The new state starts from currentState under this uid and receives the toc entry of
            // every followed section except cover stories, in list order. createNewState parses
            // uid as a Long, so the uid must be numeric here.
            this.pendingState = createNewState()
            this.syncNeededTime = System.currentTimeMillis()
            for (section in this.sections) {
                if (section !== this.coverStoriesSection) {
                    this.pendingState!!.addSection(section.tocSection)
                }
            }
            // When offline, no timer is set and the syncNeeded column is not written. pendingState
            // waits for a later updateState, flushPendingSync or flushState.
            if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                return true
            }
            // While sync is suppressed or an update batch runs, the pending state waits for
            // syncState or flushPendingSync.
            if (this.suppressSync || this.updatesInProgress.get() > 0) {
                return true
            }
            // Each change restarts the 5000 ms timer, so edits close together go up as one state.
            // Example: changes at 0 s, 2 s and 4 s upload once, near 9 s, carrying all three.
            scheduleSync(5000L)
        }
        // The change time reaches the database only on this scheduling path; it is stored in
        // seconds, outside the lock.
        this.flipboardManager.runDatabaseTask("userstate", true, object : DbTask() {
            override fun run() {
                val values = ContentValues()
                values.put("syncNeeded", this@User.syncNeededTime / 1000L)
                update(values, "uid = ?", arrayOf(this@User.uid))
            }
        })
        return true
    }

    /**
     * Uploads a waiting state after 100 ms instead of the usual 5000 ms; with nothing pending it
     * does nothing.
     */
    fun flushPendingSync() {
        if (this.pendingState != null) {
            scheduleSync(100L)
        }
    }

    /**
     * Replaces any earlier timer. When the task fires, it returns if the network is down, leaving
     * pendingState for a later call. Otherwise, under the lock, it takes and clears pendingState
     * and syncNeededTime before starting the upload, so later edits build a fresh state.
     */
    private fun scheduleSync(delay: Long) {
        synchronized(this.syncLock) {
            // The old task is cancelled even when nothing is pending.
            if (this.syncTask != null) {
                this.syncTask!!.cancel()
            }
            if (this.pendingState == null) {
                return
            }
            this.syncTask = object : TimerTask() {
                override fun run() {
                    if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                        return
                    }
                    synchronized(this@User.syncLock) {
                        // A task that was replaced or cleared while it waited for the lock stops
                        // here, so only the newest timer sends.
                        if (this !== this@User.syncTask) {
                            return
                        }
                        this@User.syncTask = null
                        val state = this@User.pendingState
                        this@User.pendingState = null
                        this@User.syncNeededTime = 0L
                        sendState(this@User, state)
                    }
                }
            }
            this.flipboardManager.timer.schedule(this.syncTask, delay)
        }
    }

    /**
     * Cancels a scheduled timer but leaves pendingState as it is, and nothing is sent until the
     * result is subscribed. On success, the sent state becomes currentState with the server's
     * revision, is saved, and SYNC_SUCCEEDED is reported. A result without success rebuilds and
     * reschedules the pending state, and an error reports SYNC_FAILED.
     */
    fun putState(state: UserState): Observable<UserState> {
        synchronized(this.syncLock) {
            if (this.syncTask != null) {
                this.syncTask!!.cancel()
            }
        }
        val flapClient = FlipboardManager.getInstance().getFlapClient()
        val observable = Observable.just(state)
        val putObservable: Observable<UserState> = RxUtil.wrap(observable).flatMap(UserStateUploader(flapClient))
        return putObservable.doOnNext { result ->
            if (result.userid > 0L && !isActiveUser) {
                updateUid(result.userid.toString())
            }
            if (result.success) {
                currentState = state
                log.debug("put state succeeded: revision %s => %s", currentState!!.state.revision, result.revision)
                // The server's revision replaces the one the state was sent with, so the next down
                // sync and checkRevision compare against it.
                currentState!!.state.revision = result.revision
                saveState()
                setSyncStatus(Message.SYNC_SUCCEEDED)
                // Every followed section gets its list index as its position, walking from the
                // end. Example: [cover, A, B] gets 0, 1 and 2.
                var size = sections.size
                while (--size >= 0) {
                    val section = sections[size]
                    if (section.position != size) {
                        section.position = size
                    }
                }
                return@doOnNext
            }
            log.debug("put state failed: %s", result)
            // The always-true condition makes updateState build and schedule the state again from
            // the current sections, subject to its other gates.
            updateState(object : SyncCondition {
                override fun isSatisfied(): Boolean {
                    return true
                }
            })
        }.doOnError { e ->
            log.debug("PutState failure: %s", e)
            setSyncStatus(Message.SYNC_FAILED)
        }
    }

    fun sync() {
        sync(null)
    }

    /**
     * The observer is registered before any check, so even the immediate SYNC_FAILED below reaches
     * it; setSyncStatus removes it after that one result.
     */
    fun sync(observer: Observer<User, Message, Any>?) {
        if (observer != null) {
            synchronized(this.syncObservers) {
                this.syncObservers.add(observer)
                addObserver(observer)
            }
        }
        // Local changes are waiting to upload, so the server state is not fetched and SYNC_FAILED
        // is reported.
        if (this.pendingState != null) {
            setSyncStatus(Message.SYNC_FAILED)
            return
        }
        if (!isActiveUser) {
            setSyncStatus(Message.SYNC_FAILED)
            return
        }
        // A down sync is already running. The new observer stays registered and hears that sync's
        // result.
        if (this.lastSyncMessage == Message.SYNC_STARTED) {
            Log.main.info("Not doing a down sync: one is already running")
            return
        }
        setSyncStatus(Message.SYNC_STARTED)
        // Asks for the state relative to our revision, or -1 when we have none. A reply without
        // success becomes an error and SYNC_FAILED. An empty reply while we hold a state, or a
        // revision older than ours, makes us upload ours; an empty reply with no local state
        // changes nothing; anything else is applied. Example: with local revision 12, server
        // revision 10 triggers an upload and 13 is applied.
        FlipboardManager.getInstance().getFlapClient().getApi().getUserState(if (this.currentState == null) -1 else this.currentState!!.getRevision()).subscribeOn(Schedulers.io()).doOnNext { state: UserState ->
            if (!state.success) {
                throw RuntimeException(state.errormessage)
            }
            if (state.empty()) {
                if (this@User.currentState != null) {
                    this@User.updateState(null)
                }
            } else if (state.getRevision() < this@User.getRevision()) {
                this@User.updateState(null)
            } else {
                this@User.applyState(state)
            }
            this@User.setSyncStatus(Message.SYNC_SUCCEEDED)
        }.doOnError { e ->
            log.debug("GetState failure: %s", e)
            this@User.setSyncStatus(Message.SYNC_FAILED)
        }.subscribe(ObserverAdapter<UserState>())
    }

    /**
     * Runs inside runInBackground. A waiting state is taken under the lock, its timer is
     * cancelled, the fields are cleared, and the state is sent at once. With nothing waiting, the
     * manager switches to this user if its current user has another uid.
     */
    fun flushState() {
        FlipboardManager.runInBackground(Runnable {
            val state = synchronized(this.syncLock) {
                val pending = this.pendingState
                if (pending != null) {
                    this.syncTask?.cancel()
                    this.syncTask = null
                    this.pendingState = null
                    this.syncNeededTime = 0L
                }
                pending
            }
            if (state != null) {
                sendState(this, state)
                return@Runnable
            }
            if (this.uid != this.flipboardManager.getUser().uid) {
                this.flipboardManager.switchUser(this)
            }
        })
    }

    /**
     * interval is in ms. Returns false when the last refresh is too recent, the network is down,
     * or the network is paused; otherwise it marks the refresh now and returns true. Example: with
     * an interval of 600000 and a last refresh 300 s ago, it logs 300 sec and returns false.
     */
    fun tryRefresh(interval: Long): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        if (currentTimeMillis - this.lastRefresh < interval) {
            log.debug("not performing refresh cover stories: only %,d sec since last", (currentTimeMillis - this.lastRefresh) / 1000L)
            return false
        } else if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            log.debug("network not connected")
            return false
        } else if (FlipboardManager.getInstance().getNetworkManager().isPaused()) {
            return false
        } else {
            markRefreshed()
            return true
        }
    }

    /**
     * Stores the time in memory at once, and in the userstate row as whole seconds.
     */
    fun markRefreshed() {
        this.lastRefresh = System.currentTimeMillis()
        this.flipboardManager.runDatabaseTask("userstate", true, object : DbTask() {
            override fun run() {
                val values = ContentValues()
                values.put("lastRefresh", this@User.lastRefresh / 1000L)
                update(values, "uid = ?", arrayOf(this@User.uid))
            }
        })
    }

    /**
     * True only when a state exists, the network is not paused, and at least 120000 ms have passed
     * since the last fetchUserInfo.
     */
    fun shouldFetchUserInfo(now: Long): Boolean = if (hasState()) !FlipboardManager.getInstance().getNetworkManager().isPaused() && now - this.lastUserInfoFetch >= 120000L else false

    /**
     * With a pending state, the callback gets null at once and no request is made, so server data
     * cannot replace unsent edits. Otherwise the privacy flag, accounts, magazines, state and
     * statistics are taken from a non-empty reply. The callback gets null after success and
     * failure alike.
     */
    fun fetchUserInfo(callback: Flap.Callback<Any>?) {
        if (this.pendingState != null) {
            callback?.onResult(null)
            return
        }
        this.lastUserInfoFetch = System.currentTimeMillis()
        FlipboardManager.getInstance().getFlapClient().getApi().userInfo(getRevision()).subscribeOn(Schedulers.io()).subscribe(object : ObserverAdapter<UserInfo>() {
            override fun onNext(result: UserInfo) {
                val info = result.get()
                if (!info.empty()) {
                    this@User.privateProfile = info.privateProfile
                    this@User.updateAccounts(info.myServices, info.myReadLaterServices)
                    this@User.setMagazines(info.magazines)
                    this@User.applyState(UserState(info))
                    // Statistics are replaced and saved only when the reply carries them and they
                    // differ from the stored ones.
                    if (info.userState != null && info.userState != this@User.currentState!!.statistics) {
                        this@User.currentState!!.statistics = info.userState
                        this@User.saveState()
                    }
                }
                callback?.onResult(null)
            }

            override fun onError(e: Throwable) {
                Log.main.info("failure: %s", e.message)
                callback?.onResult(null)
            }
        })
    }

    /**
     * Every status goes to observers. SYNC_FAILED and SYNC_SUCCEEDED also detach every observer
     * registered through sync.
     */
    internal fun setSyncStatus(message: Message) {
        this.lastSyncMessage = message
        notifyObservers(message, null)
        if (message != Message.SYNC_FAILED && message != Message.SYNC_SUCCEEDED) {
            return
        }
        synchronized(this.syncObservers) {
            for (observer in this.syncObservers) {
                removeObserver(observer)
            }
            this.syncObservers.clear()
        }
    }

    /**
     * Inserts a row holding only the uid when none exists, so updateState and markRefreshed have a
     * row to update. Skipped for uid "0".
     */
    private fun createUserStateRow() {
        if (!isActiveUser) {
            return
        }
        this.flipboardManager.runDatabaseTask("userstate", true, object : DbTask() {
            override fun run() {
                query("select uid from userstate where uid = ?", this@User.uid)
                if (!cursor.moveToNext()) {
                    val values = ContentValues()
                    values.put("uid", this@User.uid)
                    insert(values)
                    User.log.debug("created userstate for uid=%s", this@User.uid)
                }
            }
        })
    }

    /**
     * Writes the state blob and syncNeeded in seconds. When the update matches no row, a new row
     * with the uid is inserted instead.
     */
    internal fun saveState() {
        if (!isActiveUser) {
            return
        }
        this.flipboardManager.runDatabaseTask("userstate", true, object : DbTask() {
            override fun run() {
                val values = ContentValues()
                values.put("state", Json.toJsonBytes(this@User.currentState))
                values.put("syncNeeded", this@User.syncNeededTime / 1000L)
                if (update(values, "uid = ?", arrayOf(this@User.uid))) {
                    User.log.info("updated user state in db")
                    return
                }
                values.put("uid", this@User.uid)
                insert(values)
                User.log.info("inserted user state in db")
            }
        })
    }

    /**
     * Returns -1 when no state is held; sync sends this same value to ask for the full state.
     */
    fun getRevision(): Int {
        return if (this.currentState == null) -1 else this.currentState!!.getRevision()
    }

    /**
     * With a null account, every followed section of a service other than "flipboard" that the
     * user is logged in to is marked. With an account, only the private followed sections of its
     * service are marked. Unsubscribed sections are not touched.
     */
    internal fun markPrivateSectionsNeedRefresh(account: Account?) {
        for (section in this.sections) {
            if (account == null) {
                if ("flipboard" != section.getService() && isLoggedIn(section.getService())) {
                    section.needsUpdate = true
                }
                continue
            }
            if (section.tocSection.get_private() && section.getService() == account.getService()) {
                section.needsUpdate = true
            }
        }
    }

    /**
     * Takes a state from the server. A state without a payload is reported. The same revision only
     * marks sections for update, and an unmodified state with a lower revision only copies that
     * revision. A state without toc sections is reported. Otherwise the state is stored, and the
     * followed sections are brought in line with its list while applyingServerState keeps the
     * updateState calls inside from uploading it back.
     */
    internal fun applyState(newState: UserState) {
        if (newState.state == null) {
            ErrorReporter.report(IllegalStateException("State is null when trying to save it"), null)
            return
        }
        val revision = getRevision()
        if (newState.getRevision() == revision) {
            log.debug("sync not required: revision %d", revision)
            markPrivateSectionsNeedRefresh(null)
            return
        }
        if (newState.state.unmodified && newState.getRevision() < revision) {
            log.debug("sync weirdness: got back unmodified, with different revision: old %d, new %d", revision, newState.getRevision())
            ErrorReporter.report(IllegalStateException("State is unmodified, but the revision is different"), null)
            // Only the revision number is taken; the sections and other data stay as they are.
            this.currentState!!.state.revision = newState.state.revision
            return
        }
        if (newState.state.data != null && newState.state.data.tocSections != null && !newState.state.data.tocSections.isEmpty()) {
            this.currentState = newState
            this.syncNeededTime = 0L
            // The state is saved before any section is touched.
            saveState()
            val remoteIds = HashSet<String>()
            for (tocSection in newState.state.data.tocSections) {
                remoteIds.add(tocSection.getRemoteid())
            }
            log.debug("sync: server sections: %s", remoteIds)
            if (remoteIds.size == 0) {
                log.warning("refusing to nuke all my sections on a user sync: %s", newState)
                return
            }
            this.applyingServerState = true
            FlipboardManager.getInstance()
            try {
                // Walks backward so that removals do not shift the indexes still to visit. Library
                // sections and sections the server lists are kept; removeSection refuses cover
                // stories, so it stays as well. Positions are not renumbered here.
                var size = this.sections.size
                while (--size >= 0) {
                    val section = this.sections[size]
                    if (!section.tocSection.isLibrarySection() && !remoteIds.contains(section.tocSection.getRemoteid()) && !remoteIds.contains(section.tocSection.getRemoteid())) {
                        removeSection(section, false, false, null)
                        continue
                    }
                    log.debug("keep section %s", section)
                }
                val iterator = newState.state.data.tocSections.iterator()
                var moved = false
                var added = false
                // Server sections take positions from 1 in server order, leaving 0 for cover
                // stories. addSection returns the existing match for a known section and adds a
                // new one only when the section is unknown. Example: server list [A, B] with B
                // already followed at position 3 adds A at 1 and moves B to 2.
                var position = 1
                while (iterator.hasNext()) {
                    val tocSection = iterator.next()
                    val newSection = Section(tocSection)
                    val section = addSection(newSection, position, false, false, false, null, null)
                    val isNew = section === newSection
                    added = added or isNew
                    // A changed position is saved to the database right away and marks the list
                    // for sorting.
                    if (section.position != position) {
                        section.position = position
                        saveSection(section)
                        moved = true
                    }
                    if (isNew) {
                        section.needsUpdate = true
                    }
                    position++
                }
                // A move sorts the list and announces the new order, while additions alone only
                // announce it. New sections are then fetched in one call.
                if (moved) {
                    sortSections()
                    eventBus.post(TocChangedEvent(this, '\u0000'))
                } else if (added) {
                    eventBus.post(TocChangedEvent(this, '\u0000'))
                }
                if (added) {
                    FlipboardManager.getInstance()
                    FlipboardManager.fetchSections(this.sections)
                }
                FlipboardManager.onUserStateChanged(this)
            } finally {
                this.applyingServerState = false
            }
            return
        }
        ErrorReporter.report(IllegalStateException("State from the server is not acceptable"), Json.toJson(newState))
    }

    /**
     * Reads this uid's section rows. Only the first cover-stories row is kept. Private sections
     * whose service has no account are collected as orphans, and library sections are deleted from
     * the table and left out of the list. The rest enter sections and, apart from cover stories,
     * are marked as in the toc.
     */
    private fun loadSections() {
        val orphaned = ArrayList<Section>()
        val manager = FlipboardManager.getInstance()
        manager.runDatabaseTask("sections", true, object : DbTask() {
            override fun run() {
                query("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ?", this@User.uid)
                while (cursor.moveToNext()) {
                    val section = Section.fromCursor(this)
                    if (section != null) {
                        if (section.isCoverStories()) {
                            if (this@User.coverStoriesSection != null) {
                                continue
                            }
                            this@User.coverStoriesSection = section
                        } else if (section.tocSection.get_private() && !this@User.isLoggedIn(section.getService())) {
                            orphaned.add(section)
                            continue
                        }
                        if (section.tocSection.isLibrarySection()) {
                            FlipboardManager.getInstance().runDatabaseTask("sections", true, object : DbTask() {
                                override fun run() {
                                    delete("id = ?", arrayOf(section.id.toString()))
                                }
                            })
                        } else {
                            if (!section.isCoverStories()) {
                                section.inToc = true
                            }
                            this@User.sections.add(section)
                        }
                        section.addObserver(this@User.sectionObserver)
                    }
                }
            }
        })
        log.info("Loaded %d sections from database: coverStories = %s", this.sections.size, this.coverStoriesSection)
        // No cover-stories row was found, so one is created, handed to addSection through
        // runInBackground, and marked as needing an update.
        if (this.coverStoriesSection == null) {
            this.coverStoriesSection = Section("auth/flipboard/coverstories", null, null, "flipboard", "", true)
            FlipboardManager.getInstance()
            FlipboardManager.runInBackground(Runnable { this@User.addSection(this@User.coverStoriesSection!!, false, true, null, null) })
            this.coverStoriesSection!!.needsUpdate = true
        }
        // The list is sorted by stored pos, then cover stories is forced to index 0 and every
        // section is renumbered by its index. Example: stored cover 3, A 1, B 2 sorts to [A, B,
        // cover] and becomes [cover, A, B] with 0, 1, 2. The new positions are not written to the
        // database here.
        sortSections()
        if (this.coverStoriesSection!!.position != 0) {
            this.sections.remove(this.coverStoriesSection!!)
            this.sections.add(0, this.coverStoriesSection!!)
            val iterator = this.sections.iterator()
            var position = 0
            while (iterator.hasNext()) {
                iterator.next().position = position
                position++
            }
        }
        // The orphans lose their rows, and updateState uploads the list without them.
        if (orphaned.size > 0) {
            manager.runDatabaseTask("sections", true, object : DbTask() {
                override fun run() {
                    val iterator = orphaned.iterator()
                    while (iterator.hasNext()) {
                        delete("id = ?", arrayOf(iterator.next().id.toString()))
                    }
                }
            })
            updateState(null)
        }
        // Announces the loaded list even when nothing changed.
        eventBus.post(TocChangedEvent(this, '\u0000'))
    }

    /**
     * Fetches a static list of default sections keyed by locale. A non-200 reply or a parse
     * failure is reported. Each entry is added as a followed section with a usage event.
     */
    fun addDefaultSections() {
        val observable = FlipboardManager.getInstance().getFlapClient().fetchStaticFile("firstLaunchFeedDirect.json", null, null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext { response ->
            if (response.code() != 200) {
                throw RuntimeException("Unexpected response from flap: " + response.message())
            }
        }.map { response ->
            @Suppress("UNCHECKED_CAST")
            Json.fromJson((response.body() as ResponseBody).byteStream(), object : TypeToken<Map<String, ArrayList<DefaultSectionInfo>>>() {}) as Map<String, ArrayList<DefaultSectionInfo>>
        }
        observable.subscribe(object : SubscriberAdapter<Map<String, ArrayList<DefaultSectionInfo>>>() {
            override fun onNext(map: Map<String, ArrayList<DefaultSectionInfo>>) {
                // Tries the full locale, then its language, then "en". Example: if fr_CA is
                // missing but fr is present, fr is used; if neither is present, en is used.
                var key = Locale.getDefault().toString()
                val language = Locale.getDefault().language
                if (!map.containsKey(key)) {
                    key = if (map.containsKey(language)) language else "en"
                }
                val list = map[key] as ArrayList<DefaultSectionInfo>
                var i = 0
                while (i < list.size) {
                    val info = list[i]
                    val section = Section(info.remoteid, null, info.title, "flipboard", info.imageURL, false)
                    // notify is true only for the last entry, so only that entry triggers the
                    // single-section fetch and the toc event that depends on notify. Position
                    // changes still post their own event for every entry.
                    val last = i == list.size - 1
                    this@User.addSection(section, true, last, "default_toc", null)
                    i++
                }
            }

            override fun onError(e: Throwable) {
                ErrorReporter.report(e, null)
            }
        })
    }

    /**
     * Keeps the first section of each remote id and removes later copies. The copy-on-write list
     * lets removeSection change it during the loop. Cover stories cannot be removed this way.
     */
    fun removeDuplicateSections() {
        val remoteIds = HashSet<String>()
        for (section in this.sections) {
            if (!remoteIds.add(section.tocSection.getRemoteid())) {
                removeSection(section)
            }
        }
    }

    /**
     * Sorts by position into a new list object. With zero or one section it returns without
     * change.
     */
    internal fun sortSections() {
        if (this.sections.size <= 1) {
            return
        }
        val sectionArray = this.sections.toTypedArray()
        Arrays.sort(sectionArray, Comparator { s1, s2 -> s1!!.position - s2!!.position })
        this.sections = CopyOnWriteArrayList<Section>(sectionArray)
    }

    fun getCoverStories(): Section? {
        return this.coverStoriesSection
    }

    fun addUnsubscribedSection(section: Section) {
        this.unsubscribedSections.add(section)
    }

    /**
     * Finds the first followed section that matches, removes it with a usage event but without
     * renumbering, and adds the new section at its index. When nothing matches, index equals the
     * size, so -1 is passed and the section lands at position 1.
     */
    fun replaceSection(section: Section, navFrom: String?): Section {
        val iterator = this.sections.iterator()
        var index = 0
        var existing: Section?
        while (true) {
            if (!iterator.hasNext()) {
                existing = null
                break
            }
            existing = iterator.next()
            if (existing.matches(section)) {
                break
            }
            index++
        }
        if (existing != null) {
            removeSection(existing, false, true, navFrom)
        }
        return addSection(section, if (index == this.sections.size) -1 else index, true, true, true, navFrom, null)
    }

    /**
     * Follows the section at position 1 (index -1) and renumbers every section afterward.
     */
    fun addSection(section: Section, logEvent: Boolean, notify: Boolean, navFrom: String?, impressionUrl: String?): Section {
        return addSection(section, -1, true, logEvent, notify, navFrom, impressionUrl)
    }

    /**
     * Index -2 puts the section at the end of the list.
     */
    fun appendSection(section: Section, notify: Boolean, navFrom: String?): Section {
        return addSection(section, -2, true, true, notify, navFrom, null)
    }

    /**
     * Runs the profile-aware addSection on an io thread.
     */
    fun addSectionAsync(section: Section, navFrom: String?, impressionUrl: String?, ad: Ad?) {
        Observable.just(section).subscribeOn(Schedulers.io()).doOnNext { added -> this@User.addSection(added, true, true, navFrom, impressionUrl, ad) }.subscribe()
    }

    /**
     * For a profile section, the following flag is set and announced at once. A follow request for
     * its user id then runs on an io thread: an error restores the earlier flag and announces it
     * again, while completion logs the follow and the ad impression. Without a user id no request
     * is made, but the flag stays set. The section is then followed like any other.
     */
    fun addSection(section: Section?, logEvent: Boolean, notify: Boolean, navFrom: String?, impressionUrl: String?, ad: Ad?): Section {
        if (section != null && section.isProfile()) {
            val wasFollowing = section.tocSection.isFollowingAuthor()
            if (section.tocSection.getUserid() != null) {
                val userIds = Collections.singletonList(section.tocSection.getUserid())
                FlipboardManager.getInstance().getFlapClient().getApi().follow(userIds, section.getFollowService(), null).subscribeOn(Schedulers.io()).doOnNext { result: FlapObjectResult<*> ->
                    if (!result.success) {
                        throw RuntimeException("Server says unsuccessful")
                    }
                }.subscribe(object : ObserverAdapter<FlapObjectResult<*>>() {
                    override fun onError(e: Throwable) {
                        section.tocSection.setFollowingAuthor(wasFollowing)
                        this@User.userEvents.post(UserEvent(Message.FOLLOWING_CHANGED, this@User, section))
                        this@User.notifyObservers(Message.FOLLOWING_CHANGED, section)
                    }

                    override fun onCompleted() {
                        UsageEvent.create(UsageEvent.EventAction.follow, UsageEvent.EventCategory.social).set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid()).set(UsageEvent.CommonEventData.partner_id, section.getMeta().getPartnerId()).set(UsageEvent.CommonEventData.type, section.tocSection.getFeedType()).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
                        FLAdManager.submitImpression(impressionUrl, ad, true, false)
                    }
                })
            }
            section.tocSection.setFollowingAuthor(true)
            this.userEvents.post(UserEvent(Message.FOLLOWING_CHANGED, this, section))
            notifyObservers(Message.FOLLOWING_CHANGED, section)
        }
        return addSection(section!!, logEvent, notify, navFrom, impressionUrl)
    }

    /**
     * A followed match is returned untouched, with no event and no write. Otherwise the list
     * insert runs as the updateState condition, so it happens under syncLock and can schedule an
     * upload. Then the row is inserted, storage, the observer and events are set up, positions are
     * renumbered or a toc event is posted, and a fetch may start.
     */
    private fun addSection(section: Section, index: Int, updatePositions: Boolean, logEvent: Boolean, notify: Boolean, navFrom: String?, impressionUrl: String?): Section {
        log.info("requesting addSection for section %s, for index %d", section.getTitle(), index)
        for (existing in this.sections) {
            if (existing.matches(section)) {
                return existing
            }
        }
        updateState(object : SyncCondition {
            override fun isSatisfied(): Boolean {
                val position: Int
                if (section === this@User.coverStoriesSection) {
                    position = 0
                } else {
                    // Cover stories goes to 0. An index above 0 is used as given, -2 appends, and
                    // anything else (-1, 0) gives 1, right after cover stories. Example: with 5
                    // sections, 3 gives 3, -2 gives 5 and -1 gives 1, so repeated -1 additions put
                    // the newest first.
                    position = if (index > 0) index else if (index == -2) this@User.sections.size else 1
                    section.inToc = true
                }
                this@User.sections.add(position, section)
                section.position = position
                return true
            }
        })
        val addedSection = section
        // The new row holds uid, pos and descriptor, and insert's result becomes the section id.
        // The usage event and impression are sent only when that id is not negative.
        this.flipboardManager.runDatabaseTask("sections", true, object : DbTask() {
            override fun run() {
                val values = ContentValues()
                values.put("uid", this@User.uid)
                values.put("pos", addedSection.position)
                values.put("descriptor", Json.toJsonBytes(addedSection.tocSection))
                addedSection.id = insert(values)
                if (addedSection.id >= 0) {
                    if (logEvent) {
                        val event = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section)
                        event.set(UsageEvent.CommonEventData.section_id, addedSection.tocSection.getRemoteid())
                        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                        event.set(UsageEvent.CommonEventData.type, addedSection.tocSection.getFeedType())
                        if (addedSection.adId > 0) {
                            event.set(UsageEvent.CommonEventData.ad_id, addedSection.adId)
                        }
                        event.set(UsageEvent.CommonEventData.ad_type, addedSection.adType)
                        event.set(UsageEvent.CommonEventData.referring_section_id, addedSection.referringSectionId)
                        event.submit(true)
                        FLAdManager.submitImpression(impressionUrl, null, false, false)
                    }
                    User.log.debug("just inserted section %s gets ID: %d: %s", addedSection.tocSection.getRemoteid(), addedSection.id, addedSection.getMeta())
                }
            }
        })
        ItemStorage.onSectionAdded(section, true)
        section.addObserver(this.sectionObserver)
        this.userEvents.post(UserEvent(Message.SECTION_ADDED, this, section))
        notifyObservers(Message.SECTION_ADDED, section)
        if (updatePositions) {
            updateSectionPositions(this.sections, notify)
        } else if (notify) {
            eventBus.post(TocChangedEvent(this, '\u0000'))
        }
        // A fetch starts only when notifying, when the section is not already updating, is not
        // cover stories, and the user has a uid.
        if (notify && !section.isUpdating.get() && !section.isCoverStories() && hasUid()) {
            FlipboardManager.getInstance()
            FlipboardManager.fetchSections(Collections.singletonList(section))
        }
        return section
    }

    /**
     * Clears item storage, then removes followed sections from the end inside one condition. Each
     * removeSection nests another updateState under the same reentrant lock. removeSection refuses
     * cover stories, so it remains.
     */
    fun removeAllSections() {
        ItemStorage.clear()
        updateState(object : SyncCondition {
            override fun isSatisfied(): Boolean {
                var size = this@User.sections.size
                while (--size >= 0) {
                    this@User.removeSection(this@User.sections[size])
                }
                return true
            }
        })
    }

    /**
     * Saves the items through ItemStorage, then updates the row's descriptor and pos and nulls the
     * other columns. The meta's modified flag is cleared before the write.
     */
    fun saveSection(section: Section) {
        val start = System.currentTimeMillis()
        ItemStorage.save(section)
        this.flipboardManager.runDatabaseTask("sections", object : DbTask() {
            override fun run() {
                val values = ContentValues()
                values.put("descriptor", Json.toJsonBytes(section.tocSection))
                values.put("pos", section.position)
                section.getMeta().setModified(false)
                values.put("items", null as ByteArray?)
                values.put("sectionId", null as ByteArray?)
                values.put("title", null as ByteArray?)
                values.put("service", null as ByteArray?)
                values.put("image", null as ByteArray?)
                values.put("remoteId", null as ByteArray?)
                values.put("unreadRemoteId", null as ByteArray?)
                values.put("private", null as ByteArray?)
                values.put("unreadRemoteId", null as ByteArray?)
                values.put("tocItem", null as ByteArray?)
                values.put("metaData", null as ByteArray?)
                if (update(values, "id = ?", arrayOf(section.id.toString()))) {
                    User.log.debug("Saved section %s, %s items: %,d ms", section.getTitle(), section.items.size, System.currentTimeMillis() - start)
                }
            }
        })
    }

    /**
     * Index 0, cover stories, can be neither the source nor the target. The move runs later
     * through runInBackground inside updateState, so true means only that it was scheduled;
     * out-of-range indexes then change nothing. Example: from 3 to 1 puts that section at index 1,
     * and the sections formerly at 1 and 2 move to 2 and 3.
     */
    fun moveSection(from: Int, to: Int): Boolean {
        if (from != 0 && to != 0) {
            FlipboardManager.getInstance()
            FlipboardManager.runInBackground(Runnable {
                this@User.updateState(object : SyncCondition {
                    override fun isSatisfied(): Boolean {
                        if (from < this@User.sections.size && to < this@User.sections.size) {
                            val section = this@User.sections.removeAt(from)
                            this@User.sections.add(to, section)
                            this@User.updateSectionPositions(this@User.sections, true)
                            return true
                        }
                        return false
                    }
                })
            })
            return true
        }
        return false
    }

    /**
     * Numbers the list from 1, or from 0 when it starts with cover stories, and records the
     * sections whose position changed. If any did, the list is sorted, a toc event is posted, and
     * their pos is written 1000 ms later. If none did, the event is posted only when notify is
     * set. Example: positions 0, 2, 3 on [cover, A, B] become 0, 1, 2, with A and B recorded as
     * moved.
     */
    fun updateSectionPositions(list: List<Section>, notify: Boolean) {
        if (list.size == 0) {
            return
        }
        val moved = ArrayList<Section>()
        updateState(object : SyncCondition {
            override fun isSatisfied(): Boolean {
                var position = if (!list[0].isCoverStories()) 1 else 0
                for (section in list) {
                    if (section.position != position) {
                        section.position = position
                        moved.add(section)
                    }
                    position++
                }
                if (moved.size > 0) {
                    this@User.sortSections()
                    return true
                }
                return false
            }
        })
        if (moved.size > 0) {
            eventBus.post(TocChangedEvent(this, '\u0000'))
            log.debug("Syncing state: %d moved", moved.size)
            FlipboardManager.postDelayed(1000L, Runnable {
                this@User.flipboardManager.runDatabaseTask("sections", true, object : DbTask() {
                    override fun run() {
                        val args = arrayOfNulls<String>(1)
                        for (section in moved) {
                            args[0] = section.id.toString()
                            val values = ContentValues()
                            values.put("pos", section.position)
                            if (update(values, "id = ?", args)) {
                                User.log.debug("set db section pos: %s: %d ", section.getTitle(), section.position)
                            }
                        }
                    }
                })
            })
            return
        }
        if (notify) {
            eventBus.post(TocChangedEvent(this, '\u0000'))
        }
    }

    /**
     * Removes the section and logs the removal. A profile section also clears its following flag
     * at once and sends an unfollow request, whose failure restores the flag. The ad impression is
     * sent only when the removal happened.
     */
    fun unsubscribeSection(section: Section, navFrom: String?, impressionUrl: String?, ad: Ad?): Boolean {
        val removed = removeSection(section, true, true, navFrom)
        if (section.isProfile()) {
            val wasFollowing = section.isFollowingAuthor()
            val userIds = Collections.singletonList(section.tocSection.getUserid())
            FlipboardManager.getInstance().getFlapClient().getApi().unfollow(userIds, "flipboard", null).subscribeOn(Schedulers.io()).doOnNext { result: FlapObjectResult<*> ->
                if (!result.success) {
                    throw RuntimeException("Server says unsuccessful")
                }
            }.subscribe(object : ObserverAdapter<FlapObjectResult<*>>() {
                override fun onError(e: Throwable) {
                    section.tocSection.setFollowingAuthor(wasFollowing)
                    this@User.userEvents.post(UserEvent(Message.FOLLOWING_CHANGED, this@User, section))
                    this@User.notifyObservers(Message.FOLLOWING_CHANGED, section)
                }
            })
            section.tocSection.setFollowingAuthor(false)
            this.userEvents.post(UserEvent(Message.FOLLOWING_CHANGED, this, section))
            notifyObservers(Message.FOLLOWING_CHANGED, section)
        }
        if (removed) {
            FLAdManager.submitImpression(impressionUrl, ad, true, false)
        }
        return removed
    }

    fun removeSection(section: Section): Boolean {
        return removeSection(section, true, true, null)
    }

    /**
     * Replaces, in place, the first own magazine with the same target. MAGAZINES_CHANGED is posted
     * even when nothing matched.
     */
    fun replaceMagazine(magazine: Magazine) {
        var i = 0
        val size = this.userMagazines!!.size
        while (i < size) {
            if (this.userMagazines!![i].magazineTarget == magazine.magazineTarget) {
                this.userMagazines!!.removeAt(i)
                this.userMagazines!!.add(i, magazine)
                break
            }
            i++
        }
        this.userEvents.post(UserEvent(Message.MAGAZINES_CHANGED, this, null as Section?))
        notifyObservers(Message.MAGAZINES_CHANGED, null)
    }

    /**
     * The local copy is replaced and announced first; the edit request is then started with the
     * callback.
     */
    fun updateMagazine(magazine: Magazine, callback: Flap.Callback<Map<String, Any>>?) {
        replaceMagazine(magazine)
        val flap = this.flipboardManager.flap
        flap.EditMagazineRequest(this).start(magazine.magazineTarget, magazine.magazineVisibility, magazine.title, magazine.description, magazine.magazineCategory, magazine.magazineContributorsCanInviteOthers, callback)
    }

    /**
     * Adds the magazine at the front and posts a favorites change; does nothing while the list is
     * not loaded.
     */
    fun addMagazine(magazine: Magazine) {
        if (this.userMagazines != null) {
            this.userMagazines!!.add(0, magazine)
            FavoriteSections.changes.post(FavoriteSections.FavoriteChange.SectionAdded(magazine.remoteid))
        }
    }

    /**
     * Cover stories is never removed. The list removal runs as the updateState condition, and a
     * section that is not in the list returns false with nothing else done. On removal, the row is
     * deleted, storage is told, positions are renumbered or a toc event is posted, the id is set
     * to 0, and SECTION_REMOVED is sent.
     */
    fun removeSection(section: Section, updatePositions: Boolean, logEvent: Boolean, navFrom: String?): Boolean {
        if (section === this.coverStoriesSection) {
            return false
        }
        // updateState returns false when one section or none remains after the removal, even
        // though the removal happened. This flag records it, so the cleanup below still runs.
        var sectionRemoved = false
        val removed = updateState(object : SyncCondition {
            override fun isSatisfied(): Boolean {
                val indexOf = this@User.sections.indexOf(section)
                if (indexOf < 0) {
                    User.log.error("failed to find section for deleting: %s", section.tocSection.getRemoteid())
                    return false
                }
                this@User.sections.removeAt(indexOf)
                sectionRemoved = true
                section.inToc = false
                section.removeObserver(this@User.sectionObserver)
                User.log.info("removed section: %s", section)
                if (logEvent) {
                    val event = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section)
                    event.set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                    event.set(UsageEvent.CommonEventData.partner_id, section.getMeta().getPartnerId())
                    event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                    event.set(UsageEvent.CommonEventData.type, section.tocSection.getFeedType())
                    if (section.adId > 0) {
                        event.set(UsageEvent.CommonEventData.ad_id, section.adId)
                    }
                    event.set(UsageEvent.CommonEventData.ad_type, section.adType)
                    event.set(UsageEvent.CommonEventData.referring_section_id, section.referringSectionId)
                    event.submit()
                }
                return true
            }
        })
        if (removed || sectionRemoved) {
            val removedSection = section
            this.flipboardManager.runDatabaseTask("sections", true, object : DbTask() {
                override fun run() {
                    delete("id = ?", arrayOf(removedSection.id.toString()))
                }
            })
            ItemStorage.onSectionRemoved(section)
            if (updatePositions) {
                updateSectionPositions(this.sections, true)
            } else {
                eventBus.post(TocChangedEvent(this, '\u0000'))
            }
            section.id = 0
            this.userEvents.post(UserEvent(Message.SECTION_REMOVED, this, section))
            notifyObservers(Message.SECTION_REMOVED, section)
        }
        return removed || sectionRemoved
    }

    /**
     * Logs the mute, builds a MutedAuthor from the link's user fields, and announces
     * MUTED_AUTHORS_CHANGED even when the author was already muted.
     */
    fun muteAuthor(link: FeedSectionLink) {
        UsageEvent.create(UsageEvent.EventAction.mute, UsageEvent.EventCategory.social).set(UsageEvent.CommonEventData.section_id, link.remoteid).set(UsageEvent.CommonEventData.type, link.feedType).submit()
        val mutedAuthor = UserState.MutedAuthor()
        mutedAuthor.authorID = link.userID
        mutedAuthor.authorUsername = link.username
        mutedAuthor.authorDisplayName = link.title
        mutedAuthor.serviceName = link.service
        muteAuthors(Collections.singletonList(mutedAuthor))
        this.userEvents.post(UserEvent(Message.MUTED_AUTHORS_CHANGED, this, null as Section?))
        notifyObservers(Message.MUTED_AUTHORS_CHANGED, null)
    }

    /**
     * The condition reports whether the state's mute list changed; without a state nothing
     * changes. Sections then reapply their mutes, and the SOURCE_MUTED message is posted on the
     * main thread either way.
     */
    fun muteAuthors(list: List<UserState.MutedAuthor>) {
        updateState(object : SyncCondition {
            override fun isSatisfied(): Boolean {
                if (this@User.currentState != null) {
                    return this@User.currentState!!.muteAuthors(list)
                }
                Log.main.warning("Can't mute user, currentState is null")
                return false
            }
        })
        refreshMuting()
        FlipboardManager.getInstance().runOnMainThread(Runnable { this.busMessages.post(SourceMutedMessage(R.string.story_hidden_label_title)) })
    }

    /**
     * Adds the domain only once. The condition reports true whenever the state has data, so a
     * domain that was already muted still schedules an upload. The messages are posted on the main
     * thread in every case.
     */
    fun muteSourceDomain(domain: String) {
        updateState(object : SyncCondition {
            override fun isSatisfied(): Boolean {
                val hasData = this@User.currentState != null && this@User.currentState!!.state != null && this@User.currentState!!.state.data != null
                if (hasData && !this@User.currentState!!.state.data.mutedSourceDomains.contains(domain)) {
                    this@User.currentState!!.state.data.mutedSourceDomains.add(domain)
                }
                return hasData
            }
        })
        FlipboardManager.getInstance().runOnMainThread(Runnable {
            this@User.busMessages.post(SourceMutedMessage(R.string.story_hidden_label_title))
            eventBus.post(MutedSourcesChangedEvent(this@User))
        })
    }

    /**
     * Removes every listed domain that is present. Returns true whenever state data exists, as in
     * muteSourceDomain.
     */
    fun unmuteSourceDomains(domains: List<String>) {
        updateState(object : SyncCondition {
            override fun isSatisfied(): Boolean {
                val hasData = this@User.currentState != null && this@User.currentState!!.state != null && this@User.currentState!!.state.data != null
                if (hasData) {
                    this@User.currentState!!.state.data.mutedSourceDomains.removeAll(domains)
                }
                return hasData
            }
        })
    }

    /**
     * Status items count as muted whenever show_status_updates is off, and this test repeats for
     * each referred item. With a state, the item, its primary item and its original are checked
     * for a muted author or hidden URL; an item with a source domain is then decided by the muted
     * domains alone, otherwise its referred item is checked in its place. A group is muted only
     * when every child is, so an empty group counts as muted.
     */
    fun isMuted(feedItem: FeedItem): Boolean {
        var item = feedItem
        while (this.showStatusUpdates || !item.isStatus()) {
            if (this.currentState != null) {
                if (isAuthorOrUrlMuted(item)) {
                    return true
                }
                if (item.primaryItem !== item && isAuthorOrUrlMuted(item.primaryItem)) {
                    return true
                }
                if (item.findOriginal() !== item && isAuthorOrUrlMuted(item.findOriginal())) {
                    return true
                }
                if (item.getSourceDomain() != null && this.currentState!!.state != null && this.currentState!!.state.data != null) {
                    return this.currentState!!.state.data.mutedSourceDomains.contains(item.getSourceDomain())
                }
                if (item.getRefersTo() != null) {
                    item = item.getRefersTo()
                    continue
                }
            }
            if (item.isGroup()) {
                for (child in item.getItems()) {
                    if (!isMuted(child)) {
                        return false
                    }
                }
                return true
            }
            return false
        }
        return true
    }

    /**
     * Fills a probe with the item's author id, username, display name and service and asks the
     * state; a hidden source URL also counts. Callers must hold a state, because currentState is
     * not checked here.
     */
    private fun isAuthorOrUrlMuted(item: FeedItem): Boolean {
        var mutedAuthor: UserState.MutedAuthor? = this.mutedAuthorPool.remove(UserState.MutedAuthor::class.java, UserState.MutedAuthor::class.java)
        if (mutedAuthor == null) {
            mutedAuthor = UserState.MutedAuthor()
        }
        mutedAuthor.authorID = item.userid
        mutedAuthor.authorUsername = item.authorUsername
        mutedAuthor.authorDisplayName = item.getAuthorDisplayName()
        mutedAuthor.serviceName = item.getService()
        val muted = this.currentState!!.isAuthorMuted(mutedAuthor) || (item.getSourceURL() != null && this.currentState!!.isHiddenURL(item.getSourceURL()))
        this.mutedAuthorPool.add(UserState.MutedAuthor::class.java, mutedAuthor)
        return muted
    }

    /**
     * Matches by author id only, unlike isAuthorOrUrlMuted. Returns false without an id or without
     * state data.
     */
    fun isAuthorMuted(authorId: String?): Boolean {
        if (authorId != null && this.currentState != null && this.currentState!!.state != null && this.currentState!!.state.data != null) {
            for (mutedAuthor in this.currentState!!.state.data.getMutedAuthors()) {
                if (authorId == mutedAuthor.authorID) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Items without a source URL cannot be hidden. The message is posted from inside the
     * condition, only when the URL was newly added, and that same result decides whether an upload
     * is scheduled.
     */
    fun hideItem(item: FeedItem) {
        val sourceUrl = item.getSourceURL()
        if (sourceUrl != null) {
            updateState(object : SyncCondition {
                override fun isSatisfied(): Boolean {
                    val hidden = this@User.currentState != null && this@User.currentState!!.addHiddenURL(sourceUrl)
                    if (hidden) {
                        this@User.busMessages.post(ItemHiddenMessage(item, R.string.story_hidden_label_title))
                    }
                    return hidden
                }
            })
        }
    }

    /**
     * Posts a hidden message without changing or uploading any state.
     */
    fun postItemHidden(item: FeedItem) {
        this.busMessages.post(ItemHiddenMessage(item, R.string.hidden_item_text_hidden))
    }

    /**
     * Stores the reply in the state data. Returns true whenever data exists, so storing the same
     * reply twice still schedules an upload.
     */
    fun setRateMeReply(reply: String?) {
        updateState(object : SyncCondition {
            override fun isSatisfied(): Boolean {
                val state = this@User.currentState
                val hasData = state != null && state.state != null && state.state.data != null
                if (hasData) {
                    state!!.state.data.rateMeReply = reply
                }
                return hasData
            }
        })
    }

    /**
     * Each followed section reapplies the current mutes; unsubscribed sections are not touched.
     */
    fun refreshMuting() {
        for (section in this.sections) {
            section.applyMutes()
        }
    }

    /**
     * Copies currentState, which may be null, under this uid. The uid must parse as a Long, or a
     * NumberFormatException is thrown.
     */
    fun createNewState(): UserState {
        return UserState(java.lang.Long.parseLong(this.uid), this.currentState)
    }

    /**
     * With a state, returns the first configured subscription service the user has an account for;
     * returns null without a state or without such an account.
     */
    val subscriptionServiceID: ConfigService?
        get() {
            if (this.currentState != null) {
                for (configService in ServiceConfigStore.getSubscriptionServices()) {
                    if (getAccount(configService.id) != null) {
                        return configService
                    }
                }
                return null
            }
            return null
        }

    val subscribedAccessID: String?
        get() {
            val configService = subscriptionServiceID ?: return null
            return configService.id
        }

    fun getEmailAddressesForBugReporting(): List<String>? {
        return if (this.currentState != null) this.currentState!!.state.data.emailAddressesForBugReporting else null
    }

    /**
     * Null unless the service config came from the server and is a subscription service. Then the
     * result is subscribed, needsUpgrade when the subscription is not full, or needsSubscription
     * when there is no subscription or no account.
     */
    fun getSubscriptionStatus(service: String?): String? {
        val configService = FlipboardManager.getInstance().getConfigService(service)
        val status: String?
        if (configService.fromServer && configService.isSubscriptionService) {
            val account = getAccount(configService.id)
            status = if (account != null) {
                if (account.hasSubscription()) {
                    if (account.isFullySubscribed()) {
                        "subscribed"
                    } else {
                        "needsUpgrade"
                    }
                } else {
                    "needsSubscription"
                }
            } else {
                "needsSubscription"
            }
        } else {
            status = null
        }
        return status
    }

    /**
     * The checks run in order: a full subscription gives entitled, any subscription gives
     * subscribed, an account alone gives authenticated, and no account gives unauthenticated.
     */
    fun getAuthStatus(service: String?): String {
        val account = getAccount(service)
        return if (account != null) {
            if (account.isFullySubscribed()) "entitled" else if (account.hasSubscription()) "subscribed" else "authenticated"
        } else {
            "unauthenticated"
        }
    }

    fun getSubscriptionLevel(service: String?): String? {
        val account = getAccount(service)
        return if (account != null) account.userService.getSubscriptionLevel() else null
    }

    /**
     * Without a cache, it returns the request itself, observed on the main thread. Only a reply
     * that passes isValid is cached; an invalid one is still emitted. Once a value is cached,
     * later calls get it without a request.
     */
    fun getRecommendedBoards(): Observable<RecommendedBoards> {
        if (this.recommendedBoardsCache == null) {
            return FlipboardManager.getInstance().getFlapClient().getApi().getRecommendedBoards().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext { boards: RecommendedBoards ->
                if (boards.isValid()) {
                    this@User.recommendedBoardsCache = boards
                }
            }
        }
        return Observable.just(this.recommendedBoardsCache)
    }

    fun clearRecommendedBoards() {
        this.recommendedBoardsCache = null
        this.userEvents.post(UserEvent(Message.RECOMMENDATIONS_CHANGED, this, null as Section?))
    }

    /**
     * While the list is not loaded and the user has a uid, starts a fetch and returns an empty
     * list for now. Without a uid it returns the null field.
     */
    val magazines: List<Magazine>?
        get() {
            if (this.userMagazines == null && hasUid()) {
                fetchMagazines()
                return Collections.emptyList()
            }
            return this.userMagazines
        }

    val contributorMagazines: List<Magazine>?
        get() = this.contributedMagazines

    /**
     * A new list on each call, with own magazines first and contributed ones after; lists that are
     * not loaded are left out.
     */
    val allMagazines: List<Magazine>
        get() {
            val list: MutableList<Magazine> = ArrayList()
            if (this.userMagazines != null) {
                list.addAll(this.userMagazines!!)
            }
            if (this.contributedMagazines != null) {
                list.addAll(this.contributedMagazines!!)
            }
            return list
        }

    /**
     * Searches own magazines only. While they are not loaded, a fetch starts and null is returned,
     * the same result as a target that is not found.
     */
    fun getMagazine(target: String?): Magazine? {
        if (target == null) {
            return null
        }
        if (this.userMagazines != null) {
            for (magazine in this.userMagazines!!) {
                if (magazine.magazineTarget == target) {
                    return magazine
                }
            }
            return null
        }
        fetchMagazines()
        return null
    }

    /**
     * compareAndSet from 0 to 2 lets only one pair of requests run at a time, and new users skip
     * it. Both requests use the uid of the manager's current user. Each success stores its list
     * with its contributor flag, and MAGAZINES_CHANGED follows when a success brings the count to
     * 0. Example: own list fails (2 to 1), then contributed succeeds (1 to 0), so the event is
     * posted; in the other order the failure ends at 0 and no event follows.
     */
    fun fetchMagazines() {
        log.info("trying to fetch magazines, already fetching %s", this.magazineFetchCount)
        if (!isNewUser && this.magazineFetchCount.compareAndSet(0, 2)) {
            FlipboardManager.getInstance().getFlapClient().getApi().getUserMagazines(FlipboardManager.getInstance().getUser().uid).subscribeOn(Schedulers.io()).subscribe(object : ObserverAdapter<MagazineListResult>() {
                override fun onNext(result: MagazineListResult) {
                    // Own magazines fall back to a mutable list, since addMagazine and
                    // replaceMagazine change that list in place; contributed magazines fall back
                    // to an empty list.
                    this@User.userMagazines = result.magazines
                    if (this@User.userMagazines == null) {
                        this@User.userMagazines = ArrayList()
                    }
                    this@User.saveMagazines(this@User.userMagazines!!, false)
                    if (this@User.magazineFetchCount.decrementAndGet() == 0) {
                        this@User.userEvents.post(UserEvent(Message.MAGAZINES_CHANGED, this@User, null as Section?))
                        this@User.notifyObservers(Message.MAGAZINES_CHANGED, this@User.userMagazines)
                    }
                }

                override fun onError(e: Throwable) {
                    this@User.magazineFetchCount.decrementAndGet()
                    User.log.info("failure fetching magazines: %s", e)
                }
            })
            FlipboardManager.getInstance().getFlapClient().getApi().getContributorMagazines(FlipboardManager.getInstance().getUser().uid).subscribeOn(Schedulers.io()).subscribe(object : ObserverAdapter<MagazineListResult>() {
                override fun onNext(result: MagazineListResult) {
                    this@User.contributedMagazines = result.magazines
                    if (this@User.contributedMagazines == null) {
                        this@User.contributedMagazines = Collections.emptyList()
                    }
                    this@User.saveMagazines(this@User.contributedMagazines!!, true)
                    if (this@User.magazineFetchCount.decrementAndGet() == 0) {
                        this@User.userEvents.post(UserEvent(Message.MAGAZINES_CHANGED, this@User, null as Section?))
                        this@User.notifyObservers(Message.MAGAZINES_CHANGED, this@User.userMagazines)
                    }
                }

                override fun onError(e: Throwable) {
                    this@User.magazineFetchCount.decrementAndGet()
                    User.log.info("failure fetching contributor magazines: %s", e)
                }
            })
        }
    }

    /**
     * Replaces all rows of this uid with the given contributor flag by the list. If the table is
     * missing, only an error is logged.
     */
    fun saveMagazines(list: List<Magazine>, contributor: Boolean) {
        FlipboardManager.getInstance().runDatabaseTask("magazines", object : DbTask() {
            override fun run() {
                if (tableExists("magazines")) {
                    deleteWhere("uid = ? AND contributor = ?", arrayOf(this@User.uid, if (contributor) "1" else "0"))
                    for (magazine in list) {
                        val values = ContentValues()
                        values.put("uid", this@User.uid)
                        values.put("contributor", contributor)
                        values.put("descriptor", Json.toJsonBytes(magazine))
                        insert(values)
                    }
                    return
                }
                User.log.error("Unable to save magazines because table doesn't exist")
            }
        })
    }

    val pushNotifications: Map<String, Boolean>?
        get() = if (this.currentState == null) null else this.currentState!!.getPushNotificationSettings()

    /**
     * Returns false when no state exists, so nothing is uploaded; otherwise the settings are
     * stored and an upload follows, subject to updateState's gates.
     */
    fun setPushNotificationSettings(map: Map<String, Boolean>) {
        updateState(object : SyncCondition {
            override fun isSatisfied(): Boolean {
                if (this@User.currentState == null) {
                    return false
                }
                this@User.currentState!!.setPushNotificationSettings(map)
                return true
            }
        })
    }

    /**
     * False for null and for "0".
     */
    fun hasUid(): Boolean {
        return this.uid != null && this.uid != "0"
    }

    override fun toString(): String {
        return Format.format("User[uid=%s: %d sections, %d accounts]", this.uid, this.sections.size, this.accounts.size)
    }

    /**
     * The service names of all accounts joined by ", " in map order, for example "a, b"; an empty
     * string when there are no accounts.
     */
    fun getServiceNames(): String {
        if (this.accounts.isEmpty()) {
            return ""
        }
        val builder = StringBuilder()
        val iterator = this.accounts.values.iterator()
        while (iterator.hasNext()) {
            builder.append(iterator.next().getService())
            if (iterator.hasNext()) {
                builder.append(", ")
            }
        }
        return builder.toString()
    }

    fun isContributor(target: String?): Boolean {
        if (this.contributedMagazines != null) {
            for (magazine in this.contributedMagazines!!) {
                if (magazine.magazineTarget != null && magazine.magazineTarget == target) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * The section id is given the "auth/" prefix before the comparison, so "a/b" matches a
     * contributed magazine whose remote id is "auth/a/b".
     */
    fun isContributorSection(section: Section): Boolean {
        if (this.contributedMagazines != null) {
            var remoteid = section.tocSection.getRemoteid()
            if (!remoteid.startsWith("auth/")) {
                remoteid = "auth/" + remoteid
            }
            for (magazine in this.contributedMagazines!!) {
                if (magazine.remoteid == remoteid) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * True for a magazine section whose target is among the user's own magazines and whose author
     * user id equals this uid. The lookup may start a magazine fetch through getMagazine.
     */
    fun isOwnMagazine(section: Section): Boolean {
        if (!section.isMagazine()) {
            return false
        }
        val magazine = getMagazine(section.getMeta().getMagazineTarget()) ?: return false
        return this.uid == magazine.author.userid
    }

    fun getMagazineByRemoteId(remoteId: String?): Magazine? {
        for (magazine in allMagazines) {
            if (magazine.remoteid == remoteId) {
                return magazine
            }
        }
        return null
    }

    /**
     * A local counter in shared preferences that goes up for a flip and down otherwise, with no
     * lower bound. METRICS_CHANGED is posted each time.
     */
    fun updateFlipCount(isFlip: Boolean) {
        var count = this.prefs.getInt("local_flip_count", 0)
        if (isFlip) {
            count++
        } else {
            count--
        }
        this.prefs.edit().putInt("local_flip_count", count).apply()
        this.userEvents.post(UserEvent(Message.METRICS_CHANGED, this, null as Section?))
    }

    fun updateLikeCount(isLike: Boolean) {
        var count = this.prefs.getInt("local_like_count", 0)
        if (isLike) {
            count++
        } else {
            count--
        }
        this.prefs.edit().putInt("local_like_count", count).apply()
        this.userEvents.post(UserEvent(Message.METRICS_CHANGED, this, null as Section?))
    }

    /**
     * A null list leaves the current one in place. No event is posted and nothing is saved.
     */
    fun setMagazines(list: MutableList<Magazine>?) {
        if (list != null) {
            this.userMagazines = list
        }
    }

    // The members below give other code the names it uses for what this class does.

    val hasNoFlipboardAccount: Boolean
        @JvmName("hasNoFlipboardAccountValue") get() = isNewUser

    fun hasNoFlipboardAccount(): Boolean = isNewUser

    /**
     * A reader of the briefing without a Flipboard account (see FcmRegistrar.canRegisterFlap); a
     * reader of the app itself is none, even before an account or a uid.
     */
    fun isGuest(): Boolean = FlipboardManager.instance.isInBriefing && isNewUser

    /**
     * A briefing reader who has a "flipboard" account; isGuest covers the reader without one.
     */
    fun isBriefingUser(): Boolean = FlipboardManager.instance.isInBriefing && !isNewUser

    val isPrivate: Boolean
        get() = privateProfile

    fun shouldHideFollowers(): Boolean = privateProfile

    /** The section is one of this user's own magazines. */
    fun isOwner(section: Section): Boolean = isOwnMagazine(section)

    val userid: String?
        get() = uid

    fun setUserId(newUid: String) = updateUid(newUid)

    /**
     * updateUid throws for "0" and for an active user with a different uid.
     */
    fun setUid(newUid: String) = updateUid(newUid)

    val coverStories: Section
        /**
         * The JVM name avoids a clash with the getCoverStories function. Unlike that function,
         * this getter throws when cover stories is null.
         */
        @JvmName("coverStoriesValue") get() = coverStoriesSection!!

    fun mainSection(): Section = coverStories

    @JvmField
    val messageBus: TypedBus<UserEvent, Message> = userEvents
    val userEventBus: TypedBus<UserEvent, Message>
        get() = userEvents
    val itemActionBus: TypedBus<ItemActionBusMessage, ItemActionMessage>
        get() = itemActions
    val userBus: TypedBus<UserBusMessage, UserBusMessage.Type>
        get() = busMessages

    val userState: UserState?
        get() = currentState

    fun createUserState(): UserState = createNewState()

    val rateMeReply: String?
        get() = replyMessage

    fun setRateState(reply: String?) = setRateMeReply(reply)

    val pushNotificationSettings: MutableMap<String, Boolean>?
        get() = currentState?.getPushNotificationSettings()

    fun getEmailAddresses(): List<String>? = getEmailAddressesForBugReporting()

    // Accounts

    fun accountByService(service: String?): Account? = getAccount(service)

    fun getTokenMagazineToken(service: String?): Account? = getAccount(service)

    fun getUsernameForService(service: String?): String? = getScreenName(service)

    fun getWebLinks(service: String?): List<WebLink> = getLinks(service)

    fun setServices(services: List<UserService>?, readLaterServices: List<UserService>?) = updateAccounts(services, readLaterServices)

    /** The service of a section id ("auth/twitter/..." gives "twitter") or the id itself. */
    private fun serviceOf(id: String?): String? = id?.removePrefix("auth/")?.substringBefore('/')

    fun isSignedIn(id: String?): Boolean = isLoggedIn(serviceOf(id))

    fun isLoggedInToService(id: String?): Boolean = isLoggedIn(serviceOf(id))

    fun isLoggedInTo(id: String?): Boolean = isLoggedIn(serviceOf(id))

    fun hasAccount(id: String?): Boolean = isLoggedIn(serviceOf(id))

    /**
     * Takes no id: true once a "flipboard" account exists, unlike isLoggedIn(service).
     */
    fun isLoggedIn(): Boolean = !isNewUser

    val isLoggedIn: Boolean
        /**
         * The JVM name avoids a clash with the isLoggedIn() function above; both return the same
         * value.
         */
        @JvmName("isLoggedInValue") get() = !isNewUser

    /** The service of the user's read-later account, if there is one. */
    val readLaterService: String?
        @JvmName("readLaterServiceValue") get() = accounts.values.firstOrNull { it.meta.isReadLaterService }?.getService()

    fun getReadLaterService(): String? = readLaterService

    /**
     * Returns the read-later service, as readLaterService does.
     */
    fun getActiveConfigServiceId(): String? = readLaterService

    fun updateSectionsForAccount(account: Account?) = markPrivateSectionsNeedRefresh(account)

    fun removePrivateSections(service: String) = removeSectionsForService(service)

    fun getSubscriptionState(service: String?): String? = getSubscriptionStatus(service)

    fun getEntitlementState(service: String?): String = getAuthStatus(service)

    /** Writes the accounts and the state of this user again. */
    fun save() {
        for (account in accounts.values) {
            saveAccount(account)
        }
        saveState()
    }

    fun saveUserState() = saveState()

    // Sections

    fun findSectionById(remoteId: String?): Section? = findSection(remoteId)

    fun getSectionById(remoteId: String?): Section? = findSection(remoteId)

    fun getSectionForLink(link: FeedSectionLink): Section = getSection(link)

    fun getSectionByLink(link: FeedSectionLink): Section = getSection(link)

    fun getOrCreateSectionFromLink(link: FeedSectionLink): Section = getSection(link)

    fun getOrCreateSection(remoteId: String?): Section = getSection(remoteId)

    fun findOrCreateSection(remoteId: String?, feedType: String?, title: String?, service: String?, image: String?): Section =
            getSection(remoteId, feedType, title, service, image)

    fun getMagazineSection(remoteId: String?, feedType: String?, title: String?, service: String?, image: String?): Section =
            getSection(remoteId, feedType, title, service, image)

    fun createSectionIfAbsent(remoteId: String?, feedType: String?, title: String?, service: String?, image: String?): Section =
            getSection(remoteId, feedType, title, service, image)

    /** The section listing the user's own magazines. */
    fun getMagazinesSection(): Section? = if (isActiveUser) getSection("auth/flipboard/curator/magazines") else null

    fun notificationSection(): Section? = getNotificationsSection()

    fun getFlipboardSection(): Section? = getNotificationsSection()

    fun clearUnreadNotifications() = clearUnreadCount()

    /** Keeps an opened section that is not followed, so later lookups find the same instance. */
    fun addPendingSection(section: Section) {
        // Registers the section only when no known section has its id, so an earlier instance is
        // not shadowed by this one.
        if (findSection(section.getRemoteId()) == null) {
            addUnsubscribedSection(section)
        }
    }

    /** Follows the section. */
    fun addSection(section: Section): Section = addSection(section, true, true, null, null)

    fun subscribe(section: Section?, logEvent: Boolean, notify: Boolean, navFrom: String?, impressionUrl: String?, ad: Ad?): Section =
            addSection(section, logEvent, notify, navFrom, impressionUrl, ad)

    /** Follows the section from the given place. */
    fun subs(section: Section, navFrom: String?, impressionUrl: String?, ad: Ad?): Section =
            addSection(section, true, true, navFrom, impressionUrl, ad)

    fun unfollowSection(section: Section): Boolean = unsubscribeSection(section, null, null, null)

    /** Adds the section in place of a matching one. */
    fun addSectionReplacing(section: Section, navFrom: String?): Section = replaceSection(section, navFrom)

    // Magazines

    fun getMagazineByTarget(target: String?): Magazine? = getMagazine(target)

    fun findMagazineByRemoteId(remoteId: String?): Magazine? = getMagazineByRemoteId(remoteId)

    fun refreshMagazines() = fetchMagazines()

    fun editMagazine(magazine: Magazine, callback: Flap.Callback<Map<String, Any>>?) = updateMagazine(magazine, callback)

    fun fetchRecommendedBoards(): Observable<RecommendedBoards> = getRecommendedBoards()

    val recommendedBoards: Observable<RecommendedBoards>
        /**
         * The JVM name avoids a clash with the getRecommendedBoards function. Each read may start
         * a request while nothing is cached.
         */
        @JvmName("recommendedBoardsValue") get() = getRecommendedBoards()

    // Items

    fun isReadItem(item: FeedItem): Boolean = item.isRead

    /**
     * Sets the read flag in memory only; nothing is stored or sent here.
     */
    fun markItemsRead(items: List<FeedItem>) {
        for (item in items) {
            item.isRead = true
        }
    }

    /** Hidden through a hidden URL, a muted author or a muted source. */
    fun isItemHidden(item: FeedItem): Boolean = isMuted(item)

    fun isBlocked(userId: String?): Boolean = isAuthorMuted(userId)

    /** The item was posted by this user. */
    fun ownsItem(item: FeedItem): Boolean = uid != null && uid == item.userid

    fun unmuteSources(domains: List<String>) = unmuteSourceDomains(domains)

    fun onLikeChanged(isLike: Boolean) = updateLikeCount(isLike)

    fun markFlipped(isFlip: Boolean) = updateFlipCount(isFlip)

    fun markChanged(isFlip: Boolean) = updateFlipCount(isFlip)

    // State and sync

    fun modifyState(modifier: StateModifier?): Boolean = updateState(modifier)

    fun updateUserState(condition: SyncCondition?): Boolean = updateState(condition)

    fun applyUpdate(condition: SyncCondition?): Boolean = updateState(condition)

    fun syncStateWithCallback(condition: SyncCondition?): Boolean = updateState(condition)

    /** Starts a down sync whose result the observer gets once. */
    fun syncStateWithCallback(observer: flipboard.toolbox.Observer<User, Message, Any>) = sync(observer)

    /** Sends the given state now; emits null when there is none. */
    fun syncToServerEvents(state: UserState?): Observable<UserState?> =
            if (state != null) putState(state).map { it as UserState? } else Observable.just(null)

    fun checkStateRevision(revision: Int) = checkRevision(revision)

    /** The state was saved under another uid than this user's. */
    fun needsUserIdUpdate(): Boolean = currentState != null && isActiveUser && currentState!!.userid.toString() != uid

    fun refreshState() = sync()

    fun shouldRefresh(now: Long): Boolean = shouldFetchUserInfo(now)

    /** Marks a refresh when the last one is older than the interval (ms). */
    fun refreshIfStale(interval: Long): Boolean = tryRefresh(interval)

    fun updateLastRefresh() = markRefreshed()

    /** Starts a batch of changes (a section refresh); uploads wait until [syncState]. */
    fun beginUpdate() {
        // While the count is above 0, updateState still builds pendingState and records the change
        // time, but sets no timer and writes nothing to the database.
        updatesInProgress.incrementAndGet()
    }

    /** Ends a batch begun with [beginUpdate] and uploads what changed meanwhile. */
    fun syncState() {
        // Closes one batch. When the count reaches 0 or below, it is reset to 0 and a waiting
        // state goes up after 100 ms. Example: two beginUpdate calls and one syncState leave the
        // count at 1 and send nothing; the second syncState sends.
        if (updatesInProgress.decrementAndGet() <= 0) {
            updatesInProgress.set(0)
            flushPendingSync()
        }
    }

    /** The first launch is over, so the sections may be uploaded now. */
    fun onFirstLaunchEnded() {
        // Rebuilds the pending state from the sections. It uploads only when updateState's gates
        // pass, so for a new user it does nothing while isFirstRun still reports true.
        updateState(null)
    }

    fun postMessage(message: Message, arg: Any?) = notifyObservers(message, arg)

    /**
     * Posted with the SOURCE_MUTED type by the mute methods.
     */
    class SourceMutedMessage(messageId: Int) : HideItemsMessage(messageId)

    class ItemHiddenMessage(item: FeedItem, messageId: Int) : HideItemMessage(item, messageId)

    /** One item is to be hidden; titleResId names why. */
    open class HideItemMessage(@JvmField val item: FeedItem, @JvmField val titleResId: Int) : UserBusMessage(UserBusMessage.Type.ITEM_HIDDEN, titleResId)

    /** Items may have become hidden (e.g. a muted source); views check theirs with isItemHidden. */
    open class HideItemsMessage(@JvmField val titleResId: Int) : UserBusMessage(UserBusMessage.Type.SOURCE_MUTED, titleResId)

    @java.lang.Deprecated
    abstract class UserBusMessage(type: Type, @JvmField val messageId: Int) : TypedBus.Event<UserBusMessage.Type>(type) {

        enum class Type {
            ITEM_HIDDEN,
            SOURCE_MUTED
        }
    }

    /**
     * Runs under syncLock inside updateState; it applies its change and returns whether anything
     * changed. Its edit stays in place even when updateState then uploads nothing.
     */
    fun interface SyncCondition {
        fun isSatisfied(): Boolean
    }

    enum class ItemActionMessage {
        FLAGGED_ITEM,
        DISINTEREST,
        OFF_TOPIC,
        MUTED_ITEM,
        UNMUTED_SOURCE
    }

    /**
     * The action doubles as the event type handed to TypedBus.Event.
     */
    class ItemActionBusMessage(@JvmField val action: ItemActionMessage, @JvmField val item: FeedItem) : TypedBus.Event<ItemActionMessage>(action)

    /** A change of state that [modifyState] applies like a [SyncCondition]. */
    fun interface StateModifier : SyncCondition

    enum class Message {
        SECTION_ADDED,
        SECTION_REMOVED,
        SYNC_STARTED,
        SYNC_FAILED,
        SYNC_SUCCEEDED,
        ACCOUNT_ADDED,
        ACCOUNT_REMOVED,
        GROUP_MAGAZINE_CREATED,
        MAGAZINES_CHANGED,
        MAGAZINE_REMOVED,
        BOARD_REMOVED,
        BOARDS_CHANGED,
        COMMUNITY_GROUP_UPDATED,
        MUTED_AUTHORS_CHANGED,
        UNREAD_NOTIFICATIONS_UPDATED,
        FOLLOWING_CHANGED,
        METRICS_CHANGED,
        RECOMMENDATIONS_CHANGED
    }

    /**
     * One constructor fills account and the others fill section; whichever is unused is null.
     * label and value are set only by the three-argument-plus-label constructor.
     */
    class UserEvent : TypedBus.Event<Message> {
        /** The event's type under the name observers read. */
        @JvmField
        val message: Message = type
        @JvmField
        var label: String? = null
        @JvmField
        var value: String? = null
        @JvmField
        val user: User
        @JvmField
        val section: Section?
        @JvmField
        val account: Account?

        constructor(message: Message, user: User, account: Account?) : super(message) {
            this.user = user
            this.section = null
            this.account = account
        }

        constructor(message: Message, user: User, section: Section?) : super(message) {
            this.user = user
            this.section = section
            this.account = null
        }

        constructor(message: Message, user: User, section: Section?, label: String?, value: String?) : super(message) {
            this.user = user
            this.section = section
            this.account = null
            this.label = label
            this.value = value
        }
    }

    /**
     * eventBus lives in the companion, so one bus is shared by every User instance and its
     * listeners hear the section list changes of all of them.
     */
    companion object {
        @JvmField
        val eventBus: Bus<UserStateEvent> = Bus()
        @JvmField
        val log: Log = Log.getLog("service")

        private fun setCrashlyticsUsername(account: Account) {
            if ("flipboard" == account.getService()) {
                Crashlytics.a("username", account.userService.getScreenname())
            }
        }

        private fun clearCrashlyticsUsername(account: Account) {
            if ("flipboard" == account.getService()) {
                Crashlytics.a("username", null)
            }
        }

        /**
         * Subscribing starts the upload; the state must not be null.
         */
        private fun sendState(user: User, state: UserState?) {
            user.putState(state!!).subscribe(ObserverAdapter<UserState>())
        }

        @JvmStatic
        fun isSupported(): Boolean {
            return true
        }

        @JvmStatic
        fun isAlwaysEnabled(): Boolean = isSupported()

        /** Starts a down sync of the current user when its state is due for one. */
        @JvmStatic
        fun refresh() {
            // Works on the manager's current user, not on a given one. fetchUserInfo runs only
            // when the two-minute, pause and state checks of shouldFetchUserInfo pass.
            val user = FlipboardManager.instance.user
            if (user.shouldFetchUserInfo(System.currentTimeMillis())) {
                user.fetchUserInfo(null)
            }
        }
    }
}
