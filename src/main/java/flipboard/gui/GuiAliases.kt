package flipboard.gui

/** The activity message toast under the name some callers use. */
typealias FLToast = ProgressToast

/** A text view of an item row under the name some callers use. */
typealias FLTextIntf = ItemView
