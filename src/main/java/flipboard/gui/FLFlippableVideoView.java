/*
 * Wraps a MediaPlayer that draws into the Surface of a TextureView. A player is made only once a
 * URL, a surface and the wish to play (page active, and autoplay or an explicit play) are all
 * there. It is released when the URL changes, the surface goes away, an error occurs or the view
 * is detached. updatePlayback matches the player to wantsToPlay and is called by each setter that
 * changes that wish, while the player's listeners report each transition through videoStates.
 * Watched time adds up between startPlayer and stopWatchTimer, and updateTransform rescales the
 * texture whenever the view or video size changes.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * A video inside a page of the feed: it plays only while its page is active (and autoplay is on,
 * or play was asked for), can loop while counting the loops, can play muted, and reports its state
 * changes. The video is fitted into the view, or cropped to fill it.
 */
public class FLFlippableVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public enum Message {
        Preparing, Prepared, Buffering, Buffered, Playing, Paused, Stopped, Error
    }

    /** One state change of the video. */
    public static class VideoStateMessage {
        public final Message message;

        VideoStateMessage(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }

    public interface DurationCallback {
        /** The video's length in ms, once it is known. */
        void onDurationAvailable(int duration);
    }

    private final TextureView textureView;
    /**
     * A PublishSubject, so subscribers see only state changes sent after they subscribed.
     */
    private final PublishSubject<VideoStateMessage> videoStates = PublishSubject.create();
    /**
     * Non-null from preparePlayerIfWanted until release; prepared tells whether start, getDuration
     * and the like may be called on it.
     */
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private String videoUrl;
    private boolean prepared;
    private boolean autoPlay;
    private boolean pageActive;
    /**
     * Set by play and cleared by pause and by leaving the page, so an explicit play does not
     * outlast a page change.
     */
    private boolean playRequested;
    private boolean looping;
    private boolean muted;
    private boolean cropToFit;
    private int loopCount;
    /**
     * The video size used for measuring and for the texture transform; 0 or less means unknown.
     */
    private int aspectWidth;
    private int aspectHeight;
    /**
     * elapsedRealtime when the current playing stretch began, 0 while not playing.
     */
    private long playStartTime;
    private long totalWatchedTime;
    private DurationCallback durationCallback;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public Observable<VideoStateMessage> getVideoStateObservable() {
        return videoStates.asObservable();
    }

    public void setVideoUrl(String url) {
        // The same URL again does nothing, so binding it again doesn't restart the video; a null
        // URL releases the player and prepares none.
        if (url != null && url.equals(videoUrl)) {
            return;
        }
        videoUrl = url;
        release();
        preparePlayerIfWanted();
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        updatePlayback();
    }

    /**
     * Only the active page plays; leaving the page pauses the video.
     */
    public void setPageActive(boolean active) {
        pageActive = active;
        // Clearing playRequested means an explicit play ends with the page; with autoplay the
        // video plays again when the page is active again.
        if (!active) {
            playRequested = false;
        }
        updatePlayback();
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** How often the video started over since the last reset. */
    public int getLoopCount() {
        return loopCount;
    }

    public void resetLoopCount() {
        loopCount = 0;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        // preparePlayerIfWanted applies the volume too, so muting before a player exists still
        // takes effect.
        if (mediaPlayer != null) {
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * True fills the view and crops the video; false fits the whole video into the view.
     */
    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
        updateTransform();
    }

    /**
     * The video's size, so the view can measure itself before the video is loaded.
     */
    public void setAspectDimensions(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    public void setDurationCallback(DurationCallback callback) {
        durationCallback = callback;
        // A player that is already prepared tells the callback at once; otherwise onPrepared does.
        if (prepared && callback != null) {
            callback.onDurationAvailable(mediaPlayer.getDuration());
        }
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
        // Kept in bufferingListener as well, so a player made later gets the same listener.
        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener(listener);
        }
    }

    /**
     * With controls, a tap pauses a playing video and plays a paused one.
     */
    public void enableControls(boolean enabled) {
        if (enabled) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                }
            });
        } else {
            setOnClickListener(null);
            // Clearing the listener leaves the view clickable, so clickable is reset as well.
            setClickable(false);
        }
    }

    /** Plays the video once its page is active, whether or not autoplay is on. */
    public void play() {
        playRequested = true;
        updatePlayback();
    }

    public void startPlayback() {
        play();
    }

    public void pause() {
        playRequested = false;
        // playRequested is cleared even while the player is still preparing, so without autoplay
        // it won't start once prepared.
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            stopWatchTimer();
            emit(Message.Paused);
        }
    }

    public void pauseVideo() {
        pause();
    }

    public void pausePlayback() {
        pause();
    }

    /** Loads the video again from its URL, e.g. after the network came back. */
    public void reload() {
        release();
        preparePlayerIfWanted();
    }

    public void seekToPosition(int position) {
        // Ignored until prepared and for negative positions.
        if (mediaPlayer != null && prepared && position >= 0) {
            mediaPlayer.seekTo(position);
        }
    }

    public int getCurrentPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    /** Time the video has been playing, in ms. */
    public long getTotalWatchedTime() {
        // Adds the running stretch to the finished ones, e.g. 4000 ms banked plus a stretch that
        // began 1500 ms ago gives 5500.
        return totalWatchedTime + (playStartTime > 0 ? SystemClock.elapsedRealtime() - playStartTime : 0);
    }

    /**
     * The height the fitted video takes inside the view; the view's height when cropping or when
     * the size is unknown.
     */
    public int getScaledHeight() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // A width of 0 means the view was not measured yet.
        if (cropToFit || aspectWidth <= 0 || aspectHeight <= 0 || width == 0) {
            return height;
        }
        // Example: a 1000 px wide, 800 px tall view with a 16:9 video gives min(800, 1000 * 9 / 16
        // = 562) = 562.
        return Math.min(height, width * aspectHeight / aspectWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only when the parent doesn't fix the height: the height follows the width through the
        // aspect ratio and stays within an AT_MOST limit, e.g. width 1080 with 16:9 gives 607.
        if (aspectWidth > 0 && aspectHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = width * aspectHeight / aspectWidth;
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    @Override
    protected void onDetachedFromWindow() {
        // After this a new player is made only by a later call that reaches preparePlayerIfWanted.
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Hands the new surface to an existing player, or with none yet tries to make one now that
        // a surface exists.
        surface = new Surface(texture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        } else {
            preparePlayerIfWanted();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The player is released before its surface; returning true lets the TextureView release
        // the SurfaceTexture itself.
        release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    private boolean wantsToPlay() {
        // Example: page active, autoplay off and no play() gives false; an inactive page always
        // gives false.
        return pageActive && (autoPlay || playRequested);
    }

    private void updatePlayback() {
        if (!wantsToPlay()) {
            // Not wanting to play pauses a playing player but keeps it and its buffered data.
            if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                stopWatchTimer();
                emit(Message.Paused);
            }
            return;
        }
        // A new player starts from onPrepared; a player still preparing is left to onPrepared as
        // well.
        if (mediaPlayer == null) {
            preparePlayerIfWanted();
        } else if (prepared && !mediaPlayer.isPlaying()) {
            startPlayer();
        }
    }

    private void preparePlayerIfWanted() {
        // Each guard returns quietly; the missing piece calls in again when it arrives, as
        // onSurfaceTextureAvailable does for the surface.
        if (mediaPlayer != null || videoUrl == null || surface == null || !wantsToPlay()) {
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        // Stored before setup so that release, in the catch and in the listeners, finds it.
        mediaPlayer = player;
        prepared = false;
        try {
            player.setDataSource(videoUrl);
        } catch (Exception e) {
            // A data source that fails drops the player and reports Error instead of throwing to
            // the caller.
            release();
            emit(Message.Error);
            return;
        }
        player.setSurface(surface);
        float volume = muted ? 0f : 1f;
        player.setVolume(volume, volume);
        player.setOnBufferingUpdateListener(bufferingListener);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                emit(Message.Prepared);
                if (durationCallback != null) {
                    durationCallback.onDurationAvailable(mp.getDuration());
                }
                // Checked again, since the page, autoplay or a pause may have changed while
                // preparing.
                if (wantsToPlay()) {
                    startPlayer();
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // The video's own size is taken only when setAspectDimensions gave none.
                if (width > 0 && height > 0 && (aspectWidth <= 0 || aspectHeight <= 0)) {
                    setAspectDimensions(width, height);
                }
                updateTransform();
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    emit(Message.Buffering);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    emit(Message.Buffered);
                }
                return false;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopWatchTimer();
                // Loops only while the video is still wanted; each loop is counted once and starts
                // again from 0, which also starts a new watch stretch.
                if (looping && wantsToPlay()) {
                    loopCount++;
                    mp.seekTo(0);
                    startPlayer();
                } else {
                    emit(Message.Stopped);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // onCompletion.
                release();
                emit(Message.Error);
                return true;
            }
        });
        emit(Message.Preparing);
        player.prepareAsync();
    }

    private void startPlayer() {
        // Callers see to it that the player is prepared; playStartTime opens the watch stretch.
        mediaPlayer.start();
        playStartTime = SystemClock.elapsedRealtime();
        emit(Message.Playing);
    }

    private void stopWatchTimer() {
        // The playStartTime check keeps a second call, e.g. pause then release, from counting time
        // twice.
        if (playStartTime > 0) {
            totalWatchedTime += SystemClock.elapsedRealtime() - playStartTime;
            playStartTime = 0;
        }
    }

    private void release() {
        stopWatchTimer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Reset even without a player, so no prepared flag outlives release.
        prepared = false;
    }

    private void emit(Message message) {
        videoStates.onNext(new VideoStateMessage(message));
    }

    /**
     * Scales the texture so the video keeps its aspect ratio: fitted inside the view, or filling
     * it when cropping.
     */
    private void updateTransform() {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        // Waits until both view and video sizes are known; onSizeChanged,
        // onSurfaceTextureSizeChanged and onVideoSizeChanged call it again.
        if (viewWidth == 0 || viewHeight == 0 || aspectWidth <= 0 || aspectHeight <= 0) {
            return;
        }
        float videoRatio = (float) aspectWidth / aspectHeight;
        float viewRatio = (float) viewWidth / viewHeight;
        float scaleX = 1f;
        float scaleY = 1f;
        boolean videoWider = videoRatio > viewRatio;
        // The texture starts stretched to the view, and one axis is shrunk to fit or grown to
        // crop. Example: a 16:9 video in a square view fits with scaleY = 1 / 1.78 = 0.5625,
        // leaving bars above and below; cropping gives scaleX = 1.78 instead.
        if (videoWider != cropToFit) {
            scaleY = viewRatio / videoRatio;
        } else {
            scaleX = videoRatio / viewRatio;
        }
        Matrix matrix = new Matrix();
        // Scaling about the center keeps the video centered.
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
        textureView.setTransform(matrix);
    }
}
