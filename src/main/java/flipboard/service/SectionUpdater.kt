/*
 * Fetches section feeds from the flap service and applies the streamed items to Section objects,
 * either as a refresh of one or more sections in a single request or as a load-more page for one
 * section. A refresh publishes one shared item stream; each section subscribes with a filter on
 * its remote ID, and connect() runs only after all have subscribed. On both paths, null and
 * typeless items are dropped, a resetUser meta item ends the stream, and userMetadata items update
 * the user and are consumed. The rest go to processFeedItem, which gathers items in a FeedResult
 * until an end-of-stream meta item commits them to the section. Completion, error and finish
 * handlers then close the update, and a section's inProgress flag blocks a second update until the
 * finish handler clears it.
 */
package flipboard.service

import flipboard.abtest.ExperimentManager
import flipboard.gui.section.StoryboardUtil
import flipboard.io.SectionCache
import flipboard.json.JsonSerializationWrapper
import flipboard.model.FeedItem
import flipboard.toolbox.Observer
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.createObservable
import flipboard.toolbox.hasElements
import flipboard.toolbox.subscribeOnBackground
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.textEquals
import flipboard.toolbox.urlEncode
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ErrorReporter
import flipboard.util.Log
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import rx.Emitter
import rx.Observable

object SectionUpdater {
    @JvmStatic
    val LOG: Log = Log.getLog("updateFeed")
    /**
     * Request IDs serve only to tag log lines so the lines of one request can be told apart; the
     * counter starts at a fixed value.
     */
    private var requestCounter = 1337L
    /**
     * Content type of the refresh request body, which carries the already-known item IDs as form
     * fields.
     */
    private val FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")

    /**
     * Synchronized so refreshes started on different threads never get the same ID; the
     * post-increment returns the value before adding one.
     */
    @Synchronized private fun nextRequestId() = requestCounter++

    // Writes a debug line (with the optional throwable) when the updater's log is enabled.
    internal inline fun logDebug(throwable: Throwable? = null, message: () -> String) {
        val log = LOG
        // The inlined message lambda is only invoked when the log is enabled, so callers' string
        // templates cost nothing while logging is off.
        if (log.isEnabled) {
            // Log.main keeps the bare tag; any other log gets its name appended after a colon.
            val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
            if (throwable == null) {
                android.util.Log.d(tag, message())
            } else {
                android.util.Log.d(tag, message(), throwable)
            }
        }
    }

    /**
     * Single-section convenience that forwards to refreshSections; its result is true only when a
     * request was actually started.
     */
    @JvmStatic
    fun refreshSection(section: Section, wasAutoRefresh: Boolean, limit: Int = -1, extraSections: List<Section>? = null,
            extraParams: Map<String, Any> = emptyMap(), shouldRefreshOnly: Boolean = false): Boolean =
            refreshSections(listOf(section), wasAutoRefresh, limit, extraSections, extraParams, shouldRefreshOnly = shouldRefreshOnly)

    /**
     * Starts one combined request for all eligible sections and returns true once it is under way,
     * not when it finishes; observer, if given, is attached to each refreshed section before any
     * events arrive.
     */
    @JvmStatic
    fun refreshSections(sectionsToUpdate: Collection<Section>, wasAutoRefresh: Boolean, limit: Int = -1,
            extraSections: List<Section>? = null, extraParams: Map<String, Any> = emptyMap(),
            observer: Observer<Section, Section.Message, Any>? = null, shouldRefreshOnly: Boolean = false): Boolean {
        val requestId = nextRequestId()

        logDebug { "[$requestId] >> REFRESH BEGIN" }

        // Automatic refreshes are dropped entirely when mobile data is set to on-demand; manual
        // ones go ahead.
        if (wasAutoRefresh && FlipboardManager.instance.networkManager.isMobileDataOnDemand()) {
            logDebug { "[$requestId] << REFRESH END (aborted, mobile data usage set to 'on-demand')" }
            return false
        }

        // Discard section updates if any of the following conditions are met:
        // - The section is a synthetically created section
        // - An update for that section is already in progress
        // - The section's service account is not logged in
        val sectionsFiltered = sectionsToUpdate.filter { refreshSectionsWithItems(requestId, it, false) }

        // Returning here leaves no section marked in progress.
        if (sectionsFiltered.isEmpty()) {
            logDebug { "[$requestId] << REFRESH END (no sections to refresh)" }
            return false
        }

        // Keyed by fetchRemoteId, which is also what items are matched against below; sections
        // sharing one fetchRemoteId collapse to the last of them, and only the kept ones are
        // marked in progress.
        val sectionsById = sectionsFiltered.associateBy { it.fetchRemoteId }
        // The sections go out as one comma-joined list, e.g. IDs a and b give "a,b".
        val sectionIds = sectionsById.keys.joinToString(",")
        // Example: limit -1 becomes FeedFetchInitialItemCount; an explicit 0 stays 0, which later
        // makes RefreshCompleteAction do nothing.
        val limit = if (limit < 0) ServiceConfig.get().FeedFetchInitialItemCount else limit
        val extraSectionIds = extraSections?.joinToString(",") { it.remoteId }

        // The top-most `limit` items with an ID of every section, keyed by item ID.
        val lastRefreshedItems = LinkedHashMap<String, FeedItem>()
        for (section in sectionsById.values) {
            logDebug { "[$requestId]     [${section.displayTitle}] refreshing section, wasAutoRefresh: $wasAutoRefresh, limit: $limit, remote ID: ${section.remoteId}" }

            observer?.also { section.addObserver(it) }
            // Marking the section in progress here makes refreshSectionsWithItems skip it in any
            // overlapping call until RefreshFinishAction clears the flag.
            section.needsRefresh = false
            section.setInProgress(true)

            // Items without an ID can't be matched to server items, so they're skipped; with limit
            // 2 and items [no-id, a, b, c] this keeps a and b. A repeated ID from a later section
            // overwrites the value but keeps its first position.
            for (item in section.items.filter { it.id != null }.take(limit)) {
                lastRefreshedItems[item.id!!] = item
            }
        }

        // Tells the endpoint which items the client already has.
        val adjustLastReadItemIdsRequestBody = if (lastRefreshedItems.isNotEmpty()) {
            // Produces a form body such as "item=a&item=b" for IDs a and b; with no known items
            // the body is empty.
            lastRefreshedItems.values.joinToString(separator = "&item=", prefix = "item=") { it.id ?: "" }.toByteArray()
        } else {
            ByteArray(0)
        }.let {
            RequestBody.create(FORM_MEDIA_TYPE, it)
        }

        // Shared by all sections of this request, so user metadata from any item is checked once
        // on completion.
        val updateResults = UpdateResults()

        // Order matters: IDs are swapped for cached instances before filtering (the map tolerates
        // null items, which the filter then drops), takeUntil passes the resetUser item through
        // and then ends the stream, and userMetadata items are consumed before any section sees
        // them.
        val connectableObservable = FlipboardManager.instance.flapClient.service.refreshFeeds(sectionIds, wasAutoRefresh, limit,
                extraSectionIds, extraParams, adjustLastReadItemIdsRequestBody)
                .applySchedulers()
                .flatMap(RefreshBodyParser)
                // Items the client already has are replaced by their cached instances.
                .map { item -> item?.id?.let { lastRefreshedItems[it] } ?: item }
                .filter { shouldProcessItem(requestId, it) }
                .doOnSubscribe { if (!shouldRefreshOnly) FlipboardManager.instance.user.beginUpdate() }
                .takeUntil { handleUserReset(requestId, it) }
                .filter { !processUserMetaData(requestId, it, updateResults) }
                .doOnCompleted { checkUserStateRevision(requestId, updateResults) }
                .doAfterTerminate {
                    logDebug { "[$requestId] << REFRESH END" }
                    // Pairs with beginUpdate in doOnSubscribe; with publish, both run once for the
                    // shared upstream, and both are skipped when shouldRefreshOnly is true.
                    if (!shouldRefreshOnly) FlipboardManager.instance.user.syncState()
                }
                .publish()

        // Subscribe to the connectable observable separately for each section.
        for ((sectionId, section) in sectionsById) {
            // The list the section holds before connect, handed to RefreshCompleteAction for its
            // comparison once the refresh completes.
            val previousItems = section.items
            // Refresh collects into a fresh list that replaces the section's items at end of
            // stream; fromCache starts true and turns false once an item the section lacks
            // arrives.
            val feedResult = FeedResult(ArrayList(limit), fromCache = true)
            // Each section sees only items whose remoteId equals its fetchRemoteId key.
            val sectionObservable = connectableObservable
                    .filter { it.remoteId == sectionId }
                    .doOnSubscribe {
                        logDebug { "[$requestId]     [${section.displayTitle}] FETCH_TRIGGERED" }
                        // Started is emitted when this subscriber attaches, before connect, so
                        // each section reports it before the request runs.
                        section.messages.emit(Section.ProgressEvent.Started(false))
                    }
            // A fresh flag for each loop pass, so Stopped is emitted once per section, on its
            // first item.
            var isFirst = true
            sectionObservable
                    .doOnNext {
                        if (isFirst) {
                            isFirst = false
                            logDebug { "[$requestId]     [${section.displayTitle}] FETCH_STARTED" }
                            section.messages.emit(Section.ProgressEvent.Stopped(false))
                        }
                    }
                    .doOnNext { item -> processFeedItem(requestId, item, section, false, feedResult) }
                    .doOnCompleted(RefreshCompleteAction(limit, section, wasAutoRefresh, previousItems))
                    .doOnError(RefreshErrorAction(requestId, section, wasAutoRefresh, limit, sectionId, sectionIds, feedResult))
                    .doAfterTerminate(RefreshFinishAction(feedResult, section))
                    .subscribe(ObserverAdapter())
        }
        // Starts the single upstream request only once every section is subscribed; connecting
        // earlier could let items pass before a section's filter is attached.
        connectableObservable.connect()

        // True means the request was started; results arrive asynchronously.
        return true
    }

    @JvmStatic
    fun loadMoreFromLastItem(section: Section) {
        // Walks the items from the end and takes the last page key that is set, e.g. keys [k1,
        // null, k2, null] give k2; if none is set, null makes loadMoreFromPage abort.
        val pageKey = section.items.reversed().mapNotNull { it.nextPageKey }.firstOrNull()
        loadMoreFromPage(section, pageKey, emptyMap())
    }

    @JvmStatic
    fun loadMoreFromPage(section: Section, pageKey: String?, extraParams: Map<String, Any>) {
        val requestId = nextRequestId()

        logDebug { "[$requestId] >> LOAD-MORE BEGIN" }

        // Checks run in this order: page key, then the ephemeral flag, then the shared eligibility
        // gate.
        if (pageKey.isNullOrBlank()) {
            logDebug { "[$requestId] << LOAD-MORE END (aborted, pageKey is null or blank)" }
            return
        }

        // ephemeral is set by an eOS item with action "refresh" and cleared by a later refresh's
        // eOS, so load-more stays blocked until the section is refreshed.
        if (section.ephemeral) {
            logDebug { "[$requestId] << LOAD-MORE END (aborted, section refresh is required by server)" }
            return
        }

        // isLoadMore true adds the end-of-feed (isStub) check to the gate.
        val filtered = refreshSectionsWithItems(requestId, section, true)
        if (!filtered) {
            logDebug { "[$requestId] << LOAD-MORE END (no sections to load more)" }
            return
        }

        logDebug { "[$requestId]     [${section.displayTitle}] loading more for section, pageKey: $pageKey, remote ID: ${section.remoteId}" }

        section.needsRefresh = false
        section.setInProgress(true)

        // Load-more uses its own page size from config, independent of the refresh limit.
        val loadCount = ServiceConfig.get().FeedFetchLoadMoreItemCount
        val encodedPageKey = urlEncode(pageKey)
        val updateResults = UpdateResults()
        // Starts from a copy of the current items, so new items are appended and the combined list
        // replaces the section's items at end of stream; fromCache is false from the start.
        val feedResult = FeedResult(ArrayList(section.items), fromCache = false)
        // Unlike refresh there is one subscriber, so no publish or connect, and items are neither
        // swapped for cached instances nor filtered by remoteId.
        val observable = FlipboardManager.instance.flapClient.service.loadMoreForFeed(section.fetchRemoteId, loadCount, encodedPageKey, extraParams)
                .applySchedulers()
                .flatMap(LoadMoreBodyParser.instance)
                .filter { shouldProcessItem(requestId, it) }
                .takeUntil { handleUserReset(requestId, it) }
                .filter { !processUserMetaData(requestId, it, updateResults) }
                .doOnSubscribe {
                    logDebug { "[$requestId]     [${section.displayTitle}] FETCH_TRIGGERED" }
                    section.messages.emit(Section.ProgressEvent.Started(true))
                }
        var isFirst = true
        observable.doOnNext {
            if (isFirst) {
                isFirst = false
                logDebug { "[$requestId]     [${section.displayTitle}] FETCH_STARTED" }
                section.messages.emit(Section.ProgressEvent.Stopped(true))
            }
        }.doOnNext { item -> processFeedItem(requestId, item, section, true, feedResult) }.doOnCompleted { checkUserStateRevision(requestId, updateResults) }.doOnError { throwable ->
            if (!FlipboardManager.instance.networkManager.isNetworkAvailable()) {
                logDebug { "[$requestId]     [${section.displayTitle}] NETWORK UNAVAILABLE (connected=${FlipboardManager.instance.networkManager.isConnected()}, paused=${FlipboardManager.instance.networkManager.paused})" }
            } else {
                logDebug(throwable) { "[$requestId]     [${section.displayTitle}] EXCEPTION" }
                // Offline failures are only logged; otherwise network-type errors are reported
                // only when config asks for them, and other errors always.
                if (ServiceConfig.get().LogUpdateFeedFailuresCausedByNetworkErrors || !isNetworkError(throwable)) {
                    ErrorReporter.report(IllegalStateException("Feed load-more failed", throwable), "limit=$loadCount\npageKey=$encodedPageKey\nsectionId=${section.tocSection.remoteid}")
                }
            }
            section.notifyObservers(Section.Message.EXCEPTION, throwable)
            // false marks this END_UPDATE as a load-more's; the refresh paths send true.
            section.notifyObservers(Section.Message.END_UPDATE, false)
            section.messages.emit(Section.ProgressEvent.Failed(true, throwable))
            feedResult.complete = true
        }.doAfterTerminate {
            logDebug { "[$requestId] << LOAD-MORE END (section load-more completed!)" }

            // An eOS item or the error handler may already have closed the update; the complete
            // flag keeps END_UPDATE and Completed from being sent twice.
            if (!feedResult.complete) {
                section.notifyObservers(Section.Message.END_UPDATE, false)
                section.messages.emit(Section.ProgressEvent.Completed(true))
                feedResult.complete = true
            }

            section.endsUpdate = null
            // Clearing inProgress lets the next refresh or load-more for this section pass
            // refreshSectionsWithItems.
            section.setInProgress(false)
            FlipboardManager.instance.user.syncState()
        }.subscribe(ObserverAdapter())
    }

    /**
     * Gate for starting an update; it returns true only when none of the skip conditions below
     * applies, and a section whose service isn't known passes the login check.
     */
    private fun refreshSectionsWithItems(requestId: Long, section: Section, isLoadMore: Boolean): Boolean {
        // A section that is synthetically created on the client should never be updated.
        if (section.isSingleItem) {
            logDebug { "[$requestId]     [${section.displayTitle}] skipping section (section is synthetically created on the client; it should never be updated)" }
            return false
        }

        // Don't start a second update for a section that is already updating.
        if (section.inProgress.get()) {
            logDebug { "[$requestId]     [${section.displayTitle}] skipping section (another update request for this section is already in progress)" }
            return false
        }

        // If the section is already at the end of its feed, don't load anything anymore.
        if (isLoadMore && section.isStub) {
            logDebug { "[$requestId]     [${section.displayTitle}] skipping section (trying to load more items, but already reached end of feed)" }
            // Unlike the other skips, this one also clears needsRefresh on the section.
            section.needsRefresh = false
            return false
        }

        if (FlipboardManager.instance.isKnownService(section.tocSection.remoteid)) {
            if (!FlipboardManager.instance.user.isLoggedInToService(section.tocSection.remoteid)) {
                logDebug { "[$requestId]     [${section.displayTitle}] skipping section (not logged in to section's service account)" }
                return false
            }
        }

        return true
    }

    /**
     * Cleans an item in place before it is stored: groups and albums lose null children and are
     * normalized recursively, with storyboards prepared first; other items have a blank excerpt
     * turned to null.
     */
    private fun normalizeItem(item: FeedItem) {
        val items = item.items
        if (items != null && (item.isGroup || item.isAlbum)) {
            // Example: children [a, null, b] become [a, b].
            item.items = items.filterNotNull()
            if (item.isStoryBoard) {
                StoryboardUtil.prepare(item)
            }
            item.items?.let {
                for (subItem in it) {
                    normalizeItem(subItem)
                }
            }
            // Container items return here, so their own excerpt and derived texts are left
            // untouched.
            return
        }

        val excerptText = item.excerptText
        if (excerptText != null && excerptText.isBlank()) {
            item.excerptText = null
        }

        // Computes the derived texts up front.
        item.plainText
        item.strippedExcerptText
    }

    /**
     * HttpException counts too, so HTTP error statuses are treated like transport failures when
     * deciding whether to report.
     */
    @JvmStatic
    fun isNetworkError(e: Throwable) = e is HttpException || e is UnknownHostException || e is SocketException || e is SocketTimeoutException || e is SSLException

    @JvmStatic
    fun parseFeedItems(body: ResponseBody): Observable<FeedItem> {
        val reader = JsonSerializationWrapper.readStream(body.byteStream(), FeedItem::class.java)
        // Iteration over the reader runs inside the subscription, on a background scheduler,
        // emitting each parsed item as it is read; BUFFER mode queues items when downstream is
        // slower.
        return createObservable<FeedItem>(Emitter.BackpressureMode.BUFFER) { emitter ->
            for (item in reader) {
                emitter.onNext(item)
            }
            emitter.onCompleted()
        }.subscribeOnBackground()
    }

    /**
     * Drops null items, items with no type and sidebar groups that have no child list; every other
     * item passes.
     */
    @JvmStatic
    fun shouldProcessItem(requestId: Long, item: FeedItem?): Boolean = when {
        item == null -> {
            logDebug { "[$requestId]     skipping item (item is null)" }
            false
        }
        item.type == null -> {
            logDebug { "[$requestId]     skipping item (item has no type, may be the end-of-stream item)" }
            false
        }
        item.isSidebar && item.sidebarType == "group" && item.items == null -> {
            logDebug { "[$requestId]     skipping item (item is a sidebar group, but has no child items)" }
            false
        }
        else -> true
    }

    /**
     * Returns true for a meta item whose action is "resetUser"; as the takeUntil predicate, that
     * item is still emitted and the stream then completes. The reset itself is posted through the
     * manager rather than run inline.
     */
    @JvmStatic
    fun handleUserReset(requestId: Long, item: FeedItem): Boolean {
        return (item.type.textEquals("meta", false) && item.action == "resetUser").also { flag ->
            if (flag) {
                logDebug { "[$requestId]     resetting user" }
                val manager = FlipboardManager.instance
                manager.eventLog.append("User reset by flap")
                ErrorReporter.report(IllegalStateException("User reset by flap"), null)
                manager.post(Runnable { manager.resetUser() })
            }
        }
    }

    /**
     * Returns true for every userMetadata item, even one without a user, so the caller's filter
     * removes it from the section streams.
     */
    @JvmStatic
    fun processUserMetaData(requestId: Long, item: FeedItem, results: UpdateResults): Boolean {
        if (item.isType("userMetadata")) {
            logDebug { "[$requestId]     processing user meta data" }
            val user = item.user
            if (user != null) {
                if (FlipboardManager.instance.user.isLoggedIn()) {
                    // The revision arrives as a string; a non-numeric value makes parseInt throw,
                    // which the enclosing Rx filter turns into an error for the stream.
                    user.stateRevisions?.user?.run {
                        results.discoveredNewRevision = Integer.parseInt(this)
                        logDebug { "[$requestId]     processing user meta data - discovered new user state revision" }
                    }

                    FlipboardManager.instance.user.setServices(user.myServices, user.myReadLaterServices)
                } else if (user.userid > 0) {
                    // A logged-out user with a positive server ID adopts it; foundNewUserId lets
                    // checkUserStateRevision update the stored state later.
                    logDebug { "[$requestId]     processing user meta data - found new user ID: ${user.userid}" }
                    FlipboardManager.instance.user.setUserId(user.userid.toString())
                    results.foundNewUserId = true
                }

                // Experiments are saved whether or not the user is logged in.
                ExperimentManager.saveServerExperiments(user.experiments)
            }
            return true
        }
        return false
    }

    /**
     * Runs only from doOnCompleted, so nothing is checked after an error. A non-zero revision
     * wins: with discoveredNewRevision 42 the revision check runs, and the user-ID update is
     * skipped even if a new ID was found.
     */
    @JvmStatic
    fun checkUserStateRevision(requestId: Long, results: UpdateResults) {
        if (results.discoveredNewRevision != 0) {
            logDebug { "[$requestId]     checking for new user state revision" }

            FlipboardManager.instance.user.checkStateRevision(results.discoveredNewRevision)
        } else if (results.foundNewUserId && FlipboardManager.instance.user.needsUserIdUpdate()) {
            logDebug { "[$requestId]     updating to new user ID in user state" }

            FlipboardManager.instance.user.modifyState(null)
        }
    }

    /**
     * Applies one streamed item to a section. Meta items carry invites, end-of-stream markers or
     * section metadata and are never stored as items, and sidebar items go to the section's
     * sidebar handling. Everything else is normalized and appended to feedResult.items, which
     * reach the section only when an eOS item arrives.
     */
    @JvmStatic
    fun processFeedItem(requestId: Long, item: FeedItem, section: Section, isLoadMore: Boolean, feedResult: FeedResult) {
        if (item.type.textEquals("meta", false)) {
            val invite = item.invite
            if (invite != null) {
                // An invite is acted on only when it has both a token and a target magazine.
                if (invite.inviteToken != null && invite.magazineTarget != null) {
                    logDebug { "[$requestId]     [${section.displayTitle}] processing magazine contributor invite" }
                    UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid).set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget).submit()
                    section.notifyObservers(Section.Message.ACCEPT_INVITE, invite)
                    section.sectionChangedSubject.onNext(Section.InviteEvent.InviteReceived(invite))
                }
            }

            if (item.eOS) {
                // Only a refresh's eOS clears ephemeral; a load-more leaves it as it was.
                if (!isLoadMore) {
                    section.ephemeral = false
                }
                if (item.action != null) {
                    // relogin resets the section and passes the service to observers; the
                    // collected items are not applied.
                    if (item.action == "relogin") {
                        section.reset()
                        section.notifyObservers(Section.Message.RELOGIN, item.service)
                        section.isLoaded = true
                    } else if (item.action == "refresh") {
                        // The collected items are not applied, and load-more aborts until a
                        // refresh clears the flag.
                        section.ephemeral = true
                    }
                } else {
                    section.meta.noItemsText = item.noItemsText
                    // For a refresh this replaces the section's items with the fetched ones only;
                    // for a load-more, feedResult already holds the old items plus the new ones.
                    section.replaceItems(feedResult.items)
                    val noItemStatus = item.noItemStatus
                    // The feed is marked ended when the server says never to load more or sends
                    // any noItemStatus other than -1; an ended feed with no items gets an empty
                    // end item.
                    if (item.neverLoadMore || noItemStatus != -1) {
                        section.isStub = true
                        if (!section.hasItems()) {
                            section.setEndItem(null)
                        }
                    }
                    if (!isLoadMore) {
                        section.markUpdated()
                    }
                    Section.saveSection(section)
                    if (!isLoadMore && section.isBoardFeed && section.hasItems()) {
                        // tryPickTocItem is deferred through postDelayed rather than called
                        // inline, and only for board feeds that have items after a refresh.
                        FlipboardManager.instance.postDelayed(100L) { section.tryPickTocItem() }
                    }
                }
                logDebug { "[$requestId]     [${section.displayTitle}] FETCH_ENDED (EOF = ${section.isStub})" }
                section.messages.emit(Section.ProgressEvent.Completed(isLoadMore))
                section.notifyObservers(Section.Message.END_UPDATE, !isLoadMore)
                // Setting complete makes the finish handlers skip their own END_UPDATE and
                // Completed; the eOS item itself is never added to the items.
                feedResult.complete = true
                return
            }
            val feedSection = item.section
            if (feedSection != null) {
                val tocSection = section.tocSection
                // A changed remote ID drops the section from SectionCache before the TOC entry is
                // updated from the server's section.
                if (tocSection.remoteid != feedSection.remoteid) {
                    SectionCache.remove(section)
                }
                // The TOC entry is updated inside a user state modification rather than set
                // directly.
                FlipboardManager.instance.user.modifyState(User.StateModifier { tocSection.updateFrom(feedSection, section) })

                // Copies the server's section metadata onto the section's meta and style;
                // magazineVisibility is applied only when the server sends one.
                section.apply {
                    meta.mastheadLogoLight = feedSection.mastheadLogoLight
                    meta.mastheadLogoDark = feedSection.mastheadLogoDark
                    meta.isNumbered = feedSection.enumerated
                    meta.topicImage = feedSection.brick
                    meta.magazineContributorsCanInviteOthers = feedSection.magazineContributorsCanInviteOthers
                    meta.contentService = feedSection.contentService
                    meta.partnerId = feedSection.partnerId
                    meta.ecommerceCheckoutURL = feedSection.ecommerceCheckoutURL
                    meta.setCampaignTarget(feedSection.campaignTarget)
                    meta.setAuthorDisplayName(feedSection.authorDisplayName)
                    meta.setAuthorUsername(feedSection.authorUsername)
                    meta.setMagazineTarget(feedSection.magazineTarget)
                    feedSection.magazineVisibility?.apply {
                        meta.setMagazineVisibility(this)
                    }
                    meta.setCanAddToFlipboard(feedSection.canAddToFlipboard)
                    meta.setMember(feedSection.isMember)
                    meta.authorDescription = feedSection.authorDescription
                    meta.setJoinTarget(feedSection.joinTarget)
                    meta.reason = feedSection.reason
                    meta.setAdHints(feedSection.adhints)
                    meta.profileSectionLink = item.authorSectionLink
                    style = feedSection.noContentDisplayStyle
                }
                // Saved here as well as at eOS, so the new metadata is stored even if the stream
                // later fails.
                Section.saveSection(section)
            }
            return
        }
        // Sidebar items are handed to the section and kept out of feedResult.
        if (item.isSidebar) {
            logDebug { "[$requestId]     [${section.displayTitle}] SIDEBAR_ITEM (type: ${item.sidebarType}, group ID: ${item.groupId})" }
            section.handleSidebarItem(item)
            return
        }
        normalizeItem(item)
        // URLs are gathered now, so the stored item carries what minimal offline preparation
        // needs.
        item.urlsToPrepareForMinimalOffline = OfflineUrlHelper.collectUrls(item, false)
        feedResult.items.add(item)
        // Guarded separately because the child-item loop below would run even when each line's
        // message is skipped.
        if (LOG.isEnabled) {
            val size = feedResult.items.size
            // "(abbrev.)" marks items the section already holds, such as those swapped for cached
            // instances during a refresh.
            logDebug { "[$requestId]     [${section.displayTitle}] ITEM #$size: <${item.type}> ${item.id}${if (section.items.contains(item)) " (abbrev.)" else ""}" }
            if (item.items.hasElements()) {
                item.items?.forEachIndexed { index, child ->
                    logDebug { "[$requestId]     [${section.displayTitle}] ITEM #$size-${index + 1}: <${child.type}> ${child.id}" }
                }
            }
        }
        // ItemChanged goes out for each stored item, before the section's item list is replaced at
        // eOS.
        section.messages.emit(Section.ProgressEvent.ItemChanged(isLoadMore, item))
        // fromCache stays true only while every item so far is already in the section; the first
        // new item turns it false for good, e.g. [a known, b new, c known] ends false.
        if (feedResult.fromCache) {
            feedResult.fromCache = !section.hasItem(item)
        }
    }

    /**
     * Manual refresh with a caller-chosen limit; a negative value still means the configured
     * default.
     */
    @JvmStatic
    fun refreshWithLimit(section: Section, limit: Int): Boolean = refreshSection(section, false, limit)

    /**
     * Manual refresh with the default limit and extra request parameters.
     */
    @JvmStatic
    fun refreshWithParams(section: Section, extraParams: Map<String, Any>): Boolean = refreshSection(section, false, -1, null, extraParams)

    /**
     * Forwards unchanged to refreshSection with the default limit, as update and refreshAuto below
     * also do.
     */
    @JvmStatic
    fun refresh(section: Section, wasAutoRefresh: Boolean): Boolean = refreshSection(section, wasAutoRefresh)

    /**
     * Always refreshes with wasAutoRefresh true, so it is skipped under on-demand mobile data and
     * never leads to SectionRefreshed.
     */
    @JvmStatic
    fun autoRefreshSections(sectionsToUpdate: Collection<Section>, extraSections: List<Section>?, extraParams: Map<String, Any>,
            observer: Observer<Section, Section.Message, Any>?): Boolean =
            refreshSections(sectionsToUpdate, true, -1, extraSections, extraParams, observer)

    /**
     * Load-more from the last page key found among the section's items, with no extra parameters.
     */
    @JvmStatic
    fun loadMore(section: Section) {
        loadMoreFromLastItem(section)
    }

    @JvmStatic
    fun update(section: Section, wasAutoRefresh: Boolean): Boolean = refreshSection(section, wasAutoRefresh)

    @JvmStatic
    fun refreshAuto(section: Section, wasAutoRefresh: Boolean): Boolean = refreshSection(section, wasAutoRefresh)

    /** A refresh started by a home screen widget; the server is told where it came from. */
    @JvmStatic
    fun refreshSection(section: Section, wasAutoRefresh: Boolean, fromWidget: Boolean): Boolean =
            refreshSection(section, wasAutoRefresh, -1, null, if (fromWidget) mapOf("fromWidget" to true) else emptyMap())

    /**
     * Public overload sharing the private gate's name; it checks no section itself but starts an
     * automatic refresh through autoRefreshSections.
     */
    @JvmStatic
    fun refreshSectionsWithItems(sectionsToUpdate: Collection<Section>, extraSections: List<Section>?, extraParams: Map<String, Any>,
            observer: Observer<Section, Section.Message, Any>?): Boolean =
            autoRefreshSections(sectionsToUpdate, extraSections, extraParams, observer)
}
