/*
 * Hosts the search UI in its own activity. onCreate builds a SearchViewPresenter from the optional
 * "search_text" extra and shows its content view. launch adds that extra only for a non-empty
 * query, and startSearch simply calls launch.
 */
package flipboard.gui.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity

/**
 * The full-screen search, opened with an optional query in the "search_text" extra.
 */
class SearchPhoneActivity : FlipboardActivity() {

    override fun getScreenName(): String = "search"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getStringExtra returns null when launch left the extra out, so the presenter gets null
        // for an empty or missing query.
        val presenter = SearchViewPresenter(this, intent.getStringExtra(EXTRA_SEARCH_TEXT), false, null)
        setContentView(presenter.contentView)
    }

    companion object {
        private const val EXTRA_SEARCH_TEXT = "search_text"

        @JvmStatic
        fun launch(context: Context, query: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java)
            if (!query.isNullOrEmpty()) {
                intent.putExtra(EXTRA_SEARCH_TEXT, query)
            }
            // Starting an activity from a context that is not an Activity, such as the application
            // context, requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is android.app.Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        @JvmStatic
        fun startSearch(context: Context, query: String?) {
            launch(context, query)
        }
    }
}
