package flipboard.service

/**
 * One-time hints: a hint that was dismissed is not shown again.
 */
class HintManager private constructor() {
    fun dismissHint(hintId: String) {
        FlipboardManager.getDefaultPreferences().edit().putBoolean(PREFIX + hintId, true).apply()
    }

    companion object {
        private const val PREFIX = "hint_dismissed_"
        private val instance = HintManager()

        @JvmStatic
        fun getInstance(): HintManager = instance
    }
}
