/*
 * Shows a native ad as a wrapper around a child ItemView that renders the ad's referenced item,
 * adding a promoted label on top, an optional gradient behind that label, and a call-to-action
 * button below. setChildView must run after inflation and before measuring or binding, since
 * centerContainer and childView are used there without checks. Each onActiveChanged goes to a
 * ToggleDurationTracker, which calls onSessionStarted and onSessionEnded on this view. A session
 * counts how often FLAdManager.recentAds emits this item's flint ad, then logs the viewed metric
 * with the duration and that count. A separate verification tracker is started on each
 * hidden-to-visible change and replaced after each visible-to-hidden change.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import flipboard.ads.AdVerification;
import flipboard.app.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Note;
import flipboard.service.FLAdManager;
import flipboard.service.Section;
import flipboard.toolbox.Utils;
import flipboard.toolbox.DefaultSubscriber;
import flipboard.toolbox.filter.BooleanFilter;
import flipboard.util.ToggleDurationTracker;

import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscription;

public class NativeAdItemView extends MarginViewGroup implements View.OnClickListener, ItemView, BooleanFilter, ToggleDurationTracker.DurationCallback {

    /**
     * The wrapped item view set by setChildView. Measuring, binding, click-listener forwarding and
     * the call-to-action click all go through it.
     */
    ItemView childView;
    FeedItem feedItem;
    private View gradientView;
    private FLButton callToActionButton;
    private FLTextView promotedText;
    private ViewGroup centerContainer;
    /**
     * Set in onMeasure from the child's applyTopPadding result and read in onLayout, so layout
     * follows the outcome of the last measure pass.
     */
    private boolean gradientVisible;

    private final ToggleDurationTracker visibilityTracker = new ToggleDurationTracker(this);
    /**
     * Matches of this ad seen on FLAdManager.recentAds during the current visibility session. It
     * is reset when a session starts and read when it ends.
     */
    private final AtomicInteger impressionCount = new AtomicInteger(0);
    private Subscription subscription;
    /**
     * The last active state passed to onActiveChanged. Only changes against it start or end
     * verification sessions.
     */
    private boolean visible;
    private AdVerification viewabilityTracker = null;

    public NativeAdItemView(Context context) {
        super(context);
    }

    public NativeAdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        promotedText = (FLTextView) findViewById(R.id.item_native_ad_promoted_text);
        gradientView = findViewById(R.id.item_native_ad_gradient);

        callToActionButton = (FLButton) findViewById(R.id.item_native_ad_call_to_action);
        callToActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Passes the button tap on to the child's own view, so the button acts the same as
                // a tap on the item itself.
                childView.getView().performClick();
            }
        });

        centerContainer = (ViewGroup) findViewById(R.id.item_native_ad_center_container);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int myWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int myHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        int minY = 0;
        measureWithMargins(callToActionButton, widthMeasureSpec, heightMeasureSpec);
        measureWithMargins(promotedText, widthMeasureSpec, heightMeasureSpec);

        int promotedTextHeight = MarginViewGroup.Companion.getHeightWithMargins(promotedText);
        int callToActionButtonHeight = MarginViewGroup.Companion.getHeightWithMargins(callToActionButton);

        int promotedTextColorRes = R.color.grey_text_attribution;
        // If the child accepts the label height as top padding, the label overlays the child. If
        // not, the label gets its own row above the child.
        gradientVisible = childView.applyTopPadding(promotedTextHeight);
        if (!gradientVisible) {
            promotedTextColorRes = R.color.grey_text_attribution;
            // minY is the height taken above the center container. It is counted as used height
            // when the container is measured below.
            minY += promotedTextHeight;
            gradientView.setVisibility(View.GONE);
        } else if (childView.isFullBleed()) {
            promotedTextColorRes = R.color.white;
            gradientView.setVisibility(View.VISIBLE);
            // The gradient is 1.5 times the label height. For example, a 40px label gives a 60px
            // gradient drawn behind the white text.
            int gradientHeight = (int) (promotedTextHeight * 1.5f);
            measureChildWithMargins(gradientView, widthMeasureSpec, 0 /*usedWidth*/, MeasureSpec.makeMeasureSpec
                    (gradientHeight, MeasureSpec.EXACTLY), 0);
        } else {
            gradientView.setVisibility(View.GONE);
        }

        int promotedTextColor = ContextCompat.getColor(getContext(), promotedTextColorRes);
        promotedText.setTextColor(promotedTextColor);

        // The center container gets the full height minus the call-to-action row and any label row
        // that sits above it.
        measureChildWithMargins(centerContainer, widthMeasureSpec, 0 /*usedWidth*/, heightMeasureSpec, minY + callToActionButtonHeight);

        // Report our final dimensions.
        setMeasuredDimension(myWidth, myHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        // The right edge available to children is the full width minus the right padding. The left
        // padding is passed separately as the starting x.
        int containerWidth = (r - l) - paddingRight;

        int y0 = paddingTop;

        int promotedTextHeight = layoutChildTop(promotedText, y0, paddingLeft, containerWidth, Gravity.START);
        // The gradient is placed at the same top as the promoted label, so the two overlap.
        layoutChildTop(gradientView, y0, paddingLeft, containerWidth, Gravity.CENTER);

        // When the child did not take the top padding, the content starts below the label instead
        // of under it.
        if (!gradientVisible) {
            y0 += promotedTextHeight;
        }
        int centerContainerHeight = layoutChildTop(centerContainer, y0, paddingLeft, containerWidth, Gravity.CENTER);
        y0 += centerContainerHeight;
        // The button goes directly below the center container, using the height that
        // layoutChildTop returned for it.
        layoutChildTop(callToActionButton, y0, paddingLeft, containerWidth, Gravity.CENTER);
    }

    public void setChildView(ItemView itemView) {
        this.childView = itemView;
        // The child view lives inside centerContainer, so its size is set by the measure call on
        // that container.
        centerContainer.addView(itemView.getView());
    }

    @Override
    public final void bindItem(Section section, FeedItem item) {
        this.feedItem = item;
        if (item.getFacebookNativeAd() != null) {
            // The whole view takes the ad's clicks; it has no media view of its own.
            item.getFacebookNativeAd().registerViewForInteraction(this, null);
        }

        // The child shows the item this ad refers to, not the ad item itself. A null reference is
        // passed through unchanged.
        childView.bindItem(section, item.getRefersTo());

        String callToActionText = item.getRefersTo() != null ? item.getRefersTo().callToActionText : null;
        // prep call to action button if needed
        if (!Utils.isBlank(callToActionText)) {
            callToActionButton.setText(callToActionText);
            callToActionButton.setVisibility(View.VISIBLE);
        } else {
            callToActionButton.setVisibility(View.GONE);
        }

        // Use rationale if set, otherwise use generic label
        FeedItem refersTo = item.getRefersTo();
        Note reason = null;
        if (refersTo != null) {
            reason = refersTo.getReason();
        }
        String summary = reason != null ? reason.getText() : null;
        if (summary != null) {
            promotedText.setText(summary);
        } else {
            promotedText.setText(R.string.sponsored_title);
        }

        // Each bind hides the caret icon on the item and builds a fresh verification tracker for
        // the newly bound ad.
        item.setHideCaretIcon(true);
        setupVerificationScripts();
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public final void setClickListener(int layoutRedId, View.OnClickListener l) {
        childView.setClickListener(layoutRedId, l);
    }

    @Override
    public void onClick(View view) {
        FLAdManager.trackAdClick(feedItem.getFlintAd().click_value, feedItem.getFlintAd().click_tracking_urls, feedItem.getFlintAd(), false);
        FLAdManager.log.debug("native google ad clicked");
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    @Override
    public final boolean applyTopPadding(int topPadding) {
        return false;
    }

    @Override
    public final boolean onActiveChanged(boolean z) {
        // The duration tracker sees every change. Verification sessions react only to real
        // visibility transitions.
        visibilityTracker.onActiveChanged(z);

        if (viewabilityTracker != null) {
            // A repeated true call does not restart the session, because visible is already true.
            if (!visible && z) {
                viewabilityTracker.startSession();
                viewabilityTracker.trackImpression();
            } else if (visible && !z) {
                viewabilityTracker.endSession();
                // After a session ends, a new tracker is built so the next time the view becomes
                // visible a fresh session starts.
                setupVerificationScripts();
            }
        }

        visible = z;
        return z;
    }

    @Override
    public final void onSessionStarted() {
        impressionCount.set(0);
        Observable<Ad> observable = FLAdManager.recentAds.asObservable();
        subscription = observable.subscribe(new DefaultSubscriber<Ad>() {
            @Override
            public final void onNext(Ad impression) {
                // Uses identity, not equals, so only the exact ad object held by this item counts
                // as an impression.
                if (impression == feedItem.getFlintAd()) {
                    impressionCount.incrementAndGet();
                }
            }
        });
    }

    @Override
    public final void onSessionEnded(long duration) {
        AdMetricValues values = feedItem.getAdMetricValues();
        if (values != null) {
            if (values.getViewed() != null) {
                int count = impressionCount.get();
                // A count of zero is logged as null rather than 0.
                FLAdManager.logAdMetricWithCounts(values.getViewed(), duration, null, count > 0 ? count : null, false);
            }
        }

        if (subscription != null) {
            subscription.unsubscribe();
            // Clearing the field means a second end without a new start does not unsubscribe
            // again.
            subscription = null;
        }
    }

    /**
     * viewabilityTracker is replaced when the ad has verification scripts; otherwise the field is
     * cleared.
     */
    private void setupVerificationScripts() {
        if (feedItem.getFlintAd() != null && feedItem.getFlintAd().vendor_verification_scripts != null) {
            viewabilityTracker = AdVerification.Companion.create(this, getContext(), feedItem.getFlintAd().vendor_verification_scripts);
        } else {
            viewabilityTracker = null;
        }
    }
}
