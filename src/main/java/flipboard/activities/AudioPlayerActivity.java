/*
 * Shows a full-screen player for the track the shared audio manager is playing, with artwork,
 * title, artist, author, timestamp, like and share buttons, and a seek bar with elapsed and
 * remaining labels. onCreate registers the activity as an observer of the manager, and onEvent
 * routes each notification to a handler that reposts itself to the main thread before it touches
 * views. While playback runs, a Timer polls the manager's position and moves the seek bar, and the
 * seek bar's change callback rewrites the time labels. The displayed feed item is also observed,
 * so commentary changes refresh the like state and the provenance line.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import flipboard.app.flipping.PageSource;
import flipboard.gui.AgeTextView;
import flipboard.gui.CommentaryFormatter;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLToggleImageButton;
import flipboard.gui.ProgressToast;
import flipboard.gui.section.SectionEvent;
import flipboard.gui.section.SectionUsageTracker;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.resources.R;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemMaps;
import flipboard.service.Section;
import flipboard.service.audio.AudioTrack;
import flipboard.service.audio.FLAudioManager;
import flipboard.service.audio.FLMediaPlayer;
import flipboard.service.audio.MediaPlayerService;
import flipboard.toolbox.Format;
import flipboard.toolbox.Observer;
import flipboard.util.DateFormatter;
import flipboard.util.ImageManager;
import flipboard.util.Log;
import flipboard.util.ShareHelper;
import flipboard.util.SocialActions;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** Shows a UI displaying the audio player. */
public class AudioPlayerActivity extends FlipboardActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        FeedItem.CommentaryChangedObserver, Observer {

    /**
     * Shares the audio manager's logger, so player messages appear alongside the manager's own.
     */
    private static final Log log = FLAudioManager.log;

    /**
     * Read when the activity is constructed and may be null; onCreate finishes in that case, and
     * onResume fetches it again if it is still missing.
     */
    FLAudioManager audioManager = flipboardManager.getAudioManager();
    private FLStaticTextView songTitle;
    private FLStaticTextView songArtist;
    private FLMediaView albumArt;
    private ImageButton nextButton;
    private ImageButton previousButton;

    /**
     * Gates the label updates in onProgressChanged; set by the track setup, by the STARTED state
     * and by syncPlaybackState, and cleared only by onPlaybackStopped.
     */
    boolean active;

    /**
     * Receives audio manager notifications; registered in onCreate and unregistered in onDestroy.
     */
    @Override
    public final void onEvent(Object o1, Object o2, Object args) {
        // o2 is expected to be an AudioMessage, and for PLAYERSTATE_CHANGED args is expected to be
        // the new PlayerState; other types fail the casts.
        FLAudioManager.AudioMessage message = (FLAudioManager.AudioMessage) o2;
        log.debug("notified in AudioPlayer with %s", message);
        switch (message) {
            case PLAYERSTATE_CHANGED:
                FLMediaPlayer.PlayerState newState = (FLMediaPlayer.PlayerState) args;
                onPlayerStateChanged(newState);
                break;
            case AUDIO_BECAME_ACTIVE:
                // The notification can come after playback has already ended, so the player closes
                // itself instead of showing a track that no longer exists.
                if (!audioManager.isAudioActive()) finish();
                else {
                    registerOnBackPressedListener(audioManager.getCurrentTrack());
                    syncPlaybackState();
                }
                break;
            case SONG_CHANGED:
                onSongChanged();
                break;
            case PLAYER_ERROR:
                // Error toasts appear only while the activity is resumed (the inherited resumed
                // flag), and the message depends on whether the network is connected.
                if (resumed) {
                    if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                        ProgressToast.showFailureToast(this, getString(R.string.audio_error_message_check_internet_connection));
                    } else {
                        ProgressToast.showFailureToast(this, getString(R.string.audio_error_title_unable_to_play_item));
                    }
                }
                break;
            // Both messages fall through to the same handler, which resets the UI to its stopped
            // state.
            case AUDIO_BECAME_INACTIVE:
            case MEDIAPLAYERSERVICE_UNREACHABLE:
                onPlaybackStopped();
                break;
            default:
                break;
        }
    }

    FLStaticTextView remainingLabel;
    FLStaticTextView progressLabel;
    SeekBar progressBar;
    FLToggleImageButton playPauseButton;
    FLBusyView loadingIndicator;
    private View shareButton;
    FLChameleonImageView likeButton;

    private Timer progressTimer;

    /** Converts between playback positions, seek bar percentages and display strings. */
    static final class TimeFormat {
        // Time values are represented to the nearest second
        static String formatTime(long millis) {
            // Integer division splits the time into hours, minutes and seconds and drops any
            // leftover milliseconds; for example 3,725,000 ms gives hours 1, minutes 2 and seconds
            // 5, which formats as "1:2:05".
            int hours = (int) (millis / 3600000L);
            long remainder = millis % 3600000L;
            // Casting the remainder to int is safe because it is always under 3,600,000; minutes
            // are not zero-padded, so 65,000 ms gives "1:05".
            int minutes = (int) remainder / 60000;
            int seconds = (int) (remainder % 60000L / 1000L);
            String hoursString = hours > 0 ? hours + ":" : "";
            String secondsString = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
            String minutesString = minutes + ":";
            return hoursString + minutesString + secondsString;
        }

        static int percentToMillis(int percent, int max) {
            double percentPlayed = percent / 100.0;
            // Time values are represented to the nearest second
            int maxInSeconds = (int) (max / 1000);
            // Both the duration and the result are truncated to whole seconds; with percent 50 and
            // max 185,500, maxInSeconds is 185 and playedInSeconds is 92 (92.5 rounded down), so
            // the method returns 92,000 ms.
            int playedInSeconds = (int) (maxInSeconds * percentPlayed);
            return playedInSeconds * 1000;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a manager nothing can be shown or controlled, so the activity closes before it
        // inflates views or registers any listener.
        if (audioManager == null) {
            log.debug("onCreate audioMgr null");
            finish();
            return;
        }

        canDisplayFlipMagazineView = false;
        showActionBar = true;
        setContentView(R.layout.audio_player);
        songTitle = (FLStaticTextView) findViewById(R.id.audio_player_song_title);
        songArtist = (FLStaticTextView) findViewById(R.id.audio_player_song_artist);
        albumArt = (FLMediaView) findViewById(R.id.audio_player_album_art);
        playPauseButton = (FLToggleImageButton) findViewById(R.id.audio_player_play_pause_button);
        previousButton = (ImageButton) findViewById(R.id.audio_player_previous_button);
        nextButton = (ImageButton) findViewById(R.id.audio_player_next_button);
        remainingLabel = (FLStaticTextView) findViewById(R.id.audio_player_remaining_progress_label);
        progressLabel = (FLStaticTextView) findViewById(R.id.audio_player_progress_label);
        progressBar = (SeekBar) findViewById(R.id.audio_player_progress_bar);
        loadingIndicator = (FLBusyView) findViewById(R.id.audio_player_loading_indicator);

        shareButton = findViewById(R.id.audio_player_share_button);

        likeButton = (FLChameleonImageView) findViewById(R.id.audio_player_like_button);
        // Taps on the areas above and below the player card close the activity with the fade-out
        // exit animation.
        View.OnClickListener moverClicklistener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                applyExitTransition();
            }
        };
        findViewById(R.id.audio_player_outside_top).setOnClickListener(moverClicklistener);
        findViewById(R.id.audio_player_outside_bottom).setOnClickListener(moverClicklistener);
        findViewById(R.id.audio_player_attribution).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comments can open only when both the current item and its section are known;
                // otherwise the tap does nothing.
                if (audioManager != null && audioManager.getCurrentItem() != null && audioManager.getCurrentSection() != null) {
                    SocialActions.openComments(audioManager.getCurrentItem(), audioManager.getCurrentSection(), AudioPlayerActivity.this, "layout_item", false);
                }
            }
        });

        // Seeking stays disabled until playback starts and startProgressTimer enables it.
        progressBar.setEnabled(false);
        progressBar.setOnSeekBarChangeListener(this);

        // Paired with removeObserver in onDestroy; from here on, manager notifications reach
        // onEvent.
        audioManager.addObserver(this);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When playback is stopped and the service is not available, the tap does nothing.
                if (audioManager.isPlaying()) {
                    audioManager.pause();
                } else if (audioManager.isServiceAvailable()) {
                    audioManager.resume();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress is cleared and a spinner replaces the play button at once;
                // onPlayerStateChanged restores the button when the next track reaches STARTED.
                if (audioManager.canSkip()) {
                    resetProgress();
                    loadingIndicator.setVisibility(View.VISIBLE);
                    playPauseButton.setVisibility(View.GONE);
                    audioManager.skipToNext();
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioManager.canSkip()) {
                    resetProgress();
                    loadingIndicator.setVisibility(View.VISIBLE);
                    playPauseButton.setVisibility(View.GONE);
                    audioManager.skipToPrevious();
                }
            }
        });

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Fills the views for the given track and the manager's current item; audioTrack must be
     * non-null because its fields are read directly.
     */
    private void registerOnBackPressedListener(final AudioTrack audioTrack) {
        active = true;
        // Tracks without artwork fall back to a bundled default image.
        if (audioTrack.artworkUrl != null) {
            ImageManager.with(albumArt.getContext()).withUrl(audioTrack.artworkUrl).into(albumArt);
        } else {
            albumArt.setBitmap(R.drawable.audio_album_artwork_default);
        }

        songTitle.setText(audioTrack.title);
        songArtist.setText(audioTrack.artist);
        FeedItem item = null;

        // The observer leaves the previous item before currentItem is replaced, so only the
        // displayed item's commentary changes are received.
        if (currentItem != null) {
            currentItem.removeObserver(this);
        }
        currentItem = null;
        if (audioManager.getCurrentItem() != null) {
            item = audioManager.getCurrentItem();
            // Author, service, like state and commentary come from the primary item, while the
            // share check uses item, which may become an inline item.
            currentItem = item.getPrimaryItem();
            ConfigService intrepidService = null;
            if (currentItem.getService() != null) {
                intrepidService = flipboardManager.getConfigService(currentItem.getService());
            }

            // only choose a playable inline item if the original item is not playable itself
            if (item.getAudioURL() == null && item.getInlineItems() != null && item.getInlineItems().size() > 0
                    && item.getInlineItems().get(0).getAudioURL() != null) {
                item = item.getInlineItems().get(0);
            }

            String authorImage = null;
            if (currentItem.getAuthorImage() != null) {
                authorImage = currentItem.getAuthorImage().getImage();
            }
            String authorName = currentItem.getAuthorDisplayName();
            String serviceIcon = intrepidService != null ? intrepidService.icon32URL : null;
            // getDateCreated is in seconds and is multiplied by 1000 to get milliseconds for the
            // formatter.
            CharSequence timestamp = DateFormatter.format(this, currentItem.getDateCreated() * 1000L, false);

            log.debug("item %s", item);
            log.debug("%s - %s - %s - %s", authorImage, authorName, serviceIcon, timestamp);
            ImageView authorImageView = (ImageView) findViewById(R.id.audio_player_status_author_icon);
            ImageManager.with(this).circleCrop()
                    .withUrl(authorImage)
                    .placeholder2(R.drawable.avatar_default)
                    .into(authorImageView);
            FLStaticTextView authorTextView = (FLStaticTextView) findViewById(R.id.audio_player_status_author);
            authorTextView.setText(authorName);
            authorTextView.setTextColor(ContextCompat.getColor(this, R.color.author_color_inverted));
            authorTextView.setShadowLayer(.01f, 0f, 2f, 0x66000000);

            FLMediaView serviceIconView = (FLMediaView) findViewById(R.id.audio_player_status_service_icon);
            ImageManager.with(this).withUrl(serviceIcon).into(serviceIconView);
            AgeTextView timestampTextView = (AgeTextView) findViewById(R.id.audio_player_status_age);
            // An empty formatted date hides the age view with INVISIBLE, which keeps its layout
            // space.
            if (timestamp.length() > 0) {
                timestampTextView.setText(timestamp.toString());
                timestampTextView.setVisibility(View.VISIBLE);
                timestampTextView.setTextColor(ContextCompat.getColor(this, R.color.text_lightgray_inverted));
                timestampTextView.setShadowLayer(.01f, 0f, 2f, 0x66000000);

            } else {
                timestampTextView.setVisibility(View.INVISIBLE);
            }

            // Setup the "like" icon appropriately.
            if (likeButton != null) {
                // The like button appears only when the item's service has a known config and the
                // item can be liked there.
                if (intrepidService != null && currentItem.canLike(intrepidService)) {
                    // The item shows as liked only if the user has an account for that service and
                    // the item reports liked.
                    boolean isLiked = FlipboardManager.getInstance().getUser().getAccount(currentItem.getService()) != null && currentItem.isLiked();
                    int likeIcon = ShareHelper.getLikeIcon(intrepidService, isLiked);
                    likeButton.setImageResource(likeIcon);
                    refreshLikeState();
                    likeButton.setOnClickListener(this);
                    likeButton.setVisibility(View.VISIBLE);
                } else {
                    likeButton.setVisibility(View.GONE);
                }
            }

            if (shareButton != null) {
                // Setup on click listener and visibility for share button
                if (item.getCanShareLink()) {
                    shareButton.setOnClickListener(this);
                    shareButton.setVisibility(View.VISIBLE);
                } else {
                    shareButton.setVisibility(View.GONE);
                }
            }

            updateProvenance(currentItem);

            // check for commentary changes on the item
            currentItem.addObserver(this);
            // When the item has no activity yet, activity is fetched for every item in the current
            // section; the results arrive later through onCommentaryChanged.
            if (!currentItem.hasAnyActivity() && audioManager.getCurrentSection() != null && audioManager.getCurrentSection().hasItems()) {
                Map<String, FeedItem> itemMap = ItemMaps.toMap(audioManager.getCurrentSection().items);
                FlipboardManager.getInstance().getActivityFetcher().fetch(itemMap);
            }

        }
    }

    /**
     * Handles clicks on the like and share buttons.
     *
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        // A like needs only the item, but sharing also needs a section, so a share tap with no
        // section does nothing.
        Section section = audioManager != null ? audioManager.getCurrentSection() : null;
        FeedItem item = audioManager != null ? audioManager.getCurrentItem() : null;
        if (item != null) {
            if (view == likeButton) {
                SocialActions.toggleLike(item, AudioPlayerActivity.this, section, "detail");
            } else if (view == shareButton && section != null) {
                SocialActions.showShareSheet(this, item, section, "detail", true);
            }
        }
    }

    FeedItem currentItem;

    @Override
    public void onCommentaryChanged(FeedItem item) {
        // Only changes to the displayed item, matched by id, cause a refresh; items with a null id
        // are ignored.
        if (currentItem != null && item.getId() != null && item.getId().equals(currentItem.getId())) {
            refreshLikeState();
            updateProvenance(item);
        }
    }

    private void updateProvenance(FeedItem item) {
        AgeTextView provenance = (AgeTextView) findViewById(R.id.audio_player_provenance);
        // The provenance line is hidden, with its text cleared, when the item has no activity or
        // the formatted commentary is empty.
        if (item.hasAnyActivity()) {
            String provenanceString = CommentaryFormatter.format(this, item);
            if (provenanceString.length() > 0) {
                provenance.setText(provenanceString);
                provenance.setVisibility(View.VISIBLE);
            } else {
                provenance.setVisibility(View.INVISIBLE);
                provenance.setText(null);
            }
        } else {
            provenance.setVisibility(View.INVISIBLE);
            provenance.setText(null);
        }
    }

    /**
     * Sets the like button's checked state from the account and liked checks on the main thread;
     * does nothing when no item is shown.
     */
    private void refreshLikeState() {
        if (currentItem == null) {
            return;
        }
        // Posted to the main thread because commentary changes may be delivered off it.
        // currentItem is read when the runnable is posted, not when it runs.
        final FeedItem item = currentItem;
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                boolean isLiked = FlipboardManager.getInstance().getUser().getAccount(item.getService()) != null && item.isLiked();
                if (likeButton != null) {
                    likeButton.setChecked(isLiked);
                }
            }
        });
    }

    private void startProgressTimer() {
        progressBar.setEnabled(true);
        // Cancelling any existing timer first means only one polling timer ever runs; because
        // stopProgressTimer sets the field to null, the check below always creates a new Timer.
        stopProgressTimer();
        if (progressTimer == null) {
            progressTimer = new Timer("audio-progress-bar");
            // The task first runs after 100 ms and then every 250 ms; it runs on the Timer's
            // thread, so the view update is posted to the main thread.
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    flipboardManager.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            int durationInMillis = audioManager.getDuration();
                            int timeInMillis = audioManager.getCurrentPosition();
                            // A zero duration, meaning it is not yet known, is skipped to avoid
                            // dividing by zero.
                            if (durationInMillis > 0) {
                                // The long multiplication keeps long positions from overflowing
                                // int; 45,000 ms of 180,000 ms gives progress 25, and setting it
                                // calls onProgressChanged, which updates the labels.
                                progressBar.setProgress((int) (timeInMillis * 100L / durationInMillis));
                            }
                        }
                    });
                }
            }, 100L, 250L);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (active) {
            int durationInSeconds = audioManager.getDuration();
            // Despite the variable names, both values are in milliseconds; with duration 185,500
            // and progress 50 the played time is 92,000, so the labels read "1:32" and "-1:33".
            int timeInSeconds = TimeFormat.percentToMillis(seekBar.getProgress(), durationInSeconds);

            progressLabel.setText(TimeFormat.formatTime(timeInSeconds));
            remainingLabel.setText(Format.format("-%s", TimeFormat.formatTime(durationInSeconds - timeInSeconds)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Polling is paused during a drag so timer updates do not pull the thumb away from the
        // user's finger.
        stopProgressTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek target is the thumb's percentage, converted to whole-second milliseconds.
        stopProgressTimer();
        int durationInSeconds = audioManager.getDuration();
        int timeInSeconds = TimeFormat.percentToMillis(seekBar.getProgress(), durationInSeconds);
        FLAudioManager manager = audioManager;
        // The seek happens only when the service is available and has a media player; polling
        // restarts in either case.
        if (manager.isServiceAvailable()) {
            MediaPlayerService service = manager.mediaPlayerService;
            if (service.mediaPlayer != null) {
                service.mediaPlayer.seekTo(timeInSeconds);
            }
        }
        startProgressTimer();
    }

    /**
     * A cancelled java.util.Timer cannot schedule new tasks, so the field is cleared and
     * startProgressTimer creates a fresh one.
     */
    final void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    private void resetProgress() {
        // Sets the labels to "0:00" and "-0:00"; if active is true, setProgress(0) also calls
        // onProgressChanged, which recomputes them from the manager's duration.
        progressBar.setProgress(0);
        progressLabel.setText(TimeFormat.formatTime(0L));
        remainingLabel.setText(Format.format("-%s", TimeFormat.formatTime(0L)));
    }

    final void onSongChanged() {
        // Guard to run on main thread
        if (!flipboardManager.isMainThread()) {
            flipboardManager.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onSongChanged();
                }
            });
            return;
        }

        // Seeking stays disabled and the spinner replaces the play button until the new track
        // reports STARTED.
        stopProgressTimer();
        resetProgress();
        progressBar.setEnabled(false);
        registerOnBackPressedListener(audioManager.getCurrentTrack());
        loadingIndicator.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.GONE);

    }

    final void onPlayerStateChanged(final FLMediaPlayer.PlayerState newState) {
        // Guard to run on main thread
        if (!flipboardManager.isMainThread()) {
            flipboardManager.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onPlayerStateChanged(newState);
                }
            });
            return;
        }

        // Only STARTED and PAUSED update the controls in place; PREPARED does nothing, and EMPTY,
        // STOPPED and any other state reset the UI to stopped.
        switch (newState) {
            case PREPARED:
                break;
            // Playback has begun, so polling starts, which also enables seeking, and the play
            // button shows its checked, playing state.
            case STARTED:
                active = true;
                startProgressTimer();
                loadingIndicator.setVisibility(View.GONE);
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setChecked(true);
                break;
            case PAUSED:
                loadingIndicator.setVisibility(View.GONE);
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setChecked(false);
                break;
            case EMPTY:
                onPlaybackStopped();
                break;
            case STOPPED:
                onPlaybackStopped();
                break;
            default:
                onPlaybackStopped();
                break;
        }
    }

    public final void onPlaybackStopped() {
        // Guard to run on main thread
        if (!flipboardManager.isMainThread()) {
            flipboardManager.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onPlaybackStopped();
                }
            });
            return;
        }

        // active is cleared first, so the setProgress(0) in resetProgress does not make
        // onProgressChanged rebuild the labels from the manager.
        active = false;
        stopProgressTimer();
        resetProgress();
        playPauseButton.setChecked(false);
        progressBar.setEnabled(false);
        loadingIndicator.setVisibility(View.GONE);
        playPauseButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected final void applyExitTransition() {
        // Fade out without an enter animation.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("onResume audioMgr %s", audioManager);
        // The field can be null when the manager was unavailable at construction, so it is fetched
        // again here.
        if (audioManager == null) {
            audioManager = flipboardManager.getAudioManager();
        }
        // Playback may have changed while the activity was in the background, so the track views
        // and controls are rebuilt on every resume.
        if (audioManager.isAudioActive()) {
            registerOnBackPressedListener(audioManager.getCurrentTrack());
            syncPlaybackState();
        }
    }

    private void syncPlaybackState() {
        // Polling starts when the player is playing or paused with a loaded track; in any other
        // case the method returns early and polling stays off.
        playPauseButton.setChecked(audioManager.isPlaying());
        if (!audioManager.isPlaying()) {
            boolean isMediaPlayerReady = false;
            if (audioManager.isServiceConnected()) {
                MediaPlayerService service = audioManager.mediaPlayerService;
                if (service.mediaPlayer != null) {
                    isMediaPlayerReady = service.mediaPlayer.isPaused();
                }
            }
            // Without a playing or paused player, an active session shows reset progress with
            // seeking disabled, and the spinner appears instead of the play button while the
            // manager is loading.
            if (!isMediaPlayerReady) {
                if (audioManager.isAudioActive()) {
                    progressBar.setEnabled(false);
                    loadingIndicator.setVisibility(View.GONE);
                    playPauseButton.setVisibility(View.VISIBLE);
                    resetProgress();
                    if (audioManager.isLoading()) {
                        loadingIndicator.setVisibility(View.VISIBLE);
                        playPauseButton.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        startProgressTimer();
        active = true;
    }

    @Override
    protected void onDestroy() {
        log.debug("audioPlayerActivity being destroyed");
        super.onDestroy();
        // Stopping the timer here prevents further posts to views that are being destroyed.
        stopProgressTimer();
        if (audioManager != null) {
            // Removing both observers balances the registrations in onCreate and in the track
            // setup, so the manager and the item keep no reference to this activity.
            audioManager.removeObserver(this);
        }
        if (currentItem != null) {
            currentItem.removeObserver(this);
        }
        currentItem = null;
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // The time spent on screen is activeTimeMillis plus, while the activity is resumed
        // (resumeTime > 0), the time since the last resume.
        long duration = activeTimeMillis;
        if (resumeTime > 0) {
            duration += System.currentTimeMillis() - resumeTime;
        }
        Section section = audioManager != null ? audioManager.getCurrentSection() : null;
        if (section != null) {
            // The usage event is posted only when a section is known, keyed by the remote id of
            // the section's table-of-contents entry.
            SectionUsageTracker.listeners.post(new SectionEvent(section.tocSection.getRemoteid(), duration));
        }
        // The result is always RESULT_OK with an empty Intent, whichever path closed the player.
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    public final String getScreenName() {
        return "audio_player";
    }

    @Override
    public final PageSource getPageBackground() {
        // No page background is provided for this screen.
        return null;
    }
}
