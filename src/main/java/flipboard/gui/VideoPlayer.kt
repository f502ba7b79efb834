/*
 * Plays one video from `videoUri` in a `PlayerView`, with a play icon and a loading view drawn
 * over it. The ExoPlayer instance exists only while the view is attached to a window: attaching
 * creates and prepares it, and detaching drops it. Starting playback, either from a tap on the
 * play icon or through `autoplay`, seeks to `startPosition`, stamps `lastPlayStart` and begins a
 * 400 ms progress poll. `pause` reverses this: it stores a resume position, adds the elapsed time
 * to `playedMillis` and stops the poll. `videoUri` is read only when the player is created, so it
 * needs to be set before the view is attached.
 */
package flipboard.gui

import android.net.Uri
import android.os.SystemClock
import android.view.View
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import flipboard.toolbox.DisplayUtil
import flipboard.util.Log
import rx.Observable
import rx.Subscription
import java.util.concurrent.TimeUnit

/**
 * Handles video playback in a [PlayerView].
 */
class VideoPlayer(val playerView: PlayerView, val playIcon: View, val loadingView: View) {
    val log = Log.getLog("video")
    var videoUri: Uri? = null
    var listener: VideoStateListener? = null
    var hasPlayed = false
    /**
     * Holds the `elapsedRealtime` stamp of the current play, or 0 when not playing. Example: a
     * start at 10000 and a pause at 13500 add 3500 to `playedMillis`.
     */
    var lastPlayStart: Long = 0
    var playedMillis: Long = 0
    private var player: ExoPlayer? = null
    /**
     * Set by `startPlayback` and cleared by `pause`, so that a second pause in a row returns early
     * and does not count played time twice.
     */
    private var isActive: Boolean = false

    /**
     * Registered on each new player in `initializePlayer`. The buffering state shows the loading
     * view and the ready state hides it.
     */
    private val playerListener = object: Player.DefaultEventListener() {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    loadingView.visibility = View.VISIBLE
                }
                Player.STATE_READY -> {
                    loadingView.visibility = View.GONE
                }
                Player.STATE_ENDED -> {
                    if (log.isEnabled) {
                        val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
                        android.util.Log.d(tag, "[${this@VideoPlayer.hashCode()}] playback ended")
                    }
                    if (listener != null) {
                        duration
                    }
                    // An automatic pause: the icon, resume position and played time are updated,
                    // but the `userTriggered` player call is skipped. Near the end
                    // `setStartPosition` snaps to 0, so the next play starts over.
                    pause(false)
                }
            }
            player?.let {
                if (it.q() == 100) {
                    if (log.isEnabled) {
                        val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
                        android.util.Log.d(tag, "[${this@VideoPlayer.hashCode()}] buffering complete")
                    }
                    listener
                }
            }
        }
    }

    /**
     * Falls back to `C.TIME_UNSET` while no player exists, that is, before attach or after detach.
     */
    private val currentPosition: Long get() = player?.u() ?: C.TIME_UNSET

    private var progressSubscription: Subscription? = null

    private val duration: Long get() = player?.n() ?: C.TIME_UNSET

    init {
        playIcon.visibility = View.GONE
        loadingView.visibility = View.GONE

        playIcon.setOnClickListener {
            startPlayback(true)
        }

        // Window attach and detach bound the player's life. Calls made outside that window reach
        // no player because every use goes through `player?.`.
        playerView.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                initializePlayer()
            }

            override fun onViewDetachedFromWindow(v: View) {
                releasePlayer()
            }
        })
    }

    /**
     * Stays `C.TIME_UNSET` until `setStartPosition` or `pause` sets it.
     */
    private var startPosition = C.TIME_UNSET

    interface VideoStateListener

    /**
     * Snaps to 0 when the duration is unknown or fewer than 500 ms would remain. Example: with a
     * duration of 60000, 59700 gives 0 and 30000 gives 30000. Before attach the duration is always
     * unknown, so 0 is stored.
     */
    fun setStartPosition(position: Long) {
        val videoDuration = duration
        startPosition = if (videoDuration == C.TIME_UNSET || videoDuration - position < 500) {
            0
        } else {
            position
        }
    }

    /*
     * @param userTriggered <code>true</code> if the user triggered the playback, <code>false</code>
     *                      if it was automatically started
     */
    private fun startPlayback(userTriggered: Boolean) {
        // Set first so that a later `pause` is not ignored.
        isActive = true
        if (userTriggered) {
            // A user tap fades the icon out; the end action restores its alpha so the next `pause`
            // shows it fully opaque.
            playIcon.animate().alpha(0f).withEndAction {
                playIcon.visibility = View.GONE
                // restore alpha value else next round won't show
                playIcon.alpha = 1f
            }
        } else {
            playIcon.visibility = View.GONE
        }
        if (log.isEnabled) {
            val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
            android.util.Log.d(tag, "[${hashCode()}] start video at: $startPosition")
        }
        player?.seekTo(startPosition)
        player?.a(true)
        lastPlayStart = SystemClock.elapsedRealtime()

        // Cancels any earlier poll so repeated starts do not stack intervals.
        progressSubscription?.unsubscribe()
        // `Observable.interval` emits on RxJava's computation scheduler by default; ticks the
        // subscriber cannot keep up with are dropped.
        progressSubscription = Observable.interval(400L, TimeUnit.MILLISECONDS).onBackpressureDrop().subscribe {
            val videoDuration = duration
            // The check excludes zero, which would divide by zero, and `C.TIME_UNSET`, which is
            // negative.
            if (videoDuration > 0) {
                // Example: position 15000 of 60000 gives 25f and then 25; only results from 0 to
                // 100 pass the check below.
                val progress = currentPosition * 100f / videoDuration
                // Ensure the progress is a sane number, otherwise just ignore it
                val progressInt = if (progress >= Int.MIN_VALUE && progress <= Int.MAX_VALUE) progress.toInt() else null
                if (progressInt != null && progressInt in 0..100) {
                    listener
                }
            }
        }
    }

    fun pause(userTriggered: Boolean = true) {
        if (!isActive) {
            return
        }
        isActive = false
        playIcon.visibility = View.VISIBLE
        // Records the resume point before any player call, through the same 500 ms end snap.
        setStartPosition(currentPosition)
        if (log.isEnabled) {
            val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
            android.util.Log.d(tag, "[${hashCode()}] pause video, current playback position: $startPosition")
        }
        // Only user pauses reach the player here; pauses at the end of playback and from the
        // parent leave it alone.
        if (userTriggered) {
            player?.a(false)
        }
        if (lastPlayStart != 0L) {
            playedMillis += SystemClock.elapsedRealtime() - lastPlayStart
        }
        lastPlayStart = 0

        progressSubscription?.unsubscribe()
        progressSubscription = null
    }

    private fun initializePlayer() {
        if (log.isEnabled) {
            val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
            android.util.Log.d(tag, "[${hashCode()}] initialize player")
        }
        // The player is built only once; an attach while a player already exists changes nothing.
        if (player == null) {
            val trackSelector = DefaultTrackSelector(AdaptiveTrackSelection.Factory(DefaultBandwidthMeter()))
            val player = ExoPlayerFactory.newSimpleInstance(playerView.context, trackSelector)
            player.a(playerListener)
            playerView.player = player
            // Each new player starts with volume 0.
            player.setVolume(0f)
            // The device class name is given to `DefaultHttpDataSourceFactory` as its user agent.
            val deviceClassName = DisplayUtil.getDeviceClass(playerView.context).first
            player.prepare(ExtractorMediaSource.Factory(DefaultHttpDataSourceFactory(deviceClassName)).createMediaSource(videoUri))
            this.player = player
        }
    }

    private fun releasePlayer() {
        if (log.isEnabled) {
            val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
            android.util.Log.d(tag, "[${hashCode()}] release player")
        }
        // Stops the poll and drops the reference, so the next attach builds and prepares a fresh
        // player.
        progressSubscription?.unsubscribe()
        progressSubscription = null
        player?.j()
        player = null
    }

    companion object {
        /**
         * Starts playback that the user didn't ask for: the player's view became active.
         */
        fun autoplay(player: VideoPlayer) = player.startPlayback(false)

        /**
         * Pauses because the containing view went inactive: the play icon, resume position and
         * play time are updated, the player itself is not told to stop.
         */
        fun pauseFromParent(player: VideoPlayer) = player.pause(false)
    }
}
