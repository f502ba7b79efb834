/*
 * Group item wrapping child items, with optional title, description, style and numbering.
 */
package flipboard.model

class FranchiseItem(
    core: ItemCore,
    val title: String?,
    val items: List<ValidItem>,
    val numbered: Boolean,
    val description: String?,
    val style: String?
) : ValidItem("group", core, null)
