package flipboard.service

/**
 * Starts the first fetch or the next page of a section.
 */
object SectionFetcher {
    @JvmStatic
    fun fetch(section: Section, wasAutoRefresh: Boolean): Boolean = SectionUpdater.refreshSection(section, wasAutoRefresh)

    @JvmStatic
    fun fetchMore(section: Section) {
        SectionUpdater.loadMore(section)
    }
}
