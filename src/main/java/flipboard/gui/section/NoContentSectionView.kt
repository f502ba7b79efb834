package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ProgressBar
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

    /**
     * Shows the no-content message in place of the spinner, for a section that finished loading
     * without what was waited for. Main thread only.
     */
    fun setErrorMode() {
        noContentView.setLoading(false)
    }

    /**
     * Keeps the loading state and, when the busy view is a progress bar, shows how far the
     * section's load is (progress out of max, max > 0). Main thread only.
     */
    fun setProgress(progress: Int, max: Int) {
        noContentView.setLoading(true)
        (noContentView.findViewById<View>(R.id.no_content_busy) as? ProgressBar)?.let { bar ->
            bar.isIndeterminate = false
            bar.max = max
            bar.progress = progress
        }
    }

    override fun isDefaultEnabled(): Boolean {
        return false
    }
}
