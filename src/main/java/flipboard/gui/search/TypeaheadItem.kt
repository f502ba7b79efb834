package flipboard.gui.search

/**
 * A suggested completion of the typed query.
 */
class TypeaheadItem(val text: String)
