package flipboard.gui

import android.content.Context
import flipboard.app.R
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.FeedItem

/**
 * The one-line summary of an item's activity, e.g. "3 comments • 12 likes".
 */
object CommentaryFormatter {

    /**
     * The comment and like counts of the item's commentary that are above 0, joined by the
     * activity separator; empty when there are none (or no item).
     */
    @JvmStatic
    fun format(context: Context, item: FeedItem?): String {
        val commentary = item?.commentary ?: return ""
        val resources = context.resources
        return listOfNotNull(
                SectionCoverHelper.getPluralText(resources, commentary.getCountForType("comments"),
                        R.string.comment_single_inline_format, R.string.comments_multiple_inline_format),
                SectionCoverHelper.getPluralText(resources, commentary.getCountForType("likes"),
                        R.string.liked_this_inline_n_person_format, R.string.liked_this_inline_n_people_format))
                .joinToString(separator = resources.getString(R.string.attribution_inline_activity_separator))
    }
}
