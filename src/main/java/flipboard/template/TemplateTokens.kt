package flipboard.template

import java.util.regex.Pattern

/**
 * The tokens a [TemplateParser] splits a template into, each a regular expression with a type.
 * Braces in the expressions stand for themselves, so "{title}" matches that text. Tokens added
 * first are tried first.
 */
class TemplateTokens {

    private val sources = mutableListOf<Pair<String, Int>>()
    internal var patterns: List<Pair<Pattern, Int>> = emptyList()
        private set

    fun add(expression: String, type: Int) {
        sources.add(expression to type)
    }

    /** Makes the added tokens usable; call it after the last [add]. */
    fun compile() {
        patterns = sources.map { (expression, type) ->
            Pattern.compile(expression.replace("{", "\\{").replace("}", "\\}")) to type
        }
    }
}
