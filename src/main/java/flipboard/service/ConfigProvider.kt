package flipboard.service

import flipboard.model.ConfigSetting

/**
 * Hands out the current config.json settings from [ConfigStore].
 */
object ConfigProvider {
    @JvmStatic
    fun get(): ConfigSetting = ConfigStore.getConfig()
}
