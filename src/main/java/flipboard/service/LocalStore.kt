package flipboard.service

/**
 * Read access to the current row of a stored table, by column name.
 */
interface LocalStore {
    fun getBlob(name: String): ByteArray?

    fun getBytes(name: String): ByteArray?

    fun getString(name: String): String?

    fun getInt(name: String): Int

    fun getLong(name: String): Long
}
