/*
 * Each accessor of ServiceConfig and both top-level properties call ConfigStore.getConfig() on
 * every read and keep nothing of their own, so all of them return whatever the store gives at that
 * moment.
 */
package flipboard.service

import flipboard.model.ConfigSetting

/**
 * The current config.json settings, as [ConfigStore] holds them.
 */
object ServiceConfig {
    @JvmStatic
    fun get(): ConfigSetting = ConfigStore.getConfig()

    @JvmStatic
    fun shared(): ConfigSetting = ConfigStore.getConfig()

    @JvmStatic
    fun getInstance(): ConfigSetting = ConfigStore.getConfig()

    @JvmStatic
    fun current(): ConfigSetting = ConfigStore.getConfig()

    @JvmStatic
    fun getConfig(): ConfigSetting = ConfigStore.getConfig()

    @JvmStatic
    fun getSetting(): ConfigSetting = ConfigStore.getConfig()

    @JvmStatic
    fun getConfigSetting(): ConfigSetting = ConfigStore.getConfig()
}

/** Shorthands for the current config, for Kotlin callers. */
val configSetting: ConfigSetting
    get() = ConfigStore.getConfig()
val currentConfig: ConfigSetting
    get() = ConfigStore.getConfig()
