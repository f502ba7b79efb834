package flipboard.ads

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.AdEvents
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.video.PlayerState
import com.iab.omid.library.flipboard.adsession.video.VideoEvents
import flipboard.model.VendorVerification

/**
 * Viewability verification of a video ad through the Open Measurement SDK: besides the
 * impression, the vendor scripts get the player's progress (quartiles), pauses, buffering and the
 * user's actions.
 */
class AdVerification2 private constructor(private val adSession: AdSession) {

    private val adEvents = AdEvents.createAdEvents(adSession)
    private val videoEvents = VideoEvents.createVideoEvents(adSession)
    private var started = false

    fun startSession() {
        if (!started) {
            adSession.start()
            started = true
        }
    }

    fun endSession() {
        if (started) {
            adSession.finish()
            started = false
        }
    }

    fun onImpression() {
        if (started) {
            adEvents.impressionOccurred()
        }
    }

    /** Playback began: the player's volume (0 to 1) and the video's duration. */
    fun onStart(volume: Float, duration: Float) {
        if (started) {
            videoEvents.start(duration, volume)
        }
    }

    fun onFirstQuartile() {
        if (started) {
            videoEvents.firstQuartile()
        }
    }

    fun onMidpoint() {
        if (started) {
            videoEvents.midpoint()
        }
    }

    fun onThirdQuartile() {
        if (started) {
            videoEvents.thirdQuartile()
        }
    }

    fun onComplete() {
        if (started) {
            videoEvents.complete()
        }
    }

    /** The video was opened full screen. */
    fun onExpand() {
        if (started) {
            videoEvents.playerStateChange(PlayerState.FULLSCREEN)
        }
    }

    fun trackPause() {
        if (started) {
            videoEvents.pause()
        }
    }

    fun trackResume() {
        if (started) {
            videoEvents.resume()
        }
    }

    fun trackBufferFinish() {
        if (started) {
            videoEvents.bufferFinish()
        }
    }

    /** The user closed the video before its end. */
    fun trackUserClose() {
        if (started) {
            videoEvents.skipped()
        }
    }

    companion object factory {
        /** A session over the player's view for the vendor scripts; null when none can be used. */
        @JvmStatic
        fun create(view: View, context: Context, scripts: List<VendorVerification>?): AdVerification2? {
            val adSession = AdVerification.createSession(view, context, scripts, Owner.NATIVE) ?: return null
            return AdVerification2(adSession)
        }
    }
}
