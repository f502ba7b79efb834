/*
 * Shows on-screen playback controls for an ad video: a play/pause button, a seek bar and a
 * remaining-time label, all acting through the MediaPlayerController passed in. show() fades the
 * bar in, starts a 100 ms refresh timer that calls updateTime on the main thread, and schedules
 * hide() after three seconds. Dragging the seek bar stops that timer, seeks the player while the
 * thumb moves, and restarts the timer on release. At most one timer subscription is held at a
 * time, and it is dropped on pause, on hide and when the view leaves its window.
 */
package flipboard.ads

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.findView
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit

class MediaControllerView(context: Context, val mediaPlayerController: MediaPlayerController) : LinearLayout(context) {

    /**
     * Unit sizes in milliseconds, so HOUR = 60 × 60 × 1000 = 3,600,000. updateTime divides the
     * player's times by these values.
     */
    val MSEC = 1L
    val SEC = MSEC * 1000L
    val MIN = SEC * 60L
    val HOUR = MIN * 60L
    /**
     * Delay in ms before show() hides the bar, and the length of each fade.
     */
    val defaultTimeout = 3000L
    val animationTime = 300L

    /**
     * Kept as one instance so removeCallbacks in show() can cancel a pending hide before posting a
     * new one.
     */
    private val hideRunnable = Runnable { hide() }

    private var timerSubscription: Subscription? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.media_controller, this)
        // The view starts GONE. Only the end of the fade-in in show() makes it VISIBLE.
        orientation = HORIZONTAL
        visibility = View.GONE
    }

    @JvmField
    val seekListener = object : SeekBar.OnSeekBarChangeListener {

        // Progress when the current drag began, compared on release to detect a backward seek.
        private var startProgress: Int = 0

        override fun onStartTrackingTouch(bar: SeekBar) {
            startProgress = seekBar.progress
            // Stops timer ticks from overwriting the thumb position while the user drags.
            cancelProgressUpdates()
        }

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            // Programmatic changes from updateTime also arrive here and must not cause a seek.
            if (!fromUser) return
            val duration = mediaPlayerController.getDuration()
            // Maps bar progress to a player position, e.g. duration 60000, progress 250, max 1000
            // gives 15000.
            val newPosition = duration * progress / seekBar.max
            mediaPlayerController.seekTo(newPosition)
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            if (seekBar.progress < startProgress) {
                // Only called when the thumb ended left of where the drag began.
                mediaPlayerController.onSeekBackward()
            }
            startProgress = seekBar.progress
            updateTime()
            updatePlayButton()
            startProgressUpdates()
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the interval so ticks no longer reach a view that has left its window.
        cancelProgressUpdates()
        super.onDetachedFromWindow()
    }

    fun updateTime() {
        // While paused the label and bar keep their last values.
        if (!mediaPlayerController.isPlaying()) return
        val position = mediaPlayerController.getCurrentPosition()
        val duration = mediaPlayerController.getDuration()

        // Don't update the progress bar if we haven't buffered enough
        if (duration > 0 && mediaPlayerController.getBufferPercent() < position * 100 / duration) return

        if (duration > 0) {
            seekBar.progress = seekBar.max * position / duration
        }

        seekBar.secondaryProgress = mediaPlayerController.getBufferPercent() * seekBar.max / 100

        // Worked example: 3,725,000 ms remaining gives hours 1, minutes 2, seconds 5, shown as
        // "-1:02:05". Under an hour the format is "mm:ss".
        val remainingTime = duration - position
        val seconds = remainingTime / SEC % 60
        val minutes = remainingTime / MIN % 60
        val hours = remainingTime / HOUR
        val stringTime = if (hours > 0) {
            Formatter(StringBuilder(), Locale.getDefault()).format("%d:%02d:%02d", hours,
                    minutes, seconds).toString()
        } else {
            Formatter(StringBuilder(), Locale.getDefault()).format("%02d:%02d",
                    minutes, seconds).toString()
        }

        endTime.text = if (remainingTime > 0) "-$stringTime" else stringTime
    }

    fun updatePlayButton() {
        if (mediaPlayerController.isPlaying()) {
            playButton.setImageResource(R.drawable.ic_vast_pause)
        } else {
            playButton.setImageResource(R.drawable.ic_vast_play)
        }
    }

    /**
     * Stops the timer before pausing and starts it before playing, so ticks run only while
     * playback is requested. The icon is then set from the player's new state.
     */
    fun togglePlayback() {
        val mp = mediaPlayerController
        if (mp.isPlaying()) {
            cancelProgressUpdates()
            mp.pause()
        } else {
            startProgressUpdates()
            mp.play()
        }
        updatePlayButton()
    }

    fun show(){
        updatePlayButton()
        startProgressUpdates()
        // The view becomes VISIBLE only in onAnimationEnd, not when the fade starts.
        animate().alpha(1F).setInterpolator(DecelerateInterpolator()).setDuration(animationTime)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        visibility = View.VISIBLE
                    }
                })
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, defaultTimeout)
    }

    fun hide(){
        // Only a fully shown bar fades out. It ends INVISIBLE rather than GONE, so it keeps its
        // layout space.
        if (isVisible) {
            try {
                cancelProgressUpdates()
                animate().alpha(0F).setInterpolator(DecelerateInterpolator()).setDuration(animationTime)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                visibility = View.INVISIBLE
                            }
                        })

            } catch (ex: IllegalArgumentException) {
                Log.w("video", "already removed")
            }
        }
    }

    /**
     * True only for View.VISIBLE, so a bar that is fading in or is INVISIBLE counts as hidden.
     */
    val isVisible: Boolean
        get() { return visibility == View.VISIBLE }

    /**
     * The three controls are resolved through findView using ids from the inflated
     * media_controller layout.
     */
    private val endTime: TextView by findView(R.id.media_controller_time)
    val playButton: ImageButton by findView(R.id.media_controller_play)
    val seekBar: SeekBar by findView(R.id.media_controller_seek_bar)

    private fun startProgressUpdates() {
        // Cancels any running timer first, so repeated calls never leave two intervals running.
        cancelProgressUpdates()
        // Ticks come from the interval's background scheduler. Ticks the main thread cannot keep
        // up with are dropped, and the rest are moved to the main thread before updateTime touches
        // views.
        timerSubscription = Observable.interval(100, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateTime() }
    }

    private fun cancelProgressUpdates() {
        // Copied to a local so the nullable var can be smart-cast and cleared after unsubscribing.
        val timerSubscription = timerSubscription
        if (timerSubscription != null) {
            timerSubscription.unsubscribe()
            this.timerSubscription = null
        }
    }

    /**
     * updateTime treats durations and positions as milliseconds and the buffer percent as 0 to
     * 100.
     */
    interface MediaPlayerController {
        fun play()
        fun seekTo(pos: Int)
        fun pause()
        fun onSeekBackward()
        fun getDuration(): Int
        fun getCurrentPosition(): Int
        fun isPlaying(): Boolean
        fun getBufferPercent(): Int
    }

    /**
     * The play button of an ad's controls: each click pauses or resumes the ad.
     */
    class AdPlayClickListener(private val controllerView: MediaControllerView) : View.OnClickListener {
        override fun onClick(v: View) {
            controllerView.togglePlayback()
        }
    }

}
