package flipboard.gui.section.item

/**
 * The name section pages use for their item views.
 */
typealias SectionItem = ItemView
