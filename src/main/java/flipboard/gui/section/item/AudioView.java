/*
 * Shows one audio feed item as a full-bleed card. bindItem fills in the title, duration, source
 * subtitle and action bar, then loads the item image and, off the main thread, blurs and darkens
 * it into the view background. While attached, the view observes the shared FLAudioManager and
 * turns its events into onAudioStateChanged calls. Those calls switch the play overlay between
 * play, pause and a buffering spinner, with audioState recording which one is shown.
 * setFlippingUI, called before bindItem, adds top padding, gives the overlay a click handler that
 * starts playback, and turns off the height stretching done in onMeasure.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import flipboard.res.AppResources;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceConfigStore;
import flipboard.service.audio.FLAudioManager;
import flipboard.service.audio.FLAudioManager.AudioState;
import flipboard.toolbox.ColorUtil;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.ErrorSubscriber;
import flipboard.util.ImageManager;
import flipboard.util.Log;

/**
 * A View that represents an audio entry with a blurred background image, title string, and action bar.
 */
public class AudioView extends LinearLayout implements ItemView, Observer {
    /**
     * Shares the audio manager's logger, so messages from this view appear with the playback logs.
     */
    public static Log log = FLAudioManager.log;

    private final FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();
    ViewGroup audioCenterContainer;
    /**
     * Height the card may stretch to, computed on the first measure pass that runs outside the
     * flipping UI; zero means it has not been computed yet.
     */
    private int maxHeight;
    FeedItem feedItem;
    private ImageView serviceIconView;
    private FLTextView durationView, subtitleView;
    public ImageView playOverlay;
    FLBusyView busyView;
    private LinearLayout contentContainer;
    private ItemActionBar actionBar;
    public FLMediaView mediaView;
    private FLTextView titleView;
    Section section;
    FLAudioManager audioManager;
    /**
     * Playback state the overlay currently reflects; resetPlaybackUi reads it to skip swapping in
     * the play icon when that icon is already shown.
     */
    AudioState audioState = AudioState.NOT_PLAYING;
    /**
     * Set by setFlippingUI; when true, onMeasure keeps the default LinearLayout measurement and
     * bindItem gives the overlay a play click handler.
     */
    private boolean isFlippingUI = false;

    public AudioView(final Context context) {
        super(context);
    }

    public AudioView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (FLTextView) findViewById(AppResources.IdRes.item_title);
        durationView = (FLTextView) findViewById(AppResources.IdRes.item_duration);
        subtitleView = (FLTextView) findViewById(AppResources.IdRes.item_subtitle);
        serviceIconView = (ImageView) findViewById(AppResources.IdRes.item_service_icon);
        mediaView = (FLMediaView) findViewById(AppResources.IdRes.item_image);
        actionBar = (ItemActionBar) findViewById(AppResources.IdRes.item_action_bar);
        playOverlay = (ImageView) findViewById(AppResources.IdRes.item_play_overlay);
        audioCenterContainer = (ViewGroup) findViewById(AppResources.IdRes.audio_item_center_container);
        contentContainer = (LinearLayout) findViewById(AppResources.IdRes.content_container);
        audioManager = flipboardManager.getAudioManager();
    }

    @Override
    public final void bindItem(Section section, final FeedItem item) {
        this.section = section;
        feedItem = item;

        titleView.setText(item.getTitle());
        // formatElapsedTime takes whole seconds, so the duration is truncated to an int first. A
        // duration under one second formats as "00:00" and hides the label, while 125 shows as
        // "02:05".
        if (!DateUtils.formatElapsedTime((int) item.getDuration()).toString().equals("00:00")) {
            durationView.setText(DateUtils.formatElapsedTime((int) item.getDuration()));
            durationView.setVisibility(VISIBLE);
        } else {
            durationView.setVisibility(GONE);
        }

        final Context context = getContext();
        // The solid black background stays until the blurred image arrives, and remains when there
        // is no image or blurring yields null.
        setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, AppResources.ColorRes.true_black));
        final Image availableImage = item.getAvailableImage();
        if (availableImage != null) {
            // The blur chain is tied to this view through RxLifecycle bindView, and its result is
            // delivered on the main thread, where setBackground is called.
            ImageManager.with(context)
                    .withImage(availableImage)
                    .intoObservable(mediaView)
                    .observeOn(rx.schedulers.Schedulers.computation())
                    .map(new rx.functions.Func1<Object, BitmapDrawable>() {
                        @Override
                        public final BitmapDrawable call(Object bitmap) {
                            // Runs on a computation thread after the image has loaded into
                            // mediaView. The loaded drawable is redrawn at its intrinsic size into
                            // a fresh ARGB_8888 bitmap so it can be blurred apart from the view.
                            Drawable drawable = mediaView.getDrawable();
                            Bitmap background = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(background);
                            drawable.draw(canvas);
                            background = SectionCoverHelper.blurBitmap(context, background);
                            BitmapDrawable blurredBackground = null;
                            if (background != null) {
                                blurredBackground = new BitmapDrawable(getResources(), background);

                                /* Apply darkening color filter */
                                blurredBackground.setColorFilter(android.support.v4.content.ContextCompat.getColor(context,
                                        AppResources.ColorRes.image_foreground_darkening), PorterDuff.Mode.DARKEN);
                            }
                            // A null result still reaches onNext, which then leaves the black
                            // background in place.
                            return blurredBackground;
                        }
                    })
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(this))
                    .subscribe(new ErrorSubscriber<BitmapDrawable>() {
                        @Override
                        public final void onNext(BitmapDrawable blurredBackground) {
                            if (blurredBackground != null) {
                                setBackground(blurredBackground);
                            }
                        }

                        @Override
                        public final void onError(final Throwable e) {
                            // A failed load or blur is only logged, and the view keeps its black
                            // background.
                            log.info("onDownloadFailed, no bitmap to blur with.");
                        }
                    });
        }
        String text = SectionCoverHelper.getSourceName(item);
        if (text != null) {
            subtitleView.setText(text);
            subtitleView.setVisibility(VISIBLE);
            FlipboardManager manager = FlipboardManager.getInstanceStatic();
            String sourceDomain = item.getSourceDomain();
            ConfigService service;
            if (sourceDomain == null) {
                manager.log.warning("null service provided for getConfigServiceFromDomain");
                service = null;
            } else {
                // Looks up the service config keyed by the item's source domain; an unknown domain
                // gives null, which hides the icon.
                service = (ConfigService) ServiceConfigStore.getConfigServicesByDomain().get(sourceDomain);
            }

            // Only a service whose id is "soundcloud" gets its icon beside the subtitle; every
            // other source hides the icon view.
            if (service != null && "soundcloud".equals(service.id)) {
                serviceIconView.setVisibility(VISIBLE);
                ImageManager.with(context)
                        .withUrl(service.getIcon())
                        .into(serviceIconView);
            } else {
                serviceIconView.setVisibility(GONE);
            }
        } else {
            subtitleView.setVisibility(GONE);
        }
        actionBar.setInverted(true);
        actionBar.bind(section, item);
        final FLAudioManager audioManager = flipboardManager.getAudioManager();
        // The pause icon is shown only when this item equals the manager's current item and the
        // manager is playing; a paused or different current item shows play.
        boolean playingThisItem = item.equals(audioManager.getCurrentItem()) && audioManager.isPlaying();
        playOverlay.setImageResource(playingThisItem ?
                AppResources.Drawable2.audio_pause_button_inverted : AppResources.Drawable2.audio_play_button_inverted);
        audioState = playingThisItem ? AudioState.PLAYING : AudioState.NOT_PLAYING;
        // setFlippingUI must run before bindItem for the overlay to get a click handler. Nothing
        // here resets isFlippingUI to false.
        if (isFlippingUI) {
            playOverlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AudioView.this.audioManager.play(feedItem,
                            getResources().getDimensionPixelSize(AppResources.Dimen.notification_cover_size));
                }
            });
        }
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public final boolean isFullBleed() {
        return true;
    }

    @Override
    public final boolean applyTopPadding(int topPadding) {
        return false;
    }

    @Override
    public final void setClickListener(int position, OnClickListener clickListener) {
        // Only position 0 maps to the action bar's flip button. For any other position, or when
        // the bar does not show that button, the listener is dropped.
        View flipButton = null;
        switch (position) {
            case 0:
                flipButton = actionBar.getFlipButtonIfShown(position);
                break;
            default:
                break;
        }

        if (flipButton != null) {
            flipButton.setOnClickListener(clickListener);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so only attached views receive playback
        // events.
        flipboardManager.getAudioManager().addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        flipboardManager.getAudioManager().removeObserver(this);
    }

    public final void setFlippingUI(boolean isPageVisible) {
        // Top padding equals the action bar height only on a phone with the page visible;
        // otherwise it is zero.
        isFlippingUI = true;
        setPadding(0, isPageVisible && FlipboardManager.getInstanceStatic().isPhone() ?
                getResources().getDimensionPixelSize(AppResources.Dimen.action_bar_height) : 0, 0, 0);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final void onEvent(Object state, Object item, Object debugText) {
        // The first argument is treated as the audio manager itself. Its state and current item
        // are read when the posted task runs, and the item and debugText arguments are not used.
        final FLAudioManager manager = (FLAudioManager) state;
        flipboardManager.post(new Runnable() {
            @Override
            public void run() {
                onAudioStateChanged(manager.getState(), manager.getCurrentItem());
            }
        });
    }

    public final void onAudioStateChanged(final AudioState state, final FeedItem item) {
        flipboardManager.runOnMain(new Runnable() {
            @Override
            public void run() {
                // An event for another item, or one with a missing item or id, resets this view to
                // its idle play icon. Only the view whose item id matches shows buffering or
                // playback.
                if (item == null || item.getId() == null || !item.getId().equals(feedItem.getId())) {
                    resetPlaybackUi();
                } else {
                    switch (state) {
                        case BUFFERING:
                            // The spinner is created on the first buffering event, tinted white
                            // and centred in audioCenterContainer at the audio_spinner_size
                            // dimension. After that it is reused and only hidden.
                            if (busyView == null) {
                                busyView = new FLBusyView(getContext());
                                busyView.getIndeterminateDrawable().setColorFilter(ColorUtil.createColorFilter(Color.WHITE));
                                int size = getResources().getDimensionPixelSize(AppResources.Dimen.audio_spinner_size);
                                audioCenterContainer.addView(busyView, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
                            }
                            busyView.setVisibility(VISIBLE);
                            // An empty button image replaces play or pause so the spinner shows on
                            // its own.
                            playOverlay.setImageResource(AppResources.Drawable2.audio_empty_button_inverted);
                            audioState = AudioState.BUFFERING;
                            break;
                        case PLAYING:
                            if (busyView != null) {
                                busyView.setVisibility(INVISIBLE);
                            }
                            playOverlay.setImageResource(AppResources.Drawable2.audio_pause_button_inverted);
                            audioState = AudioState.PLAYING;
                            break;
                        case NOT_PLAYING:
                            resetPlaybackUi();
                            break;
                    }
                }
            }
        });
    }

    final void resetPlaybackUi() {
        // The icon is swapped only when the overlay may currently show pause or the empty
        // buffering button.
        if (audioState != AudioState.NOT_PLAYING) {
            playOverlay.setImageResource(AppResources.Drawable2.audio_play_button_inverted);
        }
        if (busyView != null) {
            busyView.setVisibility(INVISIBLE);
        }
        audioState = AudioState.NOT_PLAYING;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // In the flipping UI, the default LinearLayout measurement is kept as is.
        if (!isFlippingUI) {
            if (maxHeight == 0) {
                maxHeight = DisplayUtil.getScreenHeight(getContext()) - getPaddingTop() - getPaddingBottom();
            }

            // Example with maxHeight 1000: content of 800 becomes 1000; 500 stays 500 because it
            // fills under 70%; 1200 stays 1200 because it does not fit.
            int contentHeight = contentContainer.getMeasuredHeight() + actionBar.getMeasuredHeight();
            float percentScreenUsed = (float) contentHeight / (float) maxHeight;
            /* Stretch to the full page height when the content fits and already fills at least 70% of it */
            boolean isTooSmall = contentHeight <= maxHeight && percentScreenUsed >= .7;
            int measuredHeight = isTooSmall ? maxHeight : contentHeight;

            setMeasuredDimension(getMeasuredWidth(), measuredHeight);
        }
    }
}
