/*
 * Plays one video full screen with ad tracking and hands the playback position and the flags of
 * fired impressions back to the caller as its result. onCreate reads the intent extras and
 * resolves the section, feed item, VAST data and ad, and onStart then calls startPlayback, which
 * rebuilds the layout, video view, controller overlay, optional VAST label, verification session
 * and audio focus request on every call. The MediaPlayer callbacks size the view, start playback
 * and, on completion or error, go through dismissVideo, which reports usage and finishes. A
 * successful network event after attach resumes the video or restarts it from its URL.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flipboard.ads.AdTrackingUtil;
import flipboard.ads.AdVerification2;
import flipboard.ads.MediaControllerView;
import flipboard.app.AppResources.AnimRes;
import flipboard.app.AppResources.ColorRes;
import flipboard.app.AppResources.IdRes;
import flipboard.app.AppResources.LayoutRes;
import flipboard.gui.FLTextView;
import flipboard.gui.WatchTimeVideoView;
import flipboard.gui.board.AdMetricsTracker;
import flipboard.gui.dialog.LoadingIndicator;
import flipboard.gui.section.SectionEvent;
import flipboard.gui.section.SectionUsageTracker;
import flipboard.io.IoEvent;
import flipboard.io.IoEventSuccess;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.PreloadStats;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.ActivityTransformer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log;
import rx.functions.Action1;

public class VideoActivity extends FlipboardActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, View.OnClickListener {
    private static final Log LOG = Log.getLog("video");
    FeedItem feedItem;
    /**
     * Playback position in milliseconds to seek to, or -1 for none. It comes from the intent, from
     * onSaveInstanceState or from a call-to-action click, and startPlayback prefers it over the
     * vast_seek_to extra whenever it is 0 or more.
     */
    int resumePosition;
    private LoadingIndicator loadingIndicator;
    MediaControllerView adOverlay;
    Section section;
    WatchTimeVideoView videoView;
    private View vastLabel;
    private int videoWidth, videoHeight;
    private String videoUrl;
    private String videoType;
    private String sectionId;
    private String articleUrl;
    private String navFrom;
    private boolean logUsage;
    /**
     * Stops reportPlayback from submitting twice; onPrepared clears it, so each prepared playback
     * can be reported once.
     */
    private boolean usageReported;
    private long startTimeMillis;
    /**
     * Lets onResume skip the player-ready check on the first resume, which follows onStart and its
     * startPlayback.
     */
    private boolean firstResume = true;
    private boolean hasStarted = false;
    /**
     * Set only as the last step of a startPlayback that threw nothing, so it stays false if
     * building the player failed.
     */
    private boolean playerReady;
    /**
     * Five flags for the impressions already fired. They are read from the intent, passed into the
     * tracker on each progress update and returned in the result, so a relaunch does not fire them
     * again.
     */
    boolean[] firedImpressions = new boolean[5];
    AdMetricValues impressionValues;
    Vast vast = null;
    Ad flintAd = null;
    boolean openedFromBriefing = false;
    private boolean isPortrait;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * -1 means unknown, in which case reportPlayback derives the percent from the position;
     * completion sets it to 100 and an error sets it to 0.
     */
    private int completionPercent = -1;
    private int duration = 0;
    AdVerification2 verificationSession = null;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only when a URL exists, because the callback parses videoUrl.
        if (this.videoUrl != null) {
            FlipboardManager.getInstanceStatic().getNetworkManager().events.events().compose(ActivityTransformer.forActivity(this)).subscribe(new Action1<IoEvent>() {
                @Override
                public final void call(IoEvent ioEvent) {
                    // On each successful network event, a video that has moved past position 0
                    // continues where it is; otherwise the whole player is rebuilt from the URL.
                    if (ioEvent instanceof IoEventSuccess) {
                        if (VideoActivity.this.videoView.getCurrentPosition() > 0) {
                            VideoActivity.this.videoView.start();
                        } else {
                            VideoActivity.this.startPlayback(Uri.parse(VideoActivity.this.videoUrl));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, and startPlayback sets
        // the content later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.applyDefaultWindowLayout = false;
        Intent intent = getIntent();
        // With no intent all extras stay unset and none of the setup below runs.
        if (intent == null) {
            return;
        }
        this.videoUrl = intent.getStringExtra("video_url");
        this.videoType = intent.getStringExtra("video_type");
        this.isPortrait = intent.getBooleanExtra("extra_is_portrait", false);
        this.resumePosition = intent.getIntExtra("vast_resume_position", -1);
        this.sectionId = intent.getStringExtra("extra_section_id");
        this.openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", this.openedFromBriefing);
        if (this.sectionId != null) {
            this.section = FlipboardManager.getInstanceStatic().getUser().findSectionById(this.sectionId);
            // An unknown section id gets a bare Section that is added to the user, so later
            // lookups by that id find the same object.
            if (this.section == null) {
                this.section = new Section(this.sectionId, null, null, null, null, false);
                this.flipboardManager.getUser().addSection(this.section);
            }
        }
        // finish only schedules the close, so the remaining extras are still read.
        if (this.videoUrl == null) {
            LOG.warning("No URL given");
            finish();
        }
        String feedItemID = intent.getStringExtra("feed_item_id");
        // The item is looked up only when both an id and a section exist, and the result is passed
        // through PreloadStats.resolveActivityItem.
        if (feedItemID != null && this.section != null) {
            this.feedItem = this.section.findItemById(feedItemID);
            this.feedItem = PreloadStats.resolveActivityItem(this.feedItem);
        }
        if (this.feedItem != null) {
            this.vast = this.feedItem.getVAST();
            this.flintAd = this.feedItem.getFlintAd();
        }
        this.impressionValues = (AdMetricValues) intent.getParcelableExtra("impressionValues");
        this.firedImpressions = intent.getBooleanArrayExtra("video_fired_imp");
        // An absent array becomes five false flags, so the tracker always gets an array of that
        // length here.
        if (this.firedImpressions == null) {
            this.firedImpressions = new boolean[5];
        }
        this.articleUrl = intent.getStringExtra("article_url");
        this.navFrom = intent.getStringExtra("flipboard_nav_from");
        this.logUsage = intent.getBooleanExtra("log_usage", false);
        if (this.logUsage) {
            DetailActivity.logItemEntered(this.feedItem, this.section, this.navFrom);
        }
    }

    @Override
    public final void updateOrientation() {
        // Allows any orientation the user chooses; startPlayback then requests sensor portrait or
        // sensor landscape depending on the intent flag.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    public void onClick(View v) {
        // Taps are ignored while the manager reports busy, and the overlay is shown only for a
        // resumed activity that is not finishing.
        if (this.flipboardManager.isBusy()) {
            return;
        }
        if (this.adOverlay != null && this.resumed && !isFinishing()) {
            this.adOverlay.show();
        }
    }

    public void onCompletion(MediaPlayer mediaplayer) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Releases the audio focus that startPlayback requested, when a listener was registered.
        if (audioManager != null && this.audioFocusListener != null) {
            audioManager.abandonAudioFocus(this.audioFocusListener);
        }
        // Reports 100 percent to the tracker with the player's full duration before
        // completionPercent is set and the activity closes.
        AdMetricsTracker.trackPlaybackPosition(this.feedItem, 100, this.impressionValues, this.verificationSession, mediaplayer.getDuration(), this, AdTrackingUtil.getTrackingEvents(this.vast), this.firedImpressions, this.openedFromBriefing);
        this.completionPercent = 100;
        dismissVideo();
    }

    public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
        LOG.warning("Error playing video ad: %d, %d", what, extra);
        // A zero here makes reportPlayback report 0 percent instead of working it out from the
        // current position.
        this.completionPercent = 0;
        dismissVideo();
        return false;
    }

    /**
     * Stores the size and the duration, which reportPlayback later divides by, then starts
     * playback. startTimeMillis and the cleared usageReported mark the start of a new reporting
     * window, and hasStarted enables the watch-time metric in finish.
     */
    public void onPrepared(MediaPlayer mediaplayer) {
        this.videoHeight = mediaplayer.getVideoHeight();
        this.videoWidth = mediaplayer.getVideoWidth();
        this.duration = mediaplayer.getDuration();
        mediaplayer.setOnVideoSizeChangedListener(this);
        mediaplayer.setScreenOnWhilePlaying(true);
        if (this.videoView != null) {
            int orientationType = getOrientationType();
            this.videoView.setVideoDimensions(this.videoWidth, this.videoHeight, orientationType);
            applyVastVisibility(orientationType);
            this.adOverlay.setEnabled(true);
            this.usageReported = false;
            this.startTimeMillis = System.currentTimeMillis();
            this.videoView.start();
            this.adOverlay.show();
            // The loading indicator is dismissed only once both dimensions are positive; if the
            // player reports 0 by 0 here, onVideoSizeChanged dismisses it later.
            if (this.videoHeight > 0 && this.videoWidth > 0 && this.loadingIndicator != null) {
                LoadingIndicator loadingIndicator2 = this.loadingIndicator;
                loadingIndicator2.dismiss();
                this.loadingIndicator = null;
            }
            this.hasStarted = true;
        }
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        this.videoHeight = height;
        this.videoWidth = width;
        if (this.videoHeight > 0 && this.videoWidth > 0 && this.loadingIndicator != null) {
            LoadingIndicator loadingIndicator2 = this.loadingIndicator;
            loadingIndicator2.dismiss();
            this.loadingIndicator = null;
        }
        int orientationType = getOrientationType();
        // Reapplies the sizing and the label visibility for the new video size under the current
        // window shape.
        this.videoView.setVideoDimensions(width, height, orientationType);
        applyVastVisibility(orientationType);
    }

    /**
     * The VAST label is shown only when the window is taller than wide (type 1); landscape and
     * square windows remove it from the layout with GONE.
     */
    private void applyVastVisibility(int orientationType) {
        if (this.vastLabel != null) {
            if (orientationType == 1) {
                this.vastLabel.setVisibility(View.VISIBLE);
            } else {
                this.vastLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports playback before finishing so the usage event uses the completionPercent just set by
     * the caller.
     */
    private void dismissVideo() {
        this.usageLog.info("VideoActivity dismiss", new Object[0]);
        reportPlayback();
        finish();
    }

    public void finish() {
        // The watched-time metric is logged only if playback was prepared and impression values
        // were passed in.
        if (this.hasStarted && this.impressionValues != null) {
            long totalWatchedTimeMillis = this.videoView.getTotalWatchedTime();
            FLAdManager.logAdMetricAt(this.impressionValues.getPlayback_duration(), totalWatchedTimeMillis, null, this.openedFromBriefing);
        }
        Intent result = new Intent();
        FlipboardActivity thisActivity = this;
        // Active time is the stored total plus the current resumed span; for example 4000 ms
        // stored and a resume 2500 ms ago give 6500 ms.
        long timeMillis = thisActivity.activeTimeMillis;
        if (thisActivity.resumeTime > 0) {
            timeMillis += System.currentTimeMillis() - thisActivity.resumeTime;
        }
        if (section != null) {
            SectionUsageTracker.listeners.notifyObservers(new SectionEvent(section.tocSection.getRemoteid(), timeMillis));
        }
        if (videoView != null) {
            result.putExtra("vast_seek_to", videoView.getCurrentPosition());
            // Playback counts as completed only when completionPercent is exactly 100, which is
            // set in onCompletion.
            result.putExtra("result_data_playback_completed", completionPercent == 100);
        }
        if (this.verificationSession != null) {
            this.verificationSession.endSession();
        }
        // The session is cleared after ending so no later callback reaches a session that has
        // ended.
        this.verificationSession = null;
        result.putExtra("video_fired_imp", this.firedImpressions);
        // The result carries the fired flags even when no video view was built, but the seek
        // position and the completed flag only when one was.
        setResult(3, result);
        super.finish();
        overridePendingTransition(0, AnimRes.fade_out);
    }

    public void onStart() {
        this.usageLog.info("VideoActivity onStart", new Object[0]);
        super.onStart();
        // Runs on every start, so returning to the activity rebuilds the player and seeks to
        // resumePosition.
        startPlayback(Uri.parse(this.videoUrl));
    }

    protected void onResume() {
        this.usageLog.info("VideoActivity onResume", new Object[0]);
        super.onResume();
        // On any resume after the first, an activity whose player failed to build closes itself.
        if (!this.firstResume && !this.playerReady) {
            finish();
        }
        this.firstResume = false;
        // Clears FLAG_FORCE_NOT_FULLSCREEN (2048) and sets FLAG_FULLSCREEN (1024), so the video
        // covers the status bar.
        getWindow().clearFlags(2048);
        getWindow().setFlags(1024, 1024);
    }

    /**
     * Returns 1 when the display is taller than wide, 2 when wider and 3 when square; for example
     * 1080 by 1920 gives 1 and 1920 by 1080 gives 2.
     */
    private int getOrientationType() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size.x == size.y ? 3 : size.x < size.y ? 1 : 2;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces a new layout pass so the views fit the new configuration before the video is
        // sized again.
        View contentView = getContentRoot();
        if (contentView != null) {
            contentView.requestLayout();
            contentView.invalidate();
        }
        if (this.videoView != null) {
            int orientationType = getOrientationType();
            this.videoView.setVideoDimensions(this.videoWidth, this.videoHeight, orientationType);
            applyVastVisibility(orientationType);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // The position is saved and the video paused only once the duration is known (above 0).
        if (this.videoView != null && this.videoView.getDuration() > 0) {
            this.resumePosition = this.videoView.getCurrentPosition();
            this.videoView.pause();
            outState.putInt("vast_resume_position", this.resumePosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    final public String getScreenName() {
        return "video";
    }

    protected void onPause() {
        this.usageLog.info("VideoActivity onPause", new Object[0]);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && this.audioFocusListener != null) {
            audioManager.abandonAudioFocus(this.audioFocusListener);
        }
        // The pause is posted to the main thread, so it runs after this callback returns, and
        // playback is reported only if the video was still playing then.
        FlipboardManager.postToMainThread(new Runnable() {
            public void run() {
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    reportPlayback();
                }
            }
        });
        super.onPause();
    }

    public void onBackPressed() {
        this.usageLog.info("VideoActivity onPause", new Object[0]);
        // The collapse metric needs video info with metric values; playback is reported before
        // super.onBackPressed so the usage event goes out before the activity closes.
        if (this.feedItem != null && this.feedItem.getVideoInfo() != null && this.feedItem.getVideoInfo().metric_values != null) {
            FLAdManager.logAdMetric(this.feedItem.getVideoInfo().metric_values.getCollapse(), this.flintAd, true, this.openedFromBriefing);
        }
        if (this.verificationSession != null) {
            this.verificationSession.trackUserClose();
        }
        reportPlayback();
        super.onBackPressed();
    }

    public void onDestroy() {
        if (this.adOverlay != null && this.adOverlay.isVisible()) {
            this.adOverlay.hide();
        }
        this.usageLog.info("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", Long.valueOf(this.videoView != null ? this.videoView.getTotalWatchedTime() : 0L));
        this.usageLog.info("VideoActivity activeTime: %s seconds", Double.valueOf(this.activeTimeMillis / 1000.0d));
        this.usageLog.info("VideoActivity: now-lastActivityTime (sec): %s ", Double.valueOf((System.currentTimeMillis() - this.resumeTime) / 1000.0d));
        // Reports the total watched time from the view, or 0 if the view was never built.
        if (this.logUsage) {
            DetailActivity.logItemViewed(this.feedItem, this.section, false, 1, 1, this.videoView != null ? this.videoView.getTotalWatchedTime() : 0L, null);
        }
        super.onDestroy();
    }

    final void reportPlayback() {
        // Only h264 videos are reported, and only once per prepared playback.
        if ("type_h264".equals(this.videoType) && !this.usageReported) {
            this.usageReported = true;
            long timeSpent = System.currentTimeMillis() - this.startTimeMillis;
            int percent = this.completionPercent;
            // With an unknown percent it is taken from the position; for example position 50000 ms
            // of a 200000 ms duration gives 50000 * 100 / 200000 = 25, and a zero duration gives 0
            // to avoid dividing by zero.
            if (percent == -1) {
                percent = this.duration == 0 ? 0 : this.videoView.getCurrentPosition() * 100 / this.duration;
            }
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item);
            event.set(UsageEvent.CommonEventData.section_id, this.sectionId).set(UsageEvent.CommonEventData.url, this.articleUrl).set(UsageEvent.CommonEventData.nav_from, this.navFrom).set(UsageEvent.CommonEventData.success, Integer.valueOf(percent)).set(UsageEvent.CommonEventData.time_spent, Long.valueOf(timeSpent));
            if (this.feedItem != null) {
                // Feed item details are added only when an item was resolved in onCreate.
                event.set(UsageEvent.CommonEventData.server_properties, this.feedItem.findAdditionalUsage()).set(UsageEvent.CommonEventData.item_partner_id, this.feedItem.getArticlePartnerID());
            }
            event.submit();
        }
    }

    /**
     * Builds the whole player from scratch: it requests orientation 7 (sensor portrait) or 6
     * (sensor landscape), shows a fresh loading indicator, replaces the content view and creates a
     * new video view and overlay. On any exception the error is logged and playerReady is left
     * unchanged.
     */
    final void startPlayback(Uri videoURI) {
        if (this.isPortrait) {
            setRequestedOrientation(7);
        } else {
            setRequestedOrientation(6);
        }
        // A new call replaces the previous indicator, so only one stays on screen.
        if (this.loadingIndicator != null) {
            this.loadingIndicator.dismiss();
        }
        this.loadingIndicator = new LoadingIndicator();
        LoadingIndicator loadingIndicator2 = this.loadingIndicator;
        loadingIndicator2.show(this, "loading");
        try {
            RelativeLayout appLayout;
            setContentView(LayoutRes.video_landscape);
            appLayout = (RelativeLayout) findViewById(IdRes.video_landscape_layout);
            appLayout.setBackgroundColor(ContextCompat.getColor(this, ColorRes.true_black));
            RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            videoParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // Touches toggle the overlay, but only while the activity is resumed and not
            // finishing.
            this.videoView = new WatchTimeVideoView(this, new WatchTimeVideoView.TouchCallback() {
                @Override
                public final void onTouch() {
                    if (VideoActivity.this.resumed && !VideoActivity.this.isFinishing()) {
                        if (VideoActivity.this.adOverlay.isVisible()) {
                            VideoActivity.this.adOverlay.hide();
                            return;
                        }
                        VideoActivity.this.adOverlay.show();
                    }
                }
            }, new WatchTimeVideoView.ProgressCallback() {
                @Override
                public final void onProgress(int progress) {
                    // Each progress value goes to the tracker together with the current duration,
                    // the VAST tracking events and the shared firedImpressions array.
                    AdMetricsTracker.trackPlaybackPosition(VideoActivity.this.feedItem, progress, VideoActivity.this.impressionValues, VideoActivity.this.verificationSession, VideoActivity.this.videoView.getDuration(), VideoActivity.this, AdTrackingUtil.getTrackingEvents(VideoActivity.this.vast), VideoActivity.this.firedImpressions, VideoActivity.this.openedFromBriefing);
                }
            });
            appLayout.addView(this.videoView, videoParams);
            this.videoView.setOnCompletionListener(this);
            this.videoView.setOnErrorListener(this);
            this.videoView.setOnPreparedListener(this);
            this.videoView.setOnClickListener(this);
            // The generated id is needed because the overlay and the VAST label below are
            // positioned relative to the video view by its id.
            this.videoView.setId(View.generateViewId());
            // Bridges the overlay's controls to the video view; play and pause also notify the
            // verification session and the ad metrics, while seekTo only moves the position.
            this.adOverlay = new MediaControllerView(this, new MediaControllerView.MediaPlayerController() {
                @Override
                public final void play() {
                    VideoActivity.this.videoView.start();
                    if (VideoActivity.this.verificationSession != null) {
                        VideoActivity.this.verificationSession.trackResume();
                    }
                    if (VideoActivity.this.impressionValues != null) {
                        FLAdManager.logAdMetric(VideoActivity.this.impressionValues.getResume(), VideoActivity.this.flintAd, true, VideoActivity.this.openedFromBriefing);
                    }
                }

                @Override
                public final void pause() {
                    VideoActivity.this.videoView.pause();
                    if (VideoActivity.this.verificationSession != null) {
                        VideoActivity.this.verificationSession.trackPause();
                    }
                    AdMetricsTracker.trackPause(VideoActivity.this.impressionValues, VideoActivity.this.flintAd, AdTrackingUtil.getTrackingEvents(VideoActivity.this.vast), VideoActivity.this.openedFromBriefing);
                }

                @Override
                public final void onSeekBackward() {
                    AdMetricsTracker.trackRewind(VideoActivity.this.impressionValues, VideoActivity.this.flintAd, VideoActivity.this.openedFromBriefing);
                }

                @Override
                public final void seekTo(int positionMillis) {
                    VideoActivity.this.videoView.seekTo(positionMillis);
                }

                @Override
                public final int getDuration() {
                    return VideoActivity.this.videoView.getDuration();
                }

                @Override
                public final int getCurrentPosition() {
                    return VideoActivity.this.videoView.getCurrentPosition();
                }

                @Override
                public final boolean isPlaying() {
                    return VideoActivity.this.videoView.isPlaying();
                }

                @Override
                public final int getBufferPercent() {
                    return VideoActivity.this.videoView.getBufferPercentage();
                }
            });
            MediaControllerView mediaControllerView = this.adOverlay;
            mediaControllerView.getPlayButton().setOnClickListener(new MediaControllerView.AdPlayClickListener(mediaControllerView));
            mediaControllerView.getSeekBar().setOnSeekBarChangeListener(mediaControllerView.seekListener);
            // The seek bar works in 1000 steps rather than in milliseconds.
            mediaControllerView.getSeekBar().setMax(1000);
            RelativeLayout.LayoutParams adOverlayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adOverlayParams.addRule(RelativeLayout.ALIGN_BOTTOM, this.videoView.getId());
            adOverlayParams.addRule(RelativeLayout.ALIGN_START, this.videoView.getId());
            adOverlayParams.addRule(RelativeLayout.ALIGN_END, this.videoView.getId());
            appLayout.addView(this.adOverlay, adOverlayParams);
            this.videoView.setVideoURI(videoURI);
            Intent intent = getIntent();
            int seekToIfProvided = -1;
            if (intent != null) {
                seekToIfProvided = intent.getIntExtra("vast_seek_to", -1);
            }
            // A saved resumePosition of 0 or more wins; the vast_seek_to extra is used only when
            // above 0.
            if (this.resumePosition >= 0) {
                this.videoView.seekTo(this.resumePosition);
            } else {
                if (seekToIfProvided > 0) {
                    this.videoView.seekTo(seekToIfProvided);
                }
            }
            // The label is added only for VAST items and starts INVISIBLE until
            // applyVastVisibility runs after the video is sized.
            if (this.feedItem != null && this.feedItem.isVast()) {
                this.vastLabel =  getLayoutInflater().inflate(LayoutRes.vast_label, null);
                this.vastLabel.setVisibility(View.INVISIBLE);
                FLTextView vastButton = (FLTextView) this.vastLabel.findViewById(IdRes.vast_call_to_action);
                FLTextView vastTitle = (FLTextView) this.vastLabel.findViewById(IdRes.vast_video_label);
                TextView vastCaption = (TextView) this.vastLabel.findViewById(IdRes.vast_video_caption);
                RelativeLayout.LayoutParams vastParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                String title = "";
                if (this.feedItem.getReason() != null) {
                    title = this.feedItem.getReason().getText();
                }
                // An empty reason text hides the title but keeps its space, because INVISIBLE
                // keeps the view in the layout.
                if (TextUtils.isEmpty(title)) {
                    vastTitle.setVisibility(View.INVISIBLE);
                } else {
                    vastTitle.setText(title);
                }
                DisplayUtil.setTextOrHide(vastCaption, this.feedItem.getCaption());
                String callToAction = this.feedItem.getCta_text();
                if (TextUtils.isEmpty(callToAction)) {
                    vastButton.setVisibility(View.INVISIBLE);
                } else {
                    vastButton.setText(callToAction);
                    vastButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (VideoActivity.this.flintAd != null) {
                                // Saves the position first, so the player rebuilt in onStart after
                                // the click-through resumes there; tracking and click handling
                                // need a Flint ad.
                                VideoActivity.this.resumePosition = VideoActivity.this.videoView.getCurrentPosition();
                                FLAdManager.trackAdClick(VideoActivity.this.feedItem.getClickValue(), AdTrackingUtil.getClickTrackingUrls(VideoActivity.this.vast), VideoActivity.this.flintAd, VideoActivity.this.openedFromBriefing);
                                FLAdManager.handleAdClick(VideoActivity.this, VideoActivity.this.section, VideoActivity.this.flintAd, AdTrackingUtil.getClickThroughUrl(VideoActivity.this.vast));
                            }
                        }
                    });
                }

                vastParams.addRule(RelativeLayout.BELOW, this.videoView.getId());
                appLayout.addView(this.vastLabel, vastParams);
            }

            if (this.flintAd != null && this.flintAd.vendor_verification_scripts != null) {
                // An existing session is ended before the new one is created, since startPlayback
                // can run more than once.
                if (this.verificationSession != null) {
                    this.verificationSession.endSession();
                }
                this.verificationSession = AdVerification2.factory.create(getContentRoot(), this, this.flintAd.vendor_verification_scripts);
                if (this.vast != null) {
                    this.videoView.setBufferingUpdateCallback(new WatchTimeVideoView.BufferingCallback() {
                        @Override
                        public final void onBufferingUpdate(int percent) {
                            // Buffering below 100 percent is ignored; each update that reaches 100
                            // reports buffer finish.
                            if (percent >= 100 && VideoActivity.this.verificationSession != null) {
                                VideoActivity.this.verificationSession.trackBufferFinish();
                            }
                        }
                    });
                }

                this.verificationSession.startSession();
            }

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // The listener ignores focus changes; it is kept so onPause and onCompletion can
                // abandon the same focus request.
                this.audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                    }
                };
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // Reached only when every step above succeeded.
            this.playerReady = true;
        } catch (Exception e) {
            LOG.error(e);
        }
    }
}
