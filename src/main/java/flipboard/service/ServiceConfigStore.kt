/*
 * Loads service configurations from the cached remote file services.json and serves lookups by id,
 * by content domain, and a read-later list. Loading runs once on first access to the object, and
 * later file updates are passed to ServiceConfigUpdate. Each successful parse builds new maps and
 * swaps them in. Before any successful load the getters return empty collections instead of null.
 */
package flipboard.service

import flipboard.json.JsonUtil
import flipboard.model.ConfigService
import flipboard.model.ConfigServices

object ServiceConfigStore {
    private var servicesById: Map<String, ConfigService>? = null
    private var servicesByDomain: Map<String, ConfigService>? = null
    private var readLaterServices: List<ConfigService>? = null

    @JvmStatic
    fun reload(file: WatchedFile) {
        loadServices(file)
    }

    init {
        val file = FlipboardManager.instance.getCachedRemoteFile("services.json")
        loadServices(file)
        file.getUpdates().doOnNext(ServiceConfigUpdate).subscribe()
    }

    private fun loadServices(file: WatchedFile) {
        val jsonBytes = file.readLocalBytes() ?: return
        // Unreadable bytes or a failed parse return early, so the maps from the last successful
        // load stay in place.
        val configServices = JsonUtil.fromJson(jsonBytes, ConfigServices::class.java) as? ConfigServices ?: return
        val mapById = mutableMapOf<String, ConfigService>()
        val mapByDomain = mutableMapOf<String, ConfigService>()
        for (service in configServices.services) {
            service.fromServer = true
            mapById[service.id] = service
            service.contentDomainURLs?.forEach {
                // When two services list the same domain, the one later in the list wins.
                mapByDomain[it] = service
            }
        }
        // Read-later entries go into the id map after the regular services, so they replace a
        // regular service with the same id. They are added without setting fromServer, so
        // getSubscriptionServices leaves them out.
        configServices.readLaterServices
                ?.forEach { mapById[it.id] = it }
        readLaterServices = configServices.readLaterServices
        servicesById = mapById
        servicesByDomain = mapByDomain
    }

    @JvmStatic
    fun getServicesById(): Map<String, ConfigService> {
        return servicesById ?: emptyMap()
    }

    @JvmStatic
    fun getServicesByDomain(): Map<String, ConfigService> {
        return servicesByDomain ?: emptyMap()
    }

    @JvmStatic
    fun getConfigServicesByDomain(): Map<String, ConfigService> = getServicesByDomain()

    @JvmStatic
    fun getReadLaterServices(): List<ConfigService> {
        return readLaterServices ?: emptyList()
    }

    /** The services from services.json that sell subscriptions. */
    @JvmStatic
    fun getSubscriptionServices(): List<ConfigService> = getServicesById().values.filter { it.fromServer && it.isSubscriptionService }
}
