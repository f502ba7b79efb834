package flipboard.gui.dialog

/** The alert dialog under the name some callers use. */
typealias FLAlertDialogFragment = AlertDialogFragment

/** The dialog listener under the names some callers use. */
typealias FLDialogAdapter = AlertDialogListener

typealias ConfirmDialogListener = AlertDialogListener

typealias MessageDialogFragment = AlertDialogFragment
