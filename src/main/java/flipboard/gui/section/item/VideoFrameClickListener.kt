package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.util.ContextUtil
import flipboard.util.VideoLauncher

/**
 * Opens the video of a storyboard page in the video player when its frame is tapped.
 */
internal class VideoFrameClickListener(private val item: FeedItem) : View.OnClickListener {
    override fun onClick(view: View) {
        VideoLauncher.playFeedItemVideo(ContextUtil.getActivity(view), item.sectionID, item.id, item, null, "layout", true)
    }
}
