package flipboard.service

/**
 * Who can see a magazine. [key] is the value the server sends and expects.
 */
enum class MagazineVisibility(val key: String) {
    publicMagazine("public"),
    privateMagazine("private");

    override fun toString(): String = key
}
