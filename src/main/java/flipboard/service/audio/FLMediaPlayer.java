/*
 * Wraps Android's MediaPlayer so its state can be read: each overridden call runs the real player
 * method first and then records the matching PlayerState, and the prepared and completion
 * listeners are wrapped to do the same before the caller's listener runs. Changes go to
 * stateObservers as they happen, except from release and from resetPlayer(false).
 */
package flipboard.service.audio;

import android.media.MediaPlayer;

import java.io.IOException;

import flipboard.toolbox.Notifier;

/**
 * A MediaPlayer that keeps track of its state and of the data source it was given, and tells
 * stateObservers about each state change.
 */
public class FLMediaPlayer extends MediaPlayer {

    public enum PlayerState {
        EMPTY,
        BUFFERING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        COMPLETED,
        ERROR,
        PLAY,
        PAUSE
    }

    /**
     * No method here ever assigns PLAY or PAUSE.
     */
    public PlayerState state = PlayerState.EMPTY;
    /**
     * The path from the last setDataSource(String); reset, resetPlayer and release clear it to
     * null.
     */
    public String dataSource;
    public final Notifier<FLMediaPlayer, PlayerState, Object> stateObservers = new Notifier<FLMediaPlayer, PlayerState, Object>() {
        @Override
        public FLMediaPlayer getSource() {
            return FLMediaPlayer.this;
        }
    };

    public final void setState(PlayerState newState, boolean notify) {
        state = newState;
        if (notify) {
            stateObservers.notifyObservers(newState, null);
        }
    }

    public final boolean isStarted() {
        return state == PlayerState.STARTED;
    }

    public final boolean isPaused() {
        return state == PlayerState.PAUSED;
    }

    /** Resets the player to empty; notify tells the observers about it. */
    public final void resetPlayer(boolean notify) {
        // Same as reset but notifying only when asked; super.reset() is called directly so that
        // the notification in reset does not fire.
        super.reset();
        dataSource = null;
        setState(PlayerState.EMPTY, notify);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        dataSource = path;
    }

    /**
     * The state is set after the real call, so a call that throws leaves the state unchanged.
     */
    @Override
    public void prepareAsync() {
        super.prepareAsync();
        setState(PlayerState.BUFFERING, true);
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        // The wrapper is installed even for a null listener, so PREPARED is recorded either way,
        // and before the caller's listener runs.
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                setState(PlayerState.PREPARED, true);
                if (listener != null) {
                    listener.onPrepared(player);
                }
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                setState(PlayerState.COMPLETED, true);
                if (listener != null) {
                    listener.onCompletion(player);
                }
            }
        });
    }

    @Override
    public void start() {
        super.start();
        setState(PlayerState.STARTED, true);
    }

    @Override
    public void pause() {
        super.pause();
        setState(PlayerState.PAUSED, true);
    }

    @Override
    public void stop() {
        super.stop();
        setState(PlayerState.STOPPED, true);
    }

    @Override
    public void reset() {
        super.reset();
        dataSource = null;
        setState(PlayerState.EMPTY, true);
    }

    /**
     * Unlike reset, the move to EMPTY here reaches no observer.
     */
    @Override
    public void release() {
        super.release();
        dataSource = null;
        state = PlayerState.EMPTY;
    }
}
