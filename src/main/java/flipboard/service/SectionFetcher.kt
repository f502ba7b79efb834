package flipboard.service

/**
 * Starts the first fetch or the next page of a section.
 */
object SectionFetcher {
    @JvmStatic
    fun fetch(section: Section, wasAutoRefresh: Boolean): Boolean = SectionUpdater.refreshSection(section, wasAutoRefresh)

    @JvmStatic
    fun fetchMore(section: Section) {
        // A section with no items yet has no page to go on from: its first page is fetched.
        if (section.items.isEmpty()) {
            SectionUpdater.refreshSection(section, false)
        } else {
            SectionUpdater.loadMore(section)
        }
    }
}
