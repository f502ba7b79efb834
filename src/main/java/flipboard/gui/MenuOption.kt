/*
 * A closed set of menu entries, each holding its action; an entry carries either a name and an
 * avatar URL or two resource ids.
 */
package flipboard.gui

sealed class MenuOption(val action: () -> Unit) {
    class AccountOption(val optionName: String, val accountAvatarUrl: String, optionAction: () -> Unit) : MenuOption(optionAction)

    class ResourceOption(val resId: Int, val extraResId: Int, optionAction: () -> Unit) : MenuOption(optionAction)
}
