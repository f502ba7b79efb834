/*
 * Sends a video request to the right player screen. playVideo and playFeedItemVideo go through
 * startVideo, which picks YouTube handling, the in-app VideoActivity for an h264 or rewritten
 * Vimeo link, or a system ACTION_VIEW for anything else. playAdVideo, playVideoUrl and
 * playVideoWithScaleAnimation skip that routing and open VideoActivity directly with the ad
 * impression values. All in-app launches pass their data as string-keyed intent extras, and the
 * ones that expect a result use request code 101.
 */
package flipboard.util

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.core.AppResources
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.FeedItemActions
import flipboard.service.Section

object VideoLauncher {
    @JvmStatic
    fun playVideo(activity: FlipboardActivity, sectionId: String?, feedItemId: String?, videoUrl: String, navFrom: String) {
        startVideo(activity, sectionId, feedItemId, null, videoUrl, null, navFrom, false)
    }

    @JvmStatic
    fun playFeedItemVideo(activity: FlipboardActivity, sectionId: String?, feedItemId: String?,
                          videoItem: FeedItem, articleUrl: String?, navFrom: String, logUsage: Boolean) {
        // videoSiteURL is preferred over sourceURL, and when both are null nothing is launched.
        val videourl = videoItem.videoSiteURL ?: videoItem.sourceURL
        if (videourl != null) {
            startVideo(activity, sectionId, feedItemId, videoItem, videourl, articleUrl, navFrom, logUsage)
        }
    }

    private fun startVideo(activity: FlipboardActivity, sectionId: String?, feedItemId: String?,
                           item: FeedItem?, url: String, articleUrl: String?, navFrom: String, logUsage: Boolean) {
        val uri = Uri.parse(url)
        if (item?.service == "youtube" || uri.host.contains("youtube.com")) {
            val id = uri.getQueryParameter("v") ?: return
            // Availability 1 opens a vnd.youtube URI, and if no app handles it the exception is
            // only printed. Availability 2 opens the in-app player, and any other value views the
            // original URI.
            when (YouTubeHelper.getAvailability()) {
                1 -> try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://$id")))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                2 -> {
                    val intent = Intent(activity, YouTubePlayerActivity::class.java)
                    intent.putExtra("youtube_video_id", id)
                    intent.putExtra("sid", sectionId)
                    item?.let {
                        intent.putExtra("extra_current_item", it.idString)
                    }
                    intent.putExtra("flipboard_nav_from", navFrom)
                    intent.putExtra("log_usage", logUsage)
                    // The launched-by flag is passed only for preselected items.
                    if (item != null && item.preselected) {
                        intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
                    }
                    YouTubeHelper.LOG.info("starting youtube player activity")
                    activity.startActivityForResult(intent, 101)
                }
                else -> activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }

            // The fade-in runs after whichever launch was attempted, including a failed external
            // launch.
            activity.overridePendingTransition(AppResources.AnimRes.fade_in, 0)
        } else {
            // h264URL wins when present. Otherwise an .mp4 URL is kept, unless it is rewritten as
            // a Vimeo link, and any other URL yields null, which falls back to viewing the
            // original URI.
            var playUrl: String? = url
            // Find video h264 url
            val h264Url = item?.h264URL
            if (h264Url != null) {
                playUrl = h264Url
            } else if (url.endsWith(".mp4")) {
                // If this is a Vimeo player link, turn it into a vimeo.com page link
                if (url.contains("player.vimeo.com")) {
                    val videoIdStartIndex = url.indexOf("video/")
                    if (videoIdStartIndex != -1) {
                        var playUrlFromVimeo = url.substring(videoIdStartIndex + "video/".length)
                        val queryParamPos = playUrlFromVimeo.indexOf('?')
                        if (queryParamPos != -1) {
                            playUrlFromVimeo = playUrlFromVimeo.substring(0, queryParamPos)
                        }
                        playUrl = "http://vimeo.com/$playUrlFromVimeo"
                    }
                }
            } else {
                playUrl = null
            }

            if (playUrl != null) {
                val videoIntent = Intent(activity, VideoActivity::class.java)
                videoIntent.putExtra("video_url", playUrl)
                videoIntent.putExtra("extra_section_id", sectionId)
                // An explicit feedItemId takes precedence over the item's idString.
                if (feedItemId != null) {
                    videoIntent.putExtra("feed_item_id", feedItemId)
                } else if (item != null) {
                    videoIntent.putExtra("feed_item_id", item.idString)
                }
                videoIntent.putExtra("article_url", articleUrl)
                videoIntent.putExtra("video_type", "type_h264")
                videoIntent.putExtra("flipboard_nav_from", navFrom)
                videoIntent.putExtra("log_usage", logUsage)
                activity.startActivityForResult(videoIntent, 101)
            } else {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
    }

    @JvmStatic
    fun playAdVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        playVideoUrl(context, videoInfo.url, videoInfo.metric_values, videoInfo.vertical, section)
    }

    @JvmStatic
    fun playVideoUrl(context: Context, videoUrl: String?, impressionValues: AdMetricValues?, isVertical: Boolean, section: Section?) {
        val videoIntent = Intent(context, VideoActivity::class.java)
        videoIntent.putExtra("video_url", videoUrl)
        // The cast selects the Parcelable overload of putExtra, and the extra may be null.
        videoIntent.putExtra("impressionValues", impressionValues as Parcelable?)
        videoIntent.putExtra("extra_is_portrait", isVertical)
        if (section != null) {
            videoIntent.putExtra("extra_section_id", section.tocSection.remoteid)
        }
        // The activity is started with plain startActivity, so no result comes back to the caller.
        context.startActivity(videoIntent)
    }

    @JvmStatic
    fun playVideoWithScaleAnimation(activity: FlipboardActivity, view: View, item: FeedItem?,
                                    videoUrl: String?, impressionValues: AdMetricValues?, isVertical: Boolean, vastSeekTo: Int,
                                    firedQuartileMetrics: BooleanArray, section: Section?, onResult: (Intent?) -> Unit) {
        // The item is recorded as opened before the player starts.
        item?.let { FeedItemActions.onItemOpened(it) }
        val videoIntent = Intent(activity, VideoActivity::class.java)
        videoIntent.putExtra("video_url", videoUrl)
        videoIntent.putExtra("impressionValues", impressionValues as Parcelable?)
        videoIntent.putExtra("vast_seek_to", vastSeekTo)
        videoIntent.putExtra("video_fired_imp", firedQuartileMetrics)
        videoIntent.putExtra("extra_is_portrait", isVertical)
        // This uses item.id, whereas startVideo uses idString.
        videoIntent.putExtra("feed_item_id", item?.id)
        if (section != null) {
            videoIntent.putExtra("extra_section_id", section.tocSection.remoteid)
        }
        // Only the result data is forwarded to onResult, and the request code is dropped. The
        // scale-up animation starts from the view's full bounds, so the player appears to grow out
        // of that view.
        activity.startActivityWithCallback(videoIntent, 101, object : FlipboardActivity.ActivityResultCallback {
            override fun onResult(requestCode: Int, data: Intent?) {
                onResult(data)
            }
        }, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle())
    }
}
