package flipboard.gui.section

/**
 * Time spent in a screen opened from a section (a video, the audio player, a detail view), added
 * to the section's usage session by SectionUsageTracker's listeners.
 */
class SectionEvent(val sectionId: String, val timeSpent: Long)
