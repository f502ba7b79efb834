package flipboard.service

import flipboard.model.ConfigSetting

/**
 * Hands out the current config.json settings from [ConfigStore].
 */
object ConfigManager {
    @JvmStatic
    fun getInstance(): ConfigSetting = ConfigStore.getConfig()
}
