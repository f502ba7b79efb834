package flipboard.util

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/** The items still to be laid out on pages: those that no page holds yet, in order, each once. */
fun Sequence<FeedItem>.itemsToPaginate(groups: List<Group>): List<FeedItem> {
    val placed = groups.flatMapTo(HashSet()) { it.items }
    return filter { it !in placed }.distinct().toList()
}
