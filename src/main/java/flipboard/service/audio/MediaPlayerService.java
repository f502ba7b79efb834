/*
 * Runs audio playback as an Android Service: one FLMediaPlayer, audio focus and a wifi lock held
 * while streaming, and handlers for notification actions, media buttons, focus changes and player
 * callbacks. Playback goes playItem or playStream, then startStream, then setStream, which takes
 * focus and sets preparing; startPreparing then runs setDataSource and prepareAsync on a
 * background handler thread. onPrepared plays only if the prepared source still matches
 * currentStream. The preparing and stopPending flags, guarded by the service's monitor, let a stop
 * or a new stream arrive mid-preparation. One Timer runs both the notification refresh and a
 * ten-minute idle task that ends in stopService.
 */
package flipboard.service.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import flipboard.activities.ShareActivity;
import flipboard.app.AppResources;
import flipboard.model.FeedItem;
import flipboard.notifications.AudioNotification;
import flipboard.notifications.BaseNotification;
import flipboard.service.Section;
import flipboard.toolbox.Format;
import flipboard.toolbox.Observable;
import flipboard.toolbox.Observer;
import flipboard.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every callback interface feeds the same small set of paths (play, pause, stopBuffering,
 * stopPlayer, playNext), so a change to one of those affects buttons, focus and player events
 * alike.
 */
public class MediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, Observer {
    public static Log log = FLAudioManager.log;
    /**
     * Set by each constructor call to the newest service; the static receivers below reach the
     * service only through this field.
     */
    public static MediaPlayerService instance;
    public static boolean isRunning = false;
    /**
     * Payload depends on the message: a PlayerState or null, an error extra or null, the new
     * AudioTrack, or a PlaybackStopInfo or null.
     */
    Observable.BoundObservable<MediaPlayerService, MediaPlayerMessage, Object> dispatcher;
    /**
     * Set by playItem and setCurrentItem; playStream leaves item and section untouched, so
     * playNext keeps navigating from the last feed item.
     */
    FeedItem item;
    Section section;
    public FLMediaPlayer mediaPlayer;
    AudioManager audioManager;
    RemoteControlClient remoteClient;
    /**
     * Track being prepared or played; onPrepared compares its url with the player's dataSource to
     * detect a switch made during preparation.
     */
    public AudioTrack currentStream;
    ComponentName receiverComponent;
    /**
     * True from setStream until onPrepared, onError or a cancelled prepare runnable; while true,
     * play() returns without starting the player.
     */
    boolean preparing;
    /**
     * Set by stopBuffering to abort a preparation in flight; cleared by the prepare runnable,
     * onPrepared, setStream or play, always under the service monitor.
     */
    boolean stopPending;
    private Handler handler;
    private HandlerThread handlerThread;
    private boolean hasAudioFocus;
    /**
     * playItem and resume only fill this when it is null, while pause, stopBuffering, playNext and
     * onError overwrite it; a focus gain resumes only when it equals "audioFocusLost".
     */
    private String lastReason;
    /**
     * The one queued notification refresh; scheduleUpdate cancels and replaces it.
     */
    private TimerTask pendingTask;
    /**
     * Ten-minute countdown to stopService, armed on pause, stop-buffering, delayed stop and
     * errors, and cancelled when a stream is set or play starts.
     */
    private TimerTask idleTimeoutTask;
    private WifiManager.WifiLock wifiLock;
    private MediaPlayerBinder binder;
    private BecomingNoisyReceiver becomingNoisyReceiver = new BecomingNoisyReceiver();
    /**
     * A single Timer thread, so the refresh and idle tasks never run concurrently with each other,
     * though they do run off the main thread.
     */
    private final Timer timer;

    /**
     * A second instance only logs and calls stopSelf, yet still replaces instance. The handler
     * thread started here carries all prepare work off the caller's thread.
     */
    public MediaPlayerService() {
        if (instance != null) {
            Log.main.warning("More than one MediaPlayerService instance!");
            stopSelf();
        }
        instance = this;
        timer = new Timer("mediaplayer-timer");
        dispatcher = new Observable.BoundObservable<MediaPlayerService, MediaPlayerMessage, Object>(this);

        handlerThread = new HandlerThread("mediaplayer-tasks");
        handlerThread.start();
        // Runnables given to post() run directly and never reach handleMessage, so only an
        // explicitly sent Message would hit this warning.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public final void handleMessage(Message message) {
                Log.main.warning("Message: %s entirely unexpected!", message);
            }
        };
    }

    @Override
    public void onCreate() {
        log.debug("onCreate called");
        super.onCreate();
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        receiverComponent = new ComponentName(this,
                MusicIntentReceiver.class);
        // Routes hardware media buttons to the static MusicIntentReceiver; onDestroy unregisters
        // it.
        audioManager.registerMediaButtonEventReceiver(receiverComponent);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The wifi lock exists only if WifiManager is available, which is why later code checks
        // wifiLock for null before acquiring or releasing.
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mediaplayerservice-wifilock");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        log.debug("onStartCommand called %s - %s - %s", intent, flags, startId);
        Bundle bundle = intent.getExtras();
        // Extras are ignored until playItem or setCurrentItem has set a section; a missing
        // audio_action reads as 0 from getInt and matches no case.
        if (bundle != null && section != null) {
            switch (bundle.getInt("audio_action")) {
                case 1005:
                    log.debug("remote button AUDIO_ACTION_REMOVE");
                    // Logged as remove: stopPlayer(false) stops playback and tears the whole
                    // service down at once.
                    stopPlayer(false);
                    break;
                case 1006:
                    // share the current item
                    Intent shareIntent = new Intent(this, ShareActivity.class);
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, item.getSourceURL());
                    if (section != null) {
                        shareIntent.putExtra("extra_section_id", section.tocSection.getRemoteid());
                    }
                    shareIntent.putExtra("flipboard.extra.navigating.from", "notification");
                    shareIntent.putExtra("flipboard.extra.magazine.share.item.section.id", item.getSectionID());
                    shareIntent.putExtra("flipboard.extra.magazine.share.item.partner.id", item.getPartnerID());
                    startActivity(shareIntent);
                    // Collapses the notification shade so the share screen opened above is
                    // visible.
                    Intent closeSystemDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    sendBroadcast(closeSystemDialogs);
                    break;
                case 1001:
                    log.debug("remote button AUDIO_ACTION_PAUSE");
                    // isActive is also true while preparing, so this path can cancel a
                    // preparation; a paused or stopped player goes to a plain pause instead.
                    if (isActive()) {
                        stopBuffering("remotePauseButton");
                    } else {
                        pause("remotePauseButton", false);
                    }
                    break;
                case 1002:
                    log.debug("remote button AUDIO_ACTION_NEXT");
                    playNext(true, false, "remoteSkipForwardButton");
                    break;
                case 1003:
                    log.debug("remote button AUDIO_ACTION_PREVIOUS");
                    playNext(false, false, "remoteSkipBackButton");
                    break;
                case 1004:
                    log.debug("remote button AUDIO_ACTION_PLAY");
                    resume("remotePlayButton");
                    break;
            }
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Receives each FLMediaPlayer state change, forwards it to observers, and sends ERROR into
     * onError with what 0, which matches no case there, so only the common cleanup and idle timer
     * run.
     */
    @Override
    public final void onEvent(Object player, Object state, Object error) {
        FLMediaPlayer playa = (FLMediaPlayer) player;
        FLMediaPlayer.PlayerState newState = (FLMediaPlayer.PlayerState) state;
        log.debug("notified in MediaPlayerService %s", newState);
        dispatcher.notifyObservers(MediaPlayerMessage.PLAYERSTATE_CHANGED, newState);
        if (newState == FLMediaPlayer.PlayerState.ERROR) {
            onError(playa, 0, 0);
        }
    }

    public final void playItem(FeedItem bItem, Section fromSection, String lastReason) {
        if (bItem == null) {
            return;
        }
        // The first recorded reason is kept; this call's reason is used only when none is stored.
        if (this.lastReason == null) {
            this.lastReason = lastReason;
        }

        // The same item with a live, started or paused player just resumes instead of being
        // prepared again.
        if (mediaPlayer != null && bItem.equals(item) && (mediaPlayer.isStarted() || mediaPlayer.isPaused())) {
            play();
        } else {
            // Non-audio items are only logged, leaving item, section and playback as they were.
            if (FLAudioManager.isAudioItem(bItem)) {
                item = bItem;
                section = fromSection;
                // item and section are updated before the stream starts so the notification and
                // playNext see the new item.
                startStream(buildStream(bItem));
            } else {
                Log.main.warning("Item played in MediaPlayerService is not an audio item: %s", bItem);
            }
        }
    }

    /**
     * Plays a bare URL with no feed item; item and section keep their previous values.
     */
    public final void playStream(String streamUrl, String streamTitle, String streamArtist) {
        startStream(new AudioTrack(streamTitle, streamArtist, streamUrl));
    }

    /**
     * Sets up the player if needed and starts the given stream.
     *
     * @param newStream the stream to play
     */
    private void startStream(AudioTrack newStream) {

        // The player is created once and reused; all four callbacks and the state observer are
        // wired here, and the partial wake lock keeps the CPU running while audio plays with the
        // screen off.
        if (mediaPlayer == null) {
            log.debug("initializing player");
            mediaPlayer = new FLMediaPlayer();
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.stateObservers.addObserver(this);
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        }

        // The result of setStream is ignored; the notification refresh is queued even when focus
        // was denied.
        setStream(newStream);
        scheduleUpdate(false);
    }

    /**
     * Returns false only when audio focus is refused; true means preparation started or one was
     * already running.
     */
    private boolean setStream(AudioTrack newStream) {

        log.debug("setStream %s", newStream.url);

        // A new stream means the service is in use again, so the pending idle shutdown is
        // cancelled.
        if (idleTimeoutTask != null) {
            idleTimeoutTask.cancel();
            idleTimeoutTask = null;
        }

        // Focus is requested once and kept until stopService abandons it, so later streams skip
        // the request.
        if (!hasAudioFocus) {
            int focusRequestResult = audioManager.requestAudioFocus(this,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            if (focusRequestResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.main.warning("Did not receive audio focus, can't start playing. Result from focus request %s",
                        focusRequestResult);
                dispatcher.notifyObservers(MediaPlayerMessage.PLAYER_ERROR, null);
                return false;
            }
            hasAudioFocus = true;
        }
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
        synchronized (this) {
            currentStream = newStream;
            dispatcher.notifyObservers(MediaPlayerMessage.SONG_CHANGED, newStream);
            // A stop requested for the previous stream must not cancel this new one.
            if (stopPending) {
                stopPending = false;
            }
            // Only currentStream changes here; when the running prepare finishes, onPrepared sees
            // the url mismatch and prepares again. Example: A is preparing, B is chosen,
            // currentStream becomes B, onPrepared finds dataSource A, not B, and prepares B.
            if (preparing) {
                log.debug("already preparing stream, returning");
                return true;
            }

            log.debug("set preparingStream to true");
            preparing = true;

            startPreparing();
            return true;
        }
    }

    /**
     * A started or paused player just plays on; otherwise currentStream is prepared again from
     * scratch, and nothing happens when no stream is known.
     */
    public final void resume(String lastReason) {
        if (mediaPlayer != null && (mediaPlayer.isStarted() || mediaPlayer.isPaused())) {
            if (this.lastReason == null) {
                this.lastReason = lastReason;
            }
            play();
        } else {
            log.debug("Replaying last item");
            if (currentStream != null) {
                startStream(currentStream);
            }
        }
    }

    /**
     * STARTED pauses; PREPARED but not started counts as buffering and is stopped; every other
     * state resumes. With no player yet the button does nothing.
     */
    final void playPause(String trigger) {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.state == FLMediaPlayer.PlayerState.STARTED) {
            pause(trigger, false);
        } else if (mediaPlayer.state == FLMediaPlayer.PlayerState.PREPARED) {
            stopBuffering(trigger);
        } else {
            resume(trigger);
        }
    }

    /**
     * Each call queues one prepare on the handler thread; runnables run in the order posted.
     */
    private void startPreparing() {
        Runnable prepareRunnable = new Runnable() {
            @Override
            public final void run() {
                // The player is reset first so setDataSource is called from the idle state
                // MediaPlayer requires.
                mediaPlayer.resetPlayer(false);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                final String url = currentStream.url;
                // A stop requested before this runnable ran ends it here, leaving the player reset
                // and preparing false.
                synchronized (MediaPlayerService.this) {
                    if (stopPending) {
                        stopPending = false;
                        preparing = false;
                        return;
                    }
                }
                try {
                    mediaPlayer.setDataSource(url);
                    // prepareAsync returns at once; onPrepared or onError follows on the player's
                    // callback thread.
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    Log.main.error(e);
                    // custom error code for failures while setting up the stream
                    onError(mediaPlayer, 8800001, 0);
                }
            }
        };
        handler.post(prepareRunnable);
    }

    /**
     * Used to cancel or halt a stream: the trigger always overwrites lastReason, and the wifi lock
     * is released while audio focus is kept.
     */
    public final void stopBuffering(String trigger) {
        log.debug("stop buffering");
        this.lastReason = trigger;

        // stopPending is seen either by the prepare runnable, which abandons before setDataSource,
        // or by onPrepared, which then calls stopPlayer(true).
        synchronized (MediaPlayerService.this) {
            if (mediaPlayer == null) {
                return;
            }
            stopPending = true;
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        if (idleTimeoutTask != null) {
            idleTimeoutTask.cancel();
            idleTimeoutTask = null;
        }
        idleTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                stopService();
            }
        };
        // 1000 * 60 * 10 = 600000 ms, ten minutes before the service shuts itself down.
        timer.schedule(idleTimeoutTask, 1000 * 60 * 10);
        // Marks the player STOPPED before the refresh so the notification queued next reflects it.
        mediaPlayer.setState(FLMediaPlayer.PlayerState.STOPPED, true);
        scheduleUpdate(false);
    }

    /**
     * removeNotification true drops foreground status and notification 3; false just refreshes the
     * notification.
     */
    final void pause(String trigger, boolean removeNotification) {
        this.lastReason = trigger;
        // Unregistering comes before the null check so the receiver is released even without a
        // player; IllegalArgumentException means it was not registered.
        try {
            unregisterReceiver(becomingNoisyReceiver);
        } catch (IllegalArgumentException e) {
            // the receiver is only registered while playing
        }

        if (mediaPlayer == null) {
            return;
        }

        // A prepared player that never started is still buffering, so it goes through
        // stopBuffering, which also arms the idle timer.
        if (mediaPlayer.state == FLMediaPlayer.PlayerState.PREPARED) {
            stopBuffering(trigger);
        } else {
            mediaPlayer.pause();

            if (removeNotification) {
                stopForeground(true);
                BaseNotification.cancel2(this, 3);
            } else {
                scheduleUpdate(false);
            }

            if (idleTimeoutTask != null) {
                idleTimeoutTask.cancel();
                idleTimeoutTask = null;
            }
            idleTimeoutTask = new TimerTask() {
                @Override
                public void run() {
                    stopService();
                }
            };
            timer.schedule(idleTimeoutTask, 1000 * 60 * 10);
        }
    }

    /**
     * Cancels the idle shutdown, then starts the player unless a prepare is still running, in
     * which case onPrepared calls play again later.
     */
    public final void play() {
        if (idleTimeoutTask != null) {
            idleTimeoutTask.cancel();
            idleTimeoutTask = null;
        }
        synchronized (MediaPlayerService.this) {
            if (stopPending) {
                stopPending = false;
            }
            if (preparing) {
                return;
            }
        }
        mediaPlayer.start();
        scheduleUpdate(false);
        // Registered on each start and unregistered in pause, so headphones unplugged during
        // playback pause it.
        registerReceiver(becomingNoisyReceiver,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    /**
     * Debounces notification refreshes: each call cancels the queued task, and delay true waits
     * 350 ms so a burst of calls yields one refresh. Does nothing without a player, so no
     * notification returns after stopService.
     */
    final void scheduleUpdate(boolean delay) {
        if (mediaPlayer == null) {
            return;
        }
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }

        pendingTask = new TimerTask() {
            public void run() {
                dispatcher.notifyObservers(MediaPlayerMessage.PLAYERSTATE_CHANGED, null);
                // The track's notification, the player's way back in; each one replaces the last.
                if (currentStream != null) {
                    // Built on the timer thread; isActive decides whether the notification shows
                    // the track as playing.
                    new AudioNotification(true, currentStream, isActive()).show(MediaPlayerService.this, "general_flipboard");
                }
            }
        };
        timer.schedule(pendingTask, delay ? 350 : 0);
    }

    /**
     * delayedStop keeps the service alive for the ten-minute idle window; otherwise the service
     * stops now. The wifi lock is released either way.
     */
    private void stopPlayer(boolean delayedStop) {
        log.debug("stopMediaPlayer");
        // Only a playing player is stopped; a paused or prepared one is left for stopService to
        // release.
        if (mediaPlayer != null && mediaPlayer.state != FLMediaPlayer.PlayerState.EMPTY) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }
        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        // The notification is refreshed and the service kept alive for the idle window instead of
        // stopping now.
        if (delayedStop) {
            if (idleTimeoutTask != null) {
                idleTimeoutTask.cancel();
                idleTimeoutTask = null;
            }
            scheduleUpdate(false);
            idleTimeoutTask = new TimerTask() {
                @Override
                public void run() {
                    stopService();
                }
            };
            this.timer.schedule(idleTimeoutTask, 1000 * 60 * 10);
        } else {
            stopService();
        }
    }

    /**
     * Tears playback down in order: notification and foreground, pending idle task, audio focus,
     * then the player, which is released and set to null so isActive and scheduleUpdate see no
     * player. Called from the main thread and from the timer thread when the idle task fires.
     */
    public final void stopService() {
        log.debug("stop service");

        stopForeground(true);
        BaseNotification.cancel2(this, 3);
        if (idleTimeoutTask != null) {
            idleTimeoutTask.cancel();
            idleTimeoutTask = null;
        }

        if (hasAudioFocus) {
            audioManager.abandonAudioFocus(this);
            hasAudioFocus = false;
        }

        if (mediaPlayer != null) {
            mediaPlayer.stateObservers.removeObserver(this);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Observers get STOP_SERVICE with info built from the feed item if set, else from the
        // stream's url, title and image, else null.
        if (dispatcher.observerCount() > 0) {
            FLAudioManager.PlaybackStopInfo info = null;
            if (item != null) {
                info = new FLAudioManager.PlaybackStopInfo(item, section, "reset");
            } else if (currentStream != null) {
                info = new FLAudioManager.PlaybackStopInfo(currentStream.url, currentStream.title, currentStream.imageUrl, "reset");
            }
            dispatcher.notifyObservers(MediaPlayerMessage.STOP_SERVICE, info);
        }
        stopSelf();
        isRunning = false;
    }

    /**
     * Drops a queued notification refresh without queuing another.
     */
    public final void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    /**
     * stopService runs before timer.cancel, and queued prepares are removed before the handler
     * thread quits, so no task touches the released player afterwards.
     */
    @Override
    public void onDestroy() {
        log.debug("MediaPlayerService being destroyed");
        isRunning = false;
        stopService();
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
        timer.cancel();
        // Clears the binder's reference so clients still holding the binder no longer reach this
        // service.
        if (binder != null) {
            binder.service = null;
            binder = null;
        }
        dispatcher.clear();
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        handlerThread.quit();
        handler = null;
        handlerThread = null;
        audioManager.unregisterMediaButtonEventReceiver(receiverComponent);
        if (remoteClient != null) {
            audioManager.unregisterRemoteControlClient(remoteClient);
        }
        super.onDestroy();
        log.debug("okay done destroying");
    }

    /**
     * Sets the item and stream without touching the player; a later resume on an idle player
     * prepares this stream.
     */
    public final void setCurrentItem(FeedItem item, Section fromSection) {
        this.item = item;
        this.section = fromSection;
        currentStream = buildStream(item);
    }

    /**
     * Finds the nearest playable item in the section's list and plays it, or pauses with the
     * notification removed. Manual skips wrap around the list; automatic advances stop at its end.
     * Without a section the whole service stops.
     */
    final void playNext(boolean next, boolean auto, String reason) {
        log.debug("playNext Item %s - %s, currentSection %s", next, auto, section != null ? section.databaseId : "null");
        // Only overwritten when a stream exists.
        if (currentStream != null) {
            lastReason = reason;
        }
        if (section != null) {
            List<FeedItem> items = section.items;
            FeedItem nextItem = null;
            if (item != null) {
                int idx = 0;
                // If the current item is not in the list, idx ends at items.size(), the search
                // loop below never runs, and playback pauses.
                for (idx = 0; idx < items.size(); idx++) {
                    if (items.get(idx).equals(item)) {
                        break;
                    }
                }
                if (idx < 0) {
                    nextItem = null;
                }
                int tryIdx = idx;
                boolean playingSong = false;
                boolean skipAutochecks = false;
                // Example, items [A audio, B text, C audio] with C current: a manual next wraps
                // from index 2 to 0 and plays A; an automatic next steps to 3, leaves the range,
                // and pauses with "playbackFinished". After a wrap, reaching the starting index
                // again ends the search with one last check of that item.
                for (; tryIdx >= 0 && tryIdx < items.size() && !playingSong; ) {
                    if (!skipAutochecks && next && !auto && tryIdx + 1 == items.size()) {
                        tryIdx = 0;
                        skipAutochecks = true;
                    } else if (!skipAutochecks && !next && !auto && tryIdx == 0) {
                        tryIdx = items.size() - 1;
                        skipAutochecks = true;
                    } else if (skipAutochecks && tryIdx == idx) {
                        // we've come full circle
                        if (items.get(tryIdx).isAudio() && items.get(tryIdx).getCanAutoplay()) {
                            nextItem = items.get(tryIdx);
                        } else if (items.get(tryIdx).getInlineItems() != null && items.get(tryIdx).getInlineItems().size() > 0 && items.get(tryIdx).getInlineItems().get(0).isAudio() &&
                                items.get(tryIdx).getInlineItems().get(0).getCanAutoplay()) {
                            nextItem = items.get(tryIdx);
                        }
                        break;
                    } else {
                        if (next) {
                            tryIdx++;
                        } else {
                            tryIdx--;
                        }
                    }
                    if (tryIdx < 0 || tryIdx >= items.size()) {
                        break;
                    }

                    log.debug("trying to find %s item %s - %s - %s", next ? "next" : "previous", tryIdx, items.get(tryIdx));

                    // An item is playable if it is audio and can autoplay, or if its first inline
                    // item is audio; here the outer item's autoplay flag is checked, while the
                    // full-circle check checks the inline item's flag.
                    if (items.get(tryIdx).isAudio() && items.get(tryIdx).getCanAutoplay()) {
                        nextItem = items.get(tryIdx);
                        playingSong = true;
                    } else if (items.get(tryIdx).getInlineItems() != null &&
                            items.get(tryIdx).getInlineItems().size() > 0 &&
                            items.get(tryIdx).getInlineItems().get(0).isAudio() &&
                            items.get(tryIdx).getCanAutoplay()) {
                        nextItem = items.get(tryIdx);
                        playingSong = true;
                    }
                }
            }
            log.debug("found nextItem %s", nextItem);

            // playItem with the same item as the current one just resumes it when the player is
            // started or paused.
            if (nextItem != null) {
                playItem(nextItem, section, reason);
            } else {
                pause("playbackFinished", true);
            }
        } else {
            // No section to navigate, so playback ends with a full stop.
            lastReason = "playbackFinished";
            stopPlayer(false);
        }
    }

    /**
     * Runs under the service monitor so the flags stay consistent with stopBuffering and
     * setStream.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        synchronized (this) {
            log.debug("prepared - %s - %s", currentStream.url, mediaPlayer.dataSource);
            preparing = false;
            // A stop requested during preparation ends here with the idle window kept, not an
            // immediate shutdown.
            if (stopPending) {
                stopPending = false;
                stopPlayer(true);
                return;
            }

            // Same url starts playback; a different url means currentStream changed while
            // preparing, so the new one is prepared.
            if (mediaPlayer.dataSource == null) {
                stopPlayer(false);
            } else if (mediaPlayer.dataSource != null && currentStream.url.equals(mediaPlayer.dataSource)) {
                play();
            } else {
                preparing = true;
                startPreparing();
            }
        }
    }

    /**
     * Clears preparing so a later setStream can prepare again. When MediaPlayer calls this,
     * returning false makes it call onCompletion next, which auto-advances; onEvent's direct call
     * ignores the result.
     */
    @Override
    public boolean onError(MediaPlayer player, final int what, int extra) {
        boolean errorHandled = false;
        lastReason = "reset";

        synchronized (this) {
            if (preparing) {
                preparing = false;
            }
        }

        // Observers get the extra code, not what.
        dispatcher.notifyObservers(MediaPlayerMessage.PLAYER_ERROR, extra);

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: {
                log.debug("onError MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK %s - %s", what, extra);
                break;
            }
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
                log.debug("onError MEDIA_ERROR_SERVER_DIED %s - %s", what, extra);

                // Shuts the service down at once; the scheduleUpdate below then does nothing
                // because the player is gone.
                stopPlayer(false);
                errorHandled = true;

                break;
            }
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            case 8800001: {
                log.debug("onError MEDIA_ERROR_UNKNOWN %s - %s", what, extra);
                // Resets to idle so the next startStream can set a data source; the player object
                // is kept.
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                }
                errorHandled = true;
                break;
            }
        }

        // Common to every error: foreground dropped, notification refreshed, idle shutdown armed.
        stopForeground(true);
        scheduleUpdate(false);
        if (idleTimeoutTask != null) {
            idleTimeoutTask.cancel();
            idleTimeoutTask = null;
        }
        idleTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                stopService();
            }
        };
        timer.schedule(idleTimeoutTask, 1000 * 60 * 10);

        return errorHandled;
    }

    /**
     * Only logs; returning false leaves the event unhandled by this listener.
     */
    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING: {
                log.debug("onInfo MEDIA_INFO_BAD_INTERLEAVING - %s - %s", what, extra);
                break;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                log.debug("onInfo MEDIA_INFO_BUFFERING_END - %s - %s", what, extra);
                break;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                log.debug("onInfo MEDIA_INFO_BUFFERING_START - %s - %s", what, extra);
                break;
            }
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE: {
                log.debug("onInfo MEDIA_INFO_METADATA_UPDATE - %s - %s", what, extra);
                break;
            }
            case MediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH: {
                log.debug("onInfo MEDIA_INFO_NETWORK_BANDWIDTH - %s - %s", what, extra);
                break;
            }
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE: {
                log.debug("onInfo MEDIA_INFO_NOT_SEEKABLE - %s - %s", what, extra);
                break;
            }
            case MediaPlayer.MEDIA_INFO_UNKNOWN: {
                log.debug("onInfo MEDIA_INFO_UNKNOWN - %s - %s", what, extra);
                break;
            }
            default: {
                log.debug("onInfo DEFAULT - %s - %s", what, extra);
                break;
            }
        }
        return false;
    }

    /**
     * Automatic advance, so playback stops at the end of the list instead of wrapping.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        playNext(true, true, "autoPlayAfterPlaybackFinished");
    }

    /**
     * One binder is created and reused for every bind; onDestroy detaches it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        log.debug("MediaPlayerService has been bound by intent %s", intent);
        if (binder == null) {
            binder = new MediaPlayerBinder(this);
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log.debug("MediaPlayerService has been unbound by intent %s", intent);
        return super.onUnbind(intent);
    }

    /**
     * True while started or still preparing; paused and stopped players count as inactive.
     */
    public final boolean isActive() {
        return mediaPlayer != null && (mediaPlayer.isStarted() || preparing);
    }

    /**
     * Falls back to the first inline item when the item has no audio URL, and then reads every
     * field from that inline item. Returns null when neither has an audio URL.
     */
    private AudioTrack buildStream(FeedItem item) {
        if (item.getAudioURL() == null) {
            if (item.getInlineItems() != null && item.getInlineItems().size() > 0 &&
                    item.getInlineItems().get(0).getAudioURL() != null) {
                item = item.getInlineItems().get(0);
            } else {
                return null;
            }
        }
        String artist = item.getArtist();
        // An empty artist is replaced by a formatted posted-by string when a poster is known.
        if (TextUtils.isEmpty(artist) && item.getPostedBy() != null) {
            artist = Format.format(getResources().getString(AppResources.StringRes.posted_by_format),
                    item.getPostedBy());
        }
        AudioTrack newStream = new AudioTrack(item.getStrippedTitle(), artist, item.getAudioURL());
        newStream.description = item.getDescription();
        // The small album image goes to imageUrl and the large one to artworkUrl.
        newStream.imageUrl = item.getAlbumArtImage() != null ? item.getAlbumArtImage().getSmallURL() : null;
        newStream.artworkUrl = item.getAlbumArtImage() != null ? item.getAlbumArtImage().getLargeURL() : null;
        return newStream;
    }

    /**
     * Gain restores volume and resumes only playback paused by a transient loss; permanent loss
     * stops the service; transient loss pauses but keeps the notification; ducking lowers volume
     * to 0.1 until the next gain.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                log.debug("AUDIOFOCUS_GAIN");
                // With no player, the last item is replayed through playItem, or the bare stream
                // through startStream; with neither, the service stops.
                if (mediaPlayer == null) {
                    if (currentStream != null) {
                        if (item != null) {
                            playItem(item, section, "audioFocusGain");
                        } else {
                            startStream(currentStream);
                        }
                    } else {
                        stopPlayer(false);
                    }
                    return;
                }
                // resume playback
                mediaPlayer.setVolume(1.0f, 1.0f);
                // Playback stopped for another reason, such as the user pausing, stays stopped on
                // gain.
                if (!mediaPlayer.isPlaying()) {
                    if (lastReason != null && lastReason.equals("audioFocusLost")) {
                        resume("audioFocusGain");
                    }
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                log.debug("AUDIOFOCUS_LOSS");
                // Set before stopping so the reason is recorded when the service goes down.
                lastReason = "audioFocusLost";
                stopPlayer(false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                log.debug("AUDIOFOCUS_LOSS_TRANSIENT");
                // Pause playback
                if (mediaPlayer.isPlaying()) {
                    // Recorded as "audioFocusLost" so the next gain resumes it.
                    pause("audioFocusLost", false);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                log.debug("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // Lower the volume
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    /**
     * Messages sent to dispatcher observers; see the dispatcher field for each payload.
     */
    public enum MediaPlayerMessage {
        PLAYERSTATE_CHANGED,
        PLAYER_ERROR,
        SONG_CHANGED,
        STOP_SERVICE
    }

    /**
     * Registered only by play; an unplug or similar noisy-route change pauses via the static
     * instance and removes the notification.
     */
    public static final class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            log.debug("becoming noisy intent received %s - %s - %s", intent, intent.getExtras(), intent.getAction());

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (instance != null) {
                    instance.pause("audioBecomingNoisy", true);
                }
            }
        }
    }

    /**
     * Receives hardware media buttons through registerMediaButtonEventReceiver and forwards them
     * to the running instance.
     */
    public static class MusicIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            log.debug("intent received %s - %s - %s", intent, intent.getExtras(), intent.getAction());
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && instance != null) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                log.debug("key event %s", event);
                int keycode = event.getKeyCode();
                // Buttons deliver both down and up events; acting only on ACTION_UP gives one
                // action per press.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return;
                }

                switch (keycode) {
                    case KeyEvent.KEYCODE_HEADSETHOOK: {
                        log.debug("media button KEYCODE_HEADSETHOOK");
                        instance.playPause("headSetHook");
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                        log.debug("media button KEYCODE_MEDIA_PLAY_PAUSE");
                        instance.playPause("mediaButtonPlayPause");
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_STOP: {
                        log.debug("media button KEYCODE_MEDIA_STOP");
                        // Stop and pause both pause with the notification removed; next and
                        // previous are manual skips, so they wrap around the list.
                        instance.pause("mediaButtonStop", true);
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_NEXT: {
                        log.debug("media button KEYCODE_MEDIA_NEXT");
                        instance.playNext(true, false, "mediaButtonNext");
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                        log.debug("media button KEYCODE_MEDIA_PREVIOUS");
                        instance.playNext(false, false, "mediaButtonPrevious");
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                        log.debug("media button KEYCODE_MEDIA_PAUSE");
                        instance.pause("mediaButtonPause", true);
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_PLAY: {
                        log.debug("media button KEYCODE_MEDIA_PLAY");
                        instance.resume("mediaButtonPlay");
                        break;
                    }
                }
            }
        }
    }
}
