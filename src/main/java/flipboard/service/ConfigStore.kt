/*
 * Keeps one parsed copy of the remote config.json settings in memory and hands it out through
 * getConfig, loading it on first use under a lock. On that first load it also subscribes, once, to
 * updates of the watched file so that each new download is reparsed and published to the event
 * bus. parseConfigFile reads a processed cache file when the stored last-modified header still
 * matches, and otherwise parses the raw JSON, merges in the section for this device type, builds a
 * ConfigSetting and rewrites the cache in the background.
 */
package flipboard.service

import flipboard.json.JsonUtil
import flipboard.json.StringListTypeToken
import flipboard.model.ConfigSetting
import flipboard.toolbox.RxUtil
import flipboard.toolbox.Utils
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.EventBus
import flipboard.util.ErrorReporter
import rx.Observable
import rx.functions.Action1
import java.io.File

object ConfigStore {
    /**
     * Stays null until a parse succeeds, so getConfig keeps trying to load while it is null.
     */
    private var loadedConfig: ConfigSetting? = null
    private val configRelay = EventBus<ConfigSetting>()
    private val configLock = Any()
    /**
     * Makes sure the update subscription is made at most once, even when the first parse fails and
     * later getConfig calls load again.
     */
    private var updatesSubscribed = false

    /** The current settings; see [getConfig]. */
    val config: ConfigSetting
        @JvmName("configValue") get() = getConfig()

    fun config(): ConfigSetting = getConfig()

    @JvmStatic
    fun getInstance(): ConfigStore = this

    /** Every config parsed from now on. */
    fun configs(): Observable<ConfigSetting> = configRelay.events()

    @JvmStatic
    fun getConfigRelay(): EventBus<ConfigSetting> {
        return configRelay
    }

    /**
     * A null from a failed reparse is dropped, so the last good config stays in place and
     * subscribers get no event.
     */
    private fun setConfig(config: ConfigSetting?) {
        if (config != null) {
            this.loadedConfig = config
            configRelay.publish(config)
        }
    }

    @JvmStatic
    fun getConfig(): ConfigSetting {
        synchronized(configLock) {
            var current = loadedConfig
            if (current == null) {
                val watchedFile = FlipboardManager.requireInstance().getCachedRemoteFile("config.json")
                if (!updatesSubscribed) {
                    updatesSubscribed = true
                    watchedFile.getUpdates()
                            .doOnNext(Action1<WatchedFile> { updatedFile -> setConfig(parseConfigFile(updatedFile)) })
                            .subscribe()
                }
                // The first parse can be served from the processed cache, so it may not read the
                // raw download at all.
                current = parseConfigFile(watchedFile)
                if (current != null) {
                    setConfig(current)
                } else {
                    // The default instance is returned but not stored, so each later call parses
                    // and reports again until a parse succeeds.
                    current = ConfigSetting()
                    ErrorReporter.report(IllegalStateException("Didn't have a valid config.json at launch"), null)
                }
            }
            return current
        }
    }

    private fun parseConfigFile(watchedFile: WatchedFile): ConfigSetting? {
        // The !! throws if the watched file has no local copy.
        val localFile = watchedFile.localFile!!
        val processedFile = File(localFile.absolutePath + "_processed")
        // The second value of the cache headers is the version key that decides whether the
        // processed cache matches the current download.
        val newLastModified = watchedFile.getCacheHeaders().second
        // The cache is used only when both the stored header matches and the file exists; if
        // reading it yields null, the code falls through to a full parse.
        if (newLastModified == FlipboardManager.requireInstance().defaultPreferences.getString("pref_key_config_json_last_modified_timestamp", null) && processedFile.exists()) {
            val cachedConfig = JsonUtil.fromFile(processedFile, ConfigSetting::class.java)
            if (cachedConfig != null) {
                return cachedConfig
            }
        }
        val bytes = watchedFile.readLocalBytes()
        val configType = object : StringListTypeToken<Map<String, Any>>() {}
        var configMap: MutableMap<String, Any>
        // A parse exception or a null result both return null, which setConfig ignores and
        // getConfig replaces with a default.
        configMap = try {
            JsonUtil.fromBytes<MutableMap<String, Any>>(bytes, configType.type)
        } catch (e: Exception) {
            return null
        } ?: return null
        val userIdiom = FlipboardManager.requireInstance().deviceType
        // Device-type keys override top-level keys, e.g. {"a":1,"idioms":{"phone":{"a":2}}} with
        // deviceType "phone" becomes {"a":2}; if the device type has no entry, "idioms" is left in
        // the map.
        if (configMap.containsKey("idioms")) {
            val idiomMap = Utils.getMap(configMap, "idioms")
            if (idiomMap.containsKey(userIdiom)) {
                val userIdiomMap = Utils.getMap(idiomMap, userIdiom)
                configMap.putAll(userIdiomMap)
                configMap.remove("idioms")
            }
        }
        // Serialising the merged map and reading it back binds it to the ConfigSetting fields.
        val config = JsonUtil.fromBytes(JsonUtil.toBytes(configMap), ConfigSetting::class.java)
        if (config != null) {
            // Cache the processed config and remember which version of the remote file it came from
            RxUtil.applySchedulers(Observable.just(processedFile))
                    .doOnNext(Action1<File> {
                        // The cache is written before the preference is saved, so if the write
                        // throws, the stored header is not updated to a version the cache doesn't
                        // hold.
                        JsonUtil.writeFile(config, processedFile)
                        FlipboardManager.requireInstance().defaultPreferences.edit()
                                .putString("pref_key_config_json_last_modified_timestamp", newLastModified)
                                .apply()
                    })
                    .doOnError(Action1<Throwable> { error -> error.printStackTrace() })
                    .subscribe(ErrorSubscriber<File>())
        }
        // Returns at once; the cache write and preference update may still be running.
        return config
    }
}
