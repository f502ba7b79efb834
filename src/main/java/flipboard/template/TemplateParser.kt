package flipboard.template

/**
 * Walks a template from start to end, one token at a time: [next] reads the next token and
 * returns its type, or -1 at the end; [type] and [text] describe the token just read.
 */
class TemplateParser(private val template: String) {

    private var tokens: TemplateTokens? = null
    private var position = 0
    private var type = -1
    private var text = ""

    fun setTokens(tokens: TemplateTokens) {
        this.tokens = tokens
    }

    fun next(): Int {
        type = -1
        text = ""
        val patterns = tokens?.patterns ?: return -1
        if (position >= template.length) {
            return -1
        }
        for ((pattern, tokenType) in patterns) {
            val matcher = pattern.matcher(template)
            matcher.region(position, template.length)
            if (matcher.lookingAt() && matcher.end() > position) {
                text = template.substring(position, matcher.end())
                type = tokenType
                position = matcher.end()
                return type
            }
        }
        // Text that no token matches ends the walk.
        return -1
    }

    fun type(): Int = type

    fun text(): String = text
}
