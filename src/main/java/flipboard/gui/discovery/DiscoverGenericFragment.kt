package flipboard.gui.discovery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardFragment

/**
 * The explore screen (content guide, topics and search) on its own, full screen.
 */
class DiscoverGenericFragment : FlipboardFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = activity as FlipboardActivity
        return ExplorePresenter(activity, container ?: activity.contentRoot as ViewGroup).view
    }
}
