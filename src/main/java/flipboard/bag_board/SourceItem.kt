package flipboard.bag_board

import flipboard.model.Image

/**
 * A section that can be picked as a source of a new board: its remote id, title, subtitle and
 * image, whether the image is resized to the default size, and whether it is picked.
 */
class SourceItem(
        val id: String,
        val title: String,
        val subtitle: String?,
        val image: Image?,
        val resize: Boolean,
        var checked: Boolean = false
) {
    val sourceID: String
        get() = id

    val isSelected: Boolean
        get() = checked
}
