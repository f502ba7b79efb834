package flipboard.json

/**
 * Reads the remaining values, such as those of [JsonUtil.readValues], into a list.
 */
fun <T> Iterator<T>.toList(): List<T> {
    val list = ArrayList<T>()
    forEach { list.add(it) }
    return list
}
