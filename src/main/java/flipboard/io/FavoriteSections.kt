/*
 * Keeps the user's favorite sections in three places: an in-memory set, a list cached in
 * FavoritePrefs storage tagged with a version, and the server reached through the flap network
 * client. Each add, remove or move sends the current version to the server and then calls
 * clearAndRefreshFavorites, which drops the cached list and runs fetchFavorites. fetchFavorites
 * uses the cached list while its version is current and otherwise asks the network. It then
 * rebuilds Section objects and replaces the in-memory set. Only a list that came from the network
 * is posted as SectionsUpdated on the changes bus, whose subscriber writes it back to storage.
 */
package flipboard.io

import flipboard.model.FlapObjectResult
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.EventBus
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.getLocalTimeInSeconds
import rx.Observable
import java.util.concurrent.TimeUnit

object FavoriteSections {
    /**
     * Within this object only SectionsUpdated is posted and consumed; the other two cases are
     * neither posted nor handled here.
     */
    sealed class FavoriteChange {
        class SectionsUpdated(@JvmField val sections: List<Section>) : FavoriteChange()
        class SectionAdded(@JvmField val remoteId: String) : FavoriteChange()
        class SectionRemoved(@JvmField val remoteId: String) : FavoriteChange()
    }

    @JvmField
    val changes = EventBus<FavoriteChange>().apply {
        // The subscription is made once, when the object is initialized. throttleFirst keeps only
        // the first update in each one-second window, so in a burst of updates only the first list
        // is stored. The list is stored with the version read at write time.
        observe().filter { change: FavoriteChange -> change is FavoriteChange.SectionsUpdated }
                .throttleFirst(1, TimeUnit.SECONDS)
                .doOnNext { change ->
                    val sections = (change as FavoriteChange.SectionsUpdated).sections
                    FavoritePrefs.storage().put(FavoritePrefs.favoritesKey(),
                            FavoritesWithVersion(getVersion(), sections.map { it.tocSection }))
                }
                .subscribe()
    }

    /**
     * The set is replaced as a whole and never modified in place. It starts empty until
     * fetchFavorites or setFavorites fills it.
     */
    private var favorites = setOf<Section>()

    @JvmStatic
    fun setFavorites(value: Set<Section>) {
        favorites = value
    }

    @JvmStatic
    fun getFavorites(): Set<Section> {
        return favorites
    }

    @JvmStatic
    fun clear() {
        // This wipes every preference, including the version, so getVersion returns 0 afterwards.
        FavoritePrefs.storage().clear()
        favorites = setOf()
    }

    @JvmStatic
    fun getVersion(): Int {
        return FavoritePrefs.storage().get(FavoritePrefs.versionKey(), Int::class.java) ?: 0
    }

    @JvmStatic
    fun setVersion(value: Int) {
        FavoritePrefs.storage().put(FavoritePrefs.versionKey(), value)
    }

    @JvmStatic
    fun count(): Int {
        return favorites.size
    }

    @JvmStatic
    fun fetchFavorites(): Observable<List<Section>> {
        // This is set per call and becomes true only when a network response arrives. It decides
        // whether the result is posted and so persisted.
        var loaded = false
        // A logged-out user gets an empty list, and neither storage nor the in-memory set is
        // touched.
        return if (FlipboardManager.instance.user.isLoggedIn()) {
            ViewUtils.applySchedulers(Observable.fromCallable {
                FavoritePrefs.storage().get(FavoritePrefs.favoritesKey(), FavoritesWithVersion::class.java)
            })
                    .flatMap { favoritesWithVersion: FavoritesWithVersion? ->
                        // the cached favorites are used while their version is still current
                        if (favoritesWithVersion?.value != null && favoritesWithVersion!!.version >= getVersion()) {
                            // For example, a cache stored at version 5 is used while the stored
                            // version is 5 or less, but not after it is raised to 6.
                            Observable.just(favoritesWithVersion.value)
                        } else {
                            // If the response has no favorites, the cached list is used, and
                            // failing that an empty list. A network error falls back the same way
                            // but leaves loaded false, so nothing is posted.
                            FlipboardManager.instance.flapClient.network()
                                    .getFavorites(getVersion(), getLocalTimeInSeconds())
                                    .doOnNext { loaded = true }
                                    .map { response: FavoritesResponse ->
                                        response.favorites ?: favoritesWithVersion?.value ?: emptyList()
                                    }
                                    .onErrorReturn { favoritesWithVersion?.value ?: emptyList() }
                        }
                    }
                    .map { tocSections -> tocSections.map { Section(it) }.also { setFavorites(it.toSet()) } }
                    .doOnNext { sections: List<Section> ->
                        sections.forEach {
                            // Sections are marked synced whether they came from the cache or the
                            // network.
                            it.isSynced = true
                        }
                        if (loaded) {
                            // Posting makes the changes subscriber persist this list. Results
                            // served from the cache are not posted again.
                            changes.post(FavoriteChange.SectionsUpdated(sections))
                        }
                    }
        } else {
            Observable.just(emptyList())
        }
    }

    @JvmStatic
    fun addFavorite(sectionToAdd: Section, from: String): Observable<List<Section>> {
        // The usage event is submitted here, before and regardless of the request's outcome.
        trackUsage(sectionToAdd, UsageEvent.EventAction.favorite, from)

        val client = FlipboardManager.instance.flapClient
        val response = client.network().addFavorite(getVersion(), sectionToAdd.tocSection.remoteid,
                sectionToAdd.displayTitle, sectionToAdd.tocSection.imageUrl)

        return refreshFavorites(response)
    }

    @JvmStatic
    fun addFavorites(sectionsToAdd: List<Section>, from: String): Observable<List<Section>> {
        for (sectionToAdd in sectionsToAdd) {
            trackUsage(sectionToAdd, UsageEvent.EventAction.favorite, from)
        }

        val client = FlipboardManager.instance.flapClient
        val response = client.network().addFavorites(getVersion(),
                sectionsToAdd.map { it.tocSection.remoteid })

        return refreshFavorites(response)
    }

    @JvmStatic
    private fun refreshFavorites(observable: Observable<AddFavoritesResponse>): Observable<List<Section>> {
        // A thrown exception reaches the subscriber as an error. The version is then left
        // unchanged and no refresh happens.
        return ViewUtils.applySchedulers(observable)
                .doOnNext { response: AddFavoritesResponse ->
                    // The server refuses an add past the most favorites it keeps.
                    if (!response.success) throw MaxFavoritesReachedException(response.displaymessage)
                    // The server's new version makes the cached list stale.
                    // clearAndRefreshFavorites also deletes that list, so the next fetch goes to
                    // the network.
                    setVersion(response.version)
                }
                .flatMap { clearAndRefreshFavorites() }

    }

    @JvmStatic
    private fun trackUsage(section: Section, action: UsageEvent.EventAction, from: String) {
        val usage = UsageEvent.create(action, UsageEvent.EventCategory.section)
        usage.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
        usage.set(UsageEvent.CommonEventData.nav_from, from)
        usage.set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
        // ad_id carries the rank only when it is positive. ad_type carries the subtitle and
        // referring_section_id the description.
        if (section.rank > 0) {
            usage.set(UsageEvent.CommonEventData.ad_id, section.rank)
        }
        usage.set(UsageEvent.CommonEventData.ad_type, section.subtitle)
        usage.set(UsageEvent.CommonEventData.referring_section_id, section.description)
        usage.submit()
    }

    @JvmStatic
    fun removeFavorites(sectionsToRemove: Iterable<Section>, from: String): Observable<List<Section>> {
        for (sectionToRemove in sectionsToRemove) {
            trackUsage(sectionToRemove, UsageEvent.EventAction.unfavorite, from)
        }

        val client = FlipboardManager.instance.flapClient
        // Removal identifies sections by favoriteKey, not by the remote id used for adds.
        val response = client.network().removeFavorites(getVersion(),
                sectionsToRemove.map { it.favoriteKey })

        return ViewUtils.applySchedulers(response)
                .doOnNext { result: FlapObjectResult<*> ->
                    if (result.success) {
                        // The in-memory set is trimmed at once on success, using Section equality,
                        // and is then replaced by the refetch. A failed result still triggers the
                        // refresh.
                        setFavorites(getFavorites() - sectionsToRemove)
                    }
                }
                .flatMap { clearAndRefreshFavorites() }
    }

    @JvmStatic
    fun moveFavorite(fromIndex: Int, toIndex: Int): Observable<List<Section>> {
        // The indices go to the server as given and nothing is reordered locally. The order comes
        // back through the refetch, and the version is not updated from this response.
        val response = FlipboardManager.instance.flapClient.network().moveFavorite(getVersion(), fromIndex, toIndex)

        return ViewUtils.applySchedulers(response).flatMap { clearAndRefreshFavorites() }
    }

    @JvmStatic
    fun cacheFavorites(observable: Observable<FavoritesResponse>): Observable<FavoritesResponse> {
        // Only the version is recorded, not the list. Raising it makes the cached list fail the
        // version check in fetchFavorites.
        return observable.doOnNext {
            if (it.success) {
                setVersion(it.version)
            }
        }
    }

    @JvmStatic
    fun findSection(sectionId: String): Section? {
        // Returns the first favorite whose remote id matches, or null if none does.
        return getFavorites().firstOrNull { it.matchesRemoteId(sectionId) }
    }

    @JvmStatic
    fun containsSection(section: Section): Boolean {
        return getFavorites().any { it.isSameSection(section) }
    }

    @JvmStatic
    fun getPreferences(): Map<String, Any?> {
        // Returns every stored entry, including the version and the cached favorites list.
        return FavoritePrefs.storage().getAll()
    }

    // The same as changes, fetchFavorites, addFavorite, addFavorites, cacheFavorites and getVersion,
    // under the names some callers use.
    @JvmStatic
    val eventBus: EventBus<FavoriteChange>
        get() = changes

    @JvmStatic
    fun favorites(): Observable<List<Section>> = fetchFavorites()

    @JvmStatic
    fun add(sectionsToAdd: List<Section>, from: String): Observable<List<Section>> = addFavorites(sectionsToAdd, from)

    @JvmStatic
    fun applyFavorites(observable: Observable<FavoritesResponse>): Observable<FavoritesResponse> = cacheFavorites(observable)

    @JvmStatic
    fun favoritesRevision(): Int = getVersion()

    @JvmStatic
    fun clearAndRefreshFavorites(): Observable<out List<Section>> {
        // The version is kept. Without a cached list, fetchFavorites asks the network whenever the
        // user is logged in.
        FavoritePrefs.storage().remove(FavoritePrefs.favoritesKey())
        return fetchFavorites()
    }
}
