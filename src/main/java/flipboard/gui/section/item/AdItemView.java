/*
 * Shows a full ad tile: a media view, an optional button group and, for locally supplied
 * drawables, an overlay image. Its tap areas come from the ad's hot spots. bind sets up the
 * buttons from an AdHolder, and bindItem stores item and section and creates a verification
 * session. Each layout change picks the asset that best fits the current size, rescales its hot
 * spots to screen rectangles and loads its image. Viewability sessions from the duration tracker
 * count ad-event posts for this ad and log a viewed metric with the duration when they end.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.ads.AdVerification;
import flipboard.activities.FlipboardActivity;
import flipboard.flip.FlipPageUtils;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.resources.R;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.filter.BooleanFilter;
import flipboard.toolbox.rx.SimpleSubscriber;
import flipboard.util.ImageManager;
import flipboard.util.VideoLauncher;
import flipboard.util.ToggleDurationTracker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;

public class AdItemView extends FrameLayout implements ItemView, BooleanFilter, ToggleDurationTracker.DurationCallback {

    /**
     * Shared translucent green paint, used only to draw hot-spot rectangles when hit-rect display
     * is enabled.
     */
    private static final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        highlightPaint.setColor(Color.GREEN);
        highlightPaint.setAlpha(100);
        highlightPaint.setStrokeWidth(2f);
        highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    FLMediaView mediaView;
    FLAdManager.AdHolder adData;
    Ad ad;
    Ad.Asset asset;
    /**
     * Maps each hot spot's bounds, in this view's pixels, to the hot spot. It is rebuilt only when
     * the chosen asset changes.
     */
    Map<RectF, Ad.HotSpot> hotSpots;
    AdButtonGroup buttonGroup;
    ImageView overlayImage;
    private Ad.VideoInfo videoInfo;
    private List<String> clickTrackingUrls;
    private FeedItem item;
    private Section section;
    private boolean pressed;

    /**
     * Counts posts of this ad on FLAdManager.adEvents during the current viewability session; it
     * is reset at each session start.
     */
    private AtomicInteger impressionCount = new AtomicInteger(0);
    private rx.Subscription subscription;
    /**
     * Calls back onSessionStarted and onSessionEnded as onActiveChanged reports visibility
     * toggles.
     */
    private final ToggleDurationTracker viewabilityTracker = new ToggleDurationTracker(this);
    /**
     * Stays null unless the ad has vendor verification scripts; a fresh session replaces it after
     * each session ends.
     */
    private AdVerification verificationSession = null;

    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        setWillNotDraw(false);
    }

    /**
     * adData must be set here before bindItem runs, because setupVerification reads adData.ad. The
     * button group is shown only when the ad supplies button info.
     */
    public final void bind(Section section, FLAdManager.AdHolder adHolder) {
        adData = adHolder;
        clickTrackingUrls = adHolder.ad.click_tracking_urls;
        Ad.ButtonInfo buttonInfo = adHolder.ad.getButtonInfo();
        if (buttonInfo != null) {
            buttonGroup.setButtons(section, buttonInfo, clickTrackingUrls);
            buttonGroup.setVideoInfo(adHolder.ad);
            buttonGroup.setVisibility(View.VISIBLE);
        } else {
            buttonGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Supplies the ad and video info used by hot-spot taps. The layout pass also overwrites ad
     * whenever the asset changes.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ((Activity) getContext()).registerForContextMenu(this);

        mediaView = (FLMediaView)findViewById(R.id.image);
        buttonGroup = (AdButtonGroup)findViewById(R.id.ad_buttons);

        // The context is cast to Activity to register for a context menu, so this view needs an
        // Activity context.
        mediaView.setForeground(android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.tile_border_default, null));
        // Page configuration of the media view goes through runOnMain so that it happens on the
        // main thread.
        FlipboardManager.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                FlipPageUtils.configure(mediaView, true);
            }
        });
    }

    @Override
    public final void bindItem(Section section, FeedItem item) {
        this.item = item;
        this.section = section;
        // The verification session is built here, so bind must already have set adData.
        setupVerification();
        setTag(item);
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Asset selection is posted so it runs after layout completes, when getWidth and getHeight
        // hold the new size. A zero-sized view skips it.
        if (changed) {
            post(new Runnable() {
                @Override
                public void run() {
                    int imageWidth = getWidth();
                    int imageHeight = getHeight();
                    if (imageWidth <= 0 || imageHeight <= 0) {
                        return;
                    }

                    // choose the asset that best matches our current size
                    adData.asset = adData.ad.getBestAssetToDisplay(imageWidth, imageHeight, true);

                    // Hot spots are rebuilt only when a different asset is picked. The scale
                    // factor maps asset coordinates to this view's size. An asset without hot
                    // spots leaves hotSpots null, so taps fall through.
                    if (asset != adData.asset) {
                        asset = adData.asset;
                        ad = adData.ad;
                        hotSpots = null;
                        if (asset != null && asset.hot_spots != null) {
                            float imageScale = asset.getScaleFactor(imageWidth, imageHeight);
                            hotSpots = new android.support.v4.util.ArrayMap<RectF, Ad.HotSpot>(asset.hot_spots.size());
                            for (Ad.HotSpot hotSpot : asset.hot_spots) {
                                RectF bounds = asset.getHotspotScreenRectF(hotSpot, imageScale, imageWidth, imageHeight);
                                hotSpots.put(bounds, hotSpot);
                            }
                        }
                    }
                    // With no fitting asset, nothing is loaded and the previous image stays.
                    if (asset == null) {
                        return;
                    }

                    // use a specified url if we have one, otherwise check that the drawable can be used
                    if (asset.url != null) {
                        // A URL takes priority. Otherwise a local drawable is shown in an overlay
                        // that covers the whole view.
                        ImageManager.with(getContext()).withUrl(asset.url).into(mediaView);
                    } else if (asset.drawable != null) {
                        // The overlay is created once and reused, so its scale type is fixed by
                        // the asset present at creation. bringToFront keeps the buttons above it.
                        if (overlayImage == null) {
                            overlayImage = new ImageView(getContext());
                            if (asset.allowLetterbox) {
                                overlayImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            } else {
                                overlayImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                            addView(overlayImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            buttonGroup.bringToFront();
                        }
                        overlayImage.setImageDrawable(asset.drawable);

                        // For bitmaps, the area behind a letterboxed image takes the palette's
                        // muted swatch colour, or dark gray when the palette has none.
                        if (asset.drawable instanceof BitmapDrawable) {
                            int backgroundColor = android.support.v4.content.ContextCompat.getColor(getContext(),
                                R.color.gray_dark);

                            BitmapDrawable drawable = (BitmapDrawable) asset.drawable;

                            android.support.v7.graphics.Palette palette = android.support.v7.graphics.Palette.from(drawable.getBitmap()).generate();
                            android.support.v7.graphics.Palette.Swatch swatch = palette.getSwatchForTarget(android.support.v7.graphics.Target.MUTED);
                            boolean hasSwatch = (swatch != null);
                            if (hasSwatch) {
                                backgroundColor = swatch.getRgb();
                            }

                            overlayImage.setBackgroundColor(backgroundColor);
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap counts only when ACTION_UP follows ACTION_DOWN with no cancel between. While the
        // manager has a first-run section, taps do nothing here.
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    if (!FlipboardManager.getInstance().hasFirstRunSection()) {
                        Ad.HotSpot hotSpot = null;
                        if (hotSpots != null) {
                            // The first rectangle containing the point wins, so iteration order
                            // decides between overlapping spots.
                            for (Map.Entry<RectF, Ad.HotSpot> rect : hotSpots.entrySet()) {
                                if (rect.getKey().contains(event.getX(), event.getY())) {
                                    hotSpot = rect.getValue();
                                    break;
                                }
                            }
                        }
                        if (hotSpot != null) {
                            // A hot spot's own tracking URLs replace the ad-wide list when
                            // present.
                            List<String> trackingUrls = hotSpot.click_tracking_urls != null ? hotSpot.click_tracking_urls : clickTrackingUrls;
                            // A video hot spot logs tap-to-expand when metric values exist. It
                            // counts as handled even if the video has no URL.
                            if (hotSpot.video_supported && videoInfo != null) {
                                if (ad.metric_values != null) {
                                    FLAdManager.logAdMetric(ad.metric_values.getTap_to_expand(), ad, true, false);
                                }
                                if (videoInfo.url != null) {
                                    VideoLauncher.playAdVideo(getContext(), videoInfo, section);
                                }
                                handled = true;
                            } else {
                                // A non-video hot spot without a click URL is not handled, so the
                                // event still reaches super.
                                if (hotSpot.click_url != null) {
                                    FLAdManager.handleAdClick((FlipboardActivity)getContext(), section, ad, hotSpot.click_url);
                                    FLAdManager.trackAdClick(hotSpot.click_value, trackingUrls, ad, false);
                                    handled = true;
                                }
                            }
                            // report to DFP that the interaction(s) occurred
                            if (ad.dfpAd != null) {
                                FLAdManager.adEvents.post(ad);
                                ad.dfpAd.performClick(asset.dfp_asset_id);
                            }
                        }
                    }
                    pressed = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    pressed = false;
                }
                break;
        }
        // A handled tap is consumed here; any other event goes to the frame layout's default
        // handling.
        return handled || super.onTouchEvent(event);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Hit rectangles are drawn over the content only while the ad manager's hit-rect display
        // is enabled.
        if (hotSpots != null && FLAdManager.isShowHitRectsEnabled()) {
            for (Map.Entry<RectF, Ad.HotSpot> rect : hotSpots.entrySet()) {
                canvas.drawRect(rect.getKey(), highlightPaint);
            }
        }
    }

    @Override
    public final void setClickListener(int clickIndex, View.OnClickListener listener) {
        // nothing to do
    }

    @Override
    public final boolean applyTopPadding(int topPadding) {
        return false;
    }

    @Override
    public final boolean onActiveChanged(boolean isVisible) {
        // The tracker decides when sessions start and end; the return value simply echoes
        // isVisible.
        viewabilityTracker.onActiveChanged(isVisible);
        return isVisible;
    }

    @Override
    public final void onSessionStarted() {
        // Verification is prepared and started before counting begins. impressionCount is reset so
        // each session counts only its own posts.
        if (verificationSession != null) {
            verificationSession.prepare();
            verificationSession.startSession();
        }
        impressionCount.set(0);
        rx.Observable observable = FLAdManager.adEvents.events();
        subscription = observable.subscribe(new SimpleSubscriber() {
            @Override
            public void onNext(Object item) {
                // Identity comparison: only posts of this exact Ad object are counted.
                if (item == ad) {
                    impressionCount.incrementAndGet();
                }
            }
        });
    }

    @Override
    public final void onSessionEnded(long durationMillis) {
        // Logging needs metric values with a viewed metric. A count of zero is passed as null, so
        // the metric carries no count instead of 0.
        AdMetricValues metricValues = ad.getMetricValues();
        if (metricValues != null && metricValues.getViewed() != null) {
            int contentItemImpressions = impressionCount.get();
            FLAdManager.logAdMetricWithCounts(metricValues.getViewed(), durationMillis, null, contentItemImpressions == 0 ? null : contentItemImpressions, false);
        }
        if (verificationSession != null) {
            verificationSession.endSession();
            // A fresh session is created after the old one ends, so the next visibility session
            // has one to start.
            setupVerification();
        }
        // Unsubscribing stops counting between sessions; the next onSessionStarted subscribes
        // again.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    private void setupVerification() {
        // Reads adData, so bind must run first. When the ad has no scripts, any earlier session is
        // left in place.
        if (adData.ad.vendor_verification_scripts != null) {
            verificationSession = AdVerification.Companion.create(getView(), getContext(), adData.ad.vendor_verification_scripts);
        }
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }
}
