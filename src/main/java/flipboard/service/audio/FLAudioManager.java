/*
 * Drives playback in a separate MediaPlayerService from the app side. withService starts and binds
 * the service on first use and keeps one pending action, which the connection callback runs once
 * the binder yields a service; meanwhile the bound and binding flags stop a second bind. After
 * connecting, the manager registers on the service's dispatcher, and onEvent turns each
 * MediaPlayerMessage into an AudioMessage for its own observers. The queries read
 * mediaPlayerService and its player and fall back to false, null or 0 while the service is absent,
 * as after STOP_SERVICE or a disconnect.
 */
package flipboard.service.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Notifier;
import flipboard.toolbox.Observer;
import flipboard.util.Log;

/**
 * The app side of audio playback. It starts and binds the MediaPlayerService, hands it what to
 * play and passes the service's messages on to its own observers as AudioMessages.
 */
public class FLAudioManager extends Notifier<FLAudioManager, FLAudioManager.AudioMessage, Object> implements Observer {
    public static final Log log = Log.getLog("audio");
    /** The manager once one was made; null before. */
    public static FLAudioManager instance;

    /**
     * The application context when one is available, so the static instance does not keep an
     * activity alive; it is also the context that binds and unbinds the service.
     */
    private final Context context;
    public MediaPlayerService mediaPlayerService;
    /**
     * True only between a connection that delivered a service and a disconnect or STOP_SERVICE.
     */
    private boolean bound;
    /**
     * True from bindService until the connection callback, so repeated withService calls during
     * that time bind only once.
     */
    private boolean binding;
    /**
     * Only the latest action survives: playItem followed by playUrl before the connection arrives
     * leaves just the playUrl action to run.
     */
    private Runnable pendingAction;

    public enum AudioMessage {
        PLAYERSTATE_CHANGED,
        SONG_CHANGED,
        PLAYER_ERROR,
        AUDIO_BECAME_ACTIVE,
        AUDIO_BECAME_INACTIVE,
        MEDIAPLAYERSERVICE_UNREACHABLE
    }

    public enum AudioState {
        NOT_PLAYING,
        BUFFERING,
        PLAYING
    }

    /** What was playing when the service stopped. */
    public static final class PlaybackStopInfo {
        public final FeedItem item;
        public final Section section;
        public final String url;
        public final String title;
        public final String imageUrl;
        public final String reason;

        public PlaybackStopInfo(FeedItem item, Section section, String reason) {
            this.item = item;
            this.section = section;
            this.url = item != null ? item.getAudioURL() : null;
            this.title = item != null ? item.getTitle() : null;
            this.imageUrl = null;
            this.reason = reason;
        }

        public PlaybackStopInfo(String url, String title, String imageUrl, String reason) {
            this.item = null;
            this.section = null;
            this.url = url;
            this.title = title;
            this.imageUrl = imageUrl;
            this.reason = reason;
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Cleared before the null check so a later withService can bind again even when this
            // connection gave no service.
            binding = false;
            MediaPlayerService service = ((MediaPlayerBinder) binder).service;
            // Without a service the manager stays unbound and the pending action is neither run
            // nor cleared.
            if (service == null) {
                notifyObservers(AudioMessage.MEDIAPLAYERSERVICE_UNREACHABLE, null);
                return;
            }
            mediaPlayerService = service;
            bound = true;
            // Registration comes before the pending action, so messages that the action causes
            // already reach onEvent.
            service.dispatcher.register(FLAudioManager.this);
            notifyObservers(AudioMessage.AUDIO_BECAME_ACTIVE, null);
            // Taken and cleared before running, so it runs once; with bound now true, any
            // withService call inside it runs directly.
            Runnable action = pendingAction;
            pendingAction = null;
            if (action != null) {
                action.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mediaPlayerService = null;
            bound = false;
            binding = false;
            notifyObservers(AudioMessage.AUDIO_BECAME_INACTIVE, null);
        }
    };

    public FLAudioManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        instance = this;
    }

    /** Items with an audio URL, or whose first inline item has one. */
    public static boolean isAudioItem(FeedItem item) {
        if (item == null) {
            return false;
        }
        if (item.getAudioURL() != null) {
            return true;
        }
        // Only the first inline item is checked: an item without its own audio URL whose second
        // inline item has one gives false.
        return item.getInlineItems() != null && !item.getInlineItems().isEmpty() && item.getInlineItems().get(0).getAudioURL() != null;
    }

    /** Runs the action with the service, starting and binding it first when needed. */
    private void withService(Runnable action) {
        if (bound && mediaPlayerService != null) {
            action.run();
            return;
        }
        pendingAction = action;
        if (!binding) {
            binding = true;
            Intent intent = new Intent(context, MediaPlayerService.class);
            // Starting the service as well as binding it means it keeps running as a started
            // service after the manager unbinds.
            context.startService(intent);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /** Passes the service's messages on. */
    @Override
    public void onEvent(Object source, Object message, Object arg) {
        MediaPlayerService.MediaPlayerMessage serviceMessage = (MediaPlayerService.MediaPlayerMessage) message;
        switch (serviceMessage) {
            case PLAYERSTATE_CHANGED:
                FLMediaPlayer player = mediaPlayerService != null ? mediaPlayerService.mediaPlayer : null;
                // An argument from the service wins; otherwise the player's own state is sent, and
                // EMPTY when no player can be reached.
                notifyObservers(AudioMessage.PLAYERSTATE_CHANGED, arg != null ? arg : (player != null ? player.state : FLMediaPlayer.PlayerState.EMPTY));
                break;
            case SONG_CHANGED:
                notifyObservers(AudioMessage.SONG_CHANGED, arg);
                break;
            case PLAYER_ERROR:
                notifyObservers(AudioMessage.PLAYER_ERROR, arg);
                break;
            case STOP_SERVICE:
                // Unbinding happens only when bound; an IllegalArgumentException from
                // unbindService is logged and does not stop the state from being cleared.
                if (bound) {
                    bound = false;
                    try {
                        context.unbindService(connection);
                    } catch (IllegalArgumentException e) {
                        log.warning("unbind failed: %s", e);
                    }
                }
                mediaPlayerService = null;
                notifyObservers(AudioMessage.AUDIO_BECAME_INACTIVE, arg);
                break;
        }
    }

    public void playItem(final FeedItem item, final Section section, final String reason) {
        withService(new Runnable() {
            @Override
            public void run() {
                mediaPlayerService.playItem(item, section, reason);
            }
        });
    }

    /** Plays the item in the section it was shown in, or pauses it while it plays; the cover size is for the notification. */
    public void play(FeedItem item, int coverSize) {
        // Toggle: pressing play on the item that is already playing pauses it with the reason
        // pauseButton instead of restarting it.
        if (isPlaying() && item.equals(getCurrentItem())) {
            pause();
            return;
        }
        // The section is looked up on the current user by the item's section id, and the reason
        // recorded is playButton.
        playItem(item, FlipboardManager.getInstance().getUser().getSection(item.getSectionID()), "playButton");
    }

    public void playUrl(final String url, final String title, final String artist, final String reason) {
        withService(new Runnable() {
            @Override
            public void run() {
                mediaPlayerService.playStream(url, title, artist);
            }
        });
    }

    public void pause() {
        pause("pauseButton");
    }

    public void pause(String reason) {
        // Without a connected service this does nothing; unlike playItem, pause and resume never
        // start or bind the service.
        if (mediaPlayerService != null) {
            mediaPlayerService.pause(reason, false);
        }
    }

    public void resume() {
        if (mediaPlayerService != null) {
            mediaPlayerService.resume("playButton");
        }
    }

    public boolean canSkip() {
        Section section = getCurrentSection();
        // Skipping needs at least two items in the section that is playing: one item, or no
        // section, gives false.
        return section != null && section.items.size() > 1;
    }

    public void skipToNext() {
        if (mediaPlayerService != null) {
            // skipToNext passes true and skipToPrevious false as the first argument, each with its
            // own reason.
            mediaPlayerService.playNext(true, false, "skipForwardButton");
        }
    }

    public void skipToPrevious() {
        if (mediaPlayerService != null) {
            mediaPlayerService.playNext(false, false, "skipBackButton");
        }
    }

    private FLMediaPlayer player() {
        return mediaPlayerService != null ? mediaPlayerService.mediaPlayer : null;
    }

    public boolean isServiceBound() {
        return bound && mediaPlayerService != null;
    }

    public boolean isServiceConnected() {
        return isServiceBound();
    }

    public boolean isServiceAvailable() {
        return isServiceBound();
    }

    public boolean isPlaying() {
        FLMediaPlayer player = player();
        return player != null && player.isStarted();
    }

    public boolean isBuffering() {
        FLMediaPlayer player = player();
        // PREPARED counts as buffering: the stream is ready but start has not yet moved the player
        // to STARTED.
        return player != null && (player.state == FLMediaPlayer.PlayerState.BUFFERING || player.state == FLMediaPlayer.PlayerState.PREPARED);
    }

    public boolean isLoading() {
        return mediaPlayerService != null && mediaPlayerService.preparing;
    }

    public boolean isActive() {
        return mediaPlayerService != null && mediaPlayerService.isActive();
    }

    /** Audio counts as active while the service has a stream, playing or paused. */
    public boolean isAudioActive() {
        return mediaPlayerService != null && mediaPlayerService.currentStream != null;
    }

    public boolean hasActiveSession() {
        return isAudioActive();
    }

    public AudioState getState() {
        // Checked in this order: a player that is PAUSED while the service is not preparing falls
        // through both tests and reports NOT_PLAYING.
        if (isPlaying()) {
            return AudioState.PLAYING;
        }
        if (isBuffering() || isLoading()) {
            return AudioState.BUFFERING;
        }
        return AudioState.NOT_PLAYING;
    }

    public FeedItem getCurrentItem() {
        return mediaPlayerService != null ? mediaPlayerService.item : null;
    }

    public FeedItem currentItem() {
        return getCurrentItem();
    }

    public Section getCurrentSection() {
        return mediaPlayerService != null ? mediaPlayerService.section : null;
    }

    public AudioTrack getCurrentTrack() {
        return mediaPlayerService != null ? mediaPlayerService.currentStream : null;
    }

    public AudioTrack getCurrentStream() {
        return getCurrentTrack();
    }

    /** Milliseconds; 0 while nothing is prepared. */
    public int getDuration() {
        FLMediaPlayer player = player();
        // Duration and position are read only in STARTED or PAUSED; a player that is, say,
        // COMPLETED or STOPPED gives 0.
        return player != null && (player.isStarted() || player.isPaused()) ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        FLMediaPlayer player = player();
        return player != null && (player.isStarted() || player.isPaused()) ? player.getCurrentPosition() : 0;
    }

    public int getPosition() {
        return getCurrentPosition();
    }
}
