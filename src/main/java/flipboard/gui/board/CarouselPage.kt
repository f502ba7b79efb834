package flipboard.gui.board

import flipboard.gui.section.SectionViewController
import flipboard.service.Section

/**
 * A page of the home carousel: a favorite section, or the board creation footer that always comes
 * last. [position] is the page's index as the adapter last placed it.
 */
internal sealed class CarouselPage(var position: Int) {
    class SectionCarouselPage(position: Int, val section: Section) : CarouselPage(position) {
        var controller: SectionViewController? = null

        override fun toString() = "SectionCarouselPage($position, ${section.tocSection.remoteid})"
    }

    class FooterPage(position: Int) : CarouselPage(position) {
        override fun toString() = "FooterPage($position)"
    }
}
