package flipboard.model

import flipboard.json.BaseModel
import java.util.regex.Pattern

/**
 * Words (per language code) and domains that make an item unsafe to show next to an ad.
 */
class BrandSafetyKeys : BaseModel() {
    var keywords: Map<String, List<String>>? = null
    var domains: List<String> = emptyList()

    @Transient
    private var regexCache: MutableMap<String, Pattern?>? = null

    /**
     * A case-insensitive pattern that finds any of the language's words as a whole word, or null
     * when the language has none. Built once per language.
     */
    @Synchronized
    fun getRegexForLanguage(language: String): Pattern? {
        val cache = regexCache ?: mutableMapOf<String, Pattern?>().also { regexCache = it }
        return cache.getOrPut(language) {
            val words = keywords?.get(language)?.filter { it.isNotEmpty() }
            if (words.isNullOrEmpty()) {
                null
            } else {
                Pattern.compile(words.joinToString("|", "\\b(", ")\\b") { Pattern.quote(it) }, Pattern.CASE_INSENSITIVE)
            }
        }
    }
}
