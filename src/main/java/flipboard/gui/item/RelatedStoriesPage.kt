/*
 * Builds the related-stories page in code. A padded vertical list holds a large header and then
 * one tappable text row per item, and a ScrollView wraps the list so a long one scrolls. Each
 * row's click listener captures its own item and opens it through IntentLauncher.
 */
package flipboard.gui.item

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import flipboard.activities.DetailActivity
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.util.IntentLauncher

/**
 * The page appended after a magazine story: the story's title, then a list of related stories;
 * tapping one opens it.
 */
object RelatedStoriesPage {

    @JvmStatic
    fun create(activity: DetailActivity, title: String?, items: List<FeedItem>, section: Section?, currentItem: FeedItem?, navFrom: String?): View {
        // 16dp in pixels pads the list and gives each row the same top and bottom padding.
        val padding = DisplayUtil.dpToPx(16f, activity)
        val list = LinearLayout(activity)
        list.orientation = LinearLayout.VERTICAL
        list.setPadding(padding, padding, padding, padding)

        val header = FLTextView(activity)
        header.text = title
        header.textSize = 22f
        header.gravity = Gravity.START
        list.addView(header)

        // An empty items list leaves the header alone on the page.
        for (item in items) {
            val row = FLTextView(activity)
            row.text = item.title
            row.textSize = 17f
            row.setPadding(0, padding, 0, padding)
            // A null navFrom is passed on as "related_stories".
            row.setOnClickListener { IntentLauncher.openFeedItem(activity, item, navFrom ?: "related_stories") }
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // A ScrollView takes only one child, so all rows go into the one LinearLayout added here.
        val page = ScrollView(activity)
        page.addView(list)
        return page
    }
}
