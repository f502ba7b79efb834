package flipboard.gui.section.component

import flipboard.model.Magazine
import flipboard.model.TocSection

/**
 * An entry of the profile's magazine grid. [viewType] 0 is a full-width header row.
 */
sealed class MagazineGridItem(val viewType: Int) {
    class HeaderRow(val title: String) : MagazineGridItem(0)

    class MagazineTile(val magazine: Magazine) : MagazineGridItem(1)

    /** A smart magazine (board). */
    class BoardTile(val tocSection: TocSection) : MagazineGridItem(2)
}

/**
 * A magazine of a group the user belongs to.
 */
class MagazineGroupItem(val magazine: Magazine)
