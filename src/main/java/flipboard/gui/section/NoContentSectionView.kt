package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import flipboard.app.R
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ViewUtils

/*
 * Section page that shows the no-content view
 */

@SuppressLint("ViewConstructor")
class NoContentSectionView(context: Context, section: Section, navFrom: String) : SectionPage(
        context,
        Group(null, FlipboardManager.requireInstance().availableTemplates2[0], FeedItem("synthetic-client-unknown-item-type"), Group.Type.LOADING).apply {
            /**
             * This placeholder group is never pinned.
             */
            isPinned = false
        },
        section,
        null,
        navFrom
) {

    private var noContentView: NoContentView

    init {
        noContentView = View.inflate(context, R.layout.no_content, null) as NoContentView
        setBackgroundColor(ViewUtils.getColor(context, R.color.background_light))
        noContentView.section = section
        addViewHolder(noContentView)
    }

    fun showLoading() {
        // Posted to the main thread so callers on any thread can toggle the view.
        FlipboardManager.requireInstance().runOnMain {
            noContentView.setLoading(true)
        }
    }

    fun hideLoading() {
        FlipboardManager.requireInstance().runOnMain {
            noContentView.setLoading(false)
        }
    }

    override fun isDefaultEnabled(): Boolean {
        return false
    }
}
