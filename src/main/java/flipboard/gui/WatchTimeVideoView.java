/*
 * A VideoView that measures itself at a size fixed by setVideoDimensions, totals the wall-clock
 * time spent playing, and reports progress and buffering percentages every 400 ms while playing.
 * start marks playStartTime. pause, a seek-bar drag starting, and getTotalWatchedTime each add the
 * span since then to watchedTime and clear the mark. Releasing a seek-bar drag while playing
 * starts a new span. Each touch is forwarded to TouchCallback.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import flipboard.service.FlipboardManager;

public final class WatchTimeVideoView extends VideoView {
    /**
     * The elapsedRealtime at which the current timed span began, or 0 when no span is open. It is
     * package-visible so the seek-bar listener can reopen it.
     */
    long playStartTime;
    private long watchedTime;
    /**
     * Used by onMeasure until setVideoDimensions succeeds.
     */
    private int videoWidth = 480;
    private int videoHeight = 360;
    private TouchCallback touchCallback;
    /**
     * Stays -1 until start records it; reportProgress divides by it.
     */
    private int duration = -1;
    private final Handler handler = new Handler();
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            reportProgress();
        }
    };
    private ProgressCallback progressCallback;
    private BufferingCallback bufferingCallback;

    public interface TouchCallback {
        void onTouch();
    }

    public interface ProgressCallback {
        void onProgress(int percentProgress);
    }

    public interface BufferingCallback {
        void onBufferingUpdate(int percent);
    }

    public WatchTimeVideoView(Context paramContext, TouchCallback touchCallback, ProgressCallback progressCallback) {
        super(paramContext);
        this.touchCallback = touchCallback;
        this.progressCallback = progressCallback;
    }

    /**
     * Ignored when either dimension is 0. For rotation 2, the video is fitted into a box of the
     * smaller by the larger of appMode and fontSizeMode, comparing cross products to find the
     * limiting side. For example, with a box of 720 by 1000 and a 1920x1080 video, 1920*720 >
     * 1080*1000, so the size becomes 1000 by 1080*1000/1920 = 562. Otherwise the width is the
     * smaller value and the height keeps the aspect ratio: 720 wide gives 720*1080/1920 = 405.
     */
    public final void setVideoDimensions(int videoWidth, int videoHeight, int rotation) {
        if (videoWidth != 0 && videoHeight != 0) {
            int max;
            int min;
            if (rotation == 2) {
                min = Math.min(FlipboardManager.getInstanceStatic().appMode, FlipboardManager.getInstanceStatic().fontSizeMode);
                max = Math.max(FlipboardManager.getInstanceStatic().appMode, FlipboardManager.getInstanceStatic().fontSizeMode);
                int Cvideoheight = videoWidth * min;
                int C2videoheight = videoHeight * max;
                if (Cvideoheight > C2videoheight) {
                    this.videoWidth = max;
                    this.videoHeight = C2videoheight / videoWidth;
                }
                else {
                    this.videoWidth = Cvideoheight / videoHeight;
                    this.videoHeight = min;
                }
            } else {
                this.videoWidth = Math.min(FlipboardManager.getInstanceStatic().appMode, FlipboardManager.getInstanceStatic().fontSizeMode);
                this.videoHeight = (this.videoWidth * videoHeight / videoWidth);
            }
            // Fixes the surface size and requests layout so that onMeasure applies the new values.
            getHolder().setFixedSize(this.videoWidth, this.videoHeight);
            requestLayout();
            invalidate();
        }
    }

    /**
     * Returns false, so the event is left unconsumed after notifying the callback.
     */
    public final boolean onTouchEvent(MotionEvent paramMotionEvent) {
        this.touchCallback.onTouch();
        return false;
    }

  /**
   * Ignores the parent's measure specs and always reports the stored size.
   */
  protected final void onMeasure(int paramInt1, int paramInt2)
  {
    setMeasuredDimension(this.videoWidth, this.videoHeight);
  }

    /**
     * Has no effect while already playing. Timing and the progress loop start only when a
     * progressCallback exists; with only a buffering callback set, neither begins here.
     */
    public final void start() {
        if (!isPlaying()) {
            super.start();
            if (progressCallback != null) {
                duration = getDuration();
                reportProgress();
                playStartTime = SystemClock.elapsedRealtime();
            }
        }
    }

    public final void pause() {
        super.pause();
        accumulateWatchTime();
    }

    /**
     * For example, a span opened at 10,000 ms and closed at 25,000 ms adds 15,000 ms. Clearing
     * playStartTime afterwards means a second call adds nothing, so repeated pauses do not count
     * twice.
     */
    final void accumulateWatchTime() {
        if (playStartTime != 0L) {
            watchedTime += SystemClock.elapsedRealtime() - playStartTime;
        }
        playStartTime = 0L;
    }

    /**
     * Closes any open span, so playback that continues after this call is not timed until a new
     * span is opened.
     */
    public final long getTotalWatchedTime() {
        accumulateWatchTime();
        return watchedTime;
    }

    public final void setMediaController(MediaController mediaController) {
        super.setMediaController(mediaController);
        // Finds the controller's SeekBar through the platform's "mediacontroller_progress" id in
        // the "android" package and replaces its listener.
        SeekBar seekBar = (SeekBar) mediaController.findViewById(getResources().getIdentifier("mediacontroller_progress", "id", "android"));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {
                WatchTimeVideoView.this.accumulateWatchTime();
            }

            @Override
            public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {
                if (WatchTimeVideoView.this.isPlaying()) {
                    WatchTimeVideoView.this.playStartTime = SystemClock.elapsedRealtime();
                }
            }

            @Override
            public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean) {
                // Only user drags seek. The long cast keeps the product from overflowing int: for
                // a 60,000 ms duration at 250 of 1000, this calls seekTo(15,000).
                if (paramAnonymousBoolean && paramAnonymousSeekBar.getMax() > 0) {
                    WatchTimeVideoView.this.seekTo((int) ((long) WatchTimeVideoView.this.getDuration() * paramAnonymousInt / paramAnonymousSeekBar.getMax()));
                }
            }
        });
    }

    /**
     * The percentage is position*100/duration; for example, 30,000 ms of 120,000 ms gives 25. The
     * method reposts itself every 400 ms and stops rescheduling once playback is no longer
     * playing.
     */
    final void reportProgress() {
        if (isPlaying() && (progressCallback != null || bufferingCallback != null)) {
            if (progressCallback != null)
                progressCallback.onProgress(getCurrentPosition() * 100 / duration);
            if (bufferingCallback != null)
                bufferingCallback.onBufferingUpdate(getBufferPercentage());
            handler.postDelayed(progressRunnable, 400L);
        }
    }

    public final void setBufferingUpdateCallback(BufferingCallback paramBufferingCallback) {
        this.bufferingCallback = paramBufferingCallback;
    }
}
