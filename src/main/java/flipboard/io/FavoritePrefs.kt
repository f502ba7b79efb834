package flipboard.io

import flipboard.json.JsonUtil
import flipboard.service.FlipboardManager
import flipboard.toolbox.cache.Cache
import flipboard.toolbox.cache.FileCache
import flipboard.toolbox.cache.Serializer
import java.io.File
import java.lang.reflect.Type

/**
 * Where the favorites and their version are kept between runs: a [FileCache] of JSON files.
 */
object FavoritePrefs {
    private val storage: Cache by lazy {
        val directory = File(FlipboardManager.instance.appContext.filesDir, "favorites")
        directory.mkdirs()
        FileCache(directory, JsonFileSerializer)
    }

    @JvmStatic
    fun storage(): Cache = storage

    @JvmStatic
    fun favoritesKey(): String = "favorites"

    @JvmStatic
    fun versionKey(): String = "version"

    /**
     * Writes each value as the JSON in its file; a missing file reads as null.
     */
    private object JsonFileSerializer : Serializer {
        override fun write(file: File, value: Any) {
            JsonUtil.writeFile(value, file)
        }

        override fun <T : Any?> read(file: File, clazz: Class<T>): T? =
                if (file.exists()) JsonUtil.fromFile(file, clazz) else null

        override fun <T : Any?> read(file: File, type: Type): T? =
                if (file.exists()) JsonUtil.fromBytes<T>(file.readBytes(), type) else null
    }
}
