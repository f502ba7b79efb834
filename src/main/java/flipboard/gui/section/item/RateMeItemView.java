/*
 * Shows an in-feed prompt asking the user to rate the app, with yes, no and support buttons wired
 * up in onFinishInflate. Either answer is saved as "rate_state" in the default preferences and on
 * the user. Either answer also logs an exit usage event with how many times the prompt has been
 * shown. Yes opens the configured rating URL and removes the card from its ItemListView after a
 * second. No swaps in a follow-up message and support link with animations, then removes the card
 * when they finish. bindItem keeps the feed item and paints the card brand red.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import flipboard.core.R;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceConfig;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.HelpshiftHelper;

public class RateMeItemView extends FrameLayout implements ItemView {

    public RateMeItemView(Context context) {
        super(context);
    }

    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RateMeItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * These fields are filled in onFinishInflate. The click handlers read them only when tapped,
     * after inflation has finished, so the fields assigned after the listeners are set by then.
     */
    View yesButton;
    View noButton;
    View messageView;
    TextView afterTopText;
    TextView afterBottomText;
    FLTextView supportText;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        yesButton = findViewById(R.id.rate_me_yes_button);
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remember the answer in the preferences and on the user.
                FlipboardManager.getInstanceStatic().getDefaultPreferences().edit().putString("rate_state", "yes").apply();
                FlipboardManager.getInstanceStatic().getUser().setRateState("yes");

                ConfigSetting config = ServiceConfig.getSetting();
                // Uses the briefing variant of the rating URL when the app is in briefing mode.
                Uri uri = Uri.parse(FlipboardManager.getInstanceStatic().isInBriefing() ? config.AppRatingBriefingURL : config.AppRatingURL);

                getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));

                UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                usageEvent.set(UsageEvent.CommonEventData.type, "rate_app");
                usageEvent.set(UsageEvent.CommonEventData.target_id, "rate clicked");
                // The count defaults to 0 if it was never stored.
                final int shownCount = FlipboardManager.getInstanceStatic().getDefaultPreferences().getInt("rate_me_shown_count", 0);
                usageEvent.set(UsageEvent.CommonEventData.number_items, shownCount);
                usageEvent.submit();

                Bundle bundle = new Bundle();
                bundle.putInt("quantity", shownCount);
                // The same shown count also goes to Firebase Analytics as "quantity".
                FlipboardManager.getInstanceStatic().getFirebaseAnalytics().logEvent("willing_to_rate", bundle);

                // Remove this item from the section
                // in a second.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The card is removed only when it sits directly in an ItemListView;
                        // anywhere else it stays on screen.
                        if (getParent() instanceof ItemListView) {
                            // Remove with fade out.
                            ((ItemListView) getParent()).removeItem(RateMeItemView.this, false, 400);
                        }
                    }
                }, 1000);
            }
        });

        noButton = findViewById(R.id.rate_me_no_button);
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remember the answer in the preferences and on the user.
                FlipboardManager.getInstanceStatic().getDefaultPreferences().edit().putString("rate_state", "no").apply();
                FlipboardManager.getInstanceStatic().getUser().setRateState("no");

                UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                usageEvent.set(UsageEvent.CommonEventData.type, "rate_app");
                usageEvent.set(UsageEvent.CommonEventData.target_id, "rate denied");
                final int shownCount = FlipboardManager.getInstanceStatic().getDefaultPreferences().getInt("rate_me_shown_count", 0);
                usageEvent.set(UsageEvent.CommonEventData.number_items, shownCount);
                usageEvent.submit();

                // Swap in the follow-up message.
                afterTopText.setText(getResources().getString(R.string.section_swipe_up_for_more_content));

                // Animate away the 2 buttons and the original message.
                setClipChildren(false);
                // A single 400 ms duration drives every animation here, and the removal below is
                // posted after the same 400 ms so it follows the fade. Children are unclipped so
                // that views sliding past the card's edges stay drawn.
                long duration = 400;
                // The buttons slide down by their own height and the message slides up by its own
                // height, while all three fade to 0.
                yesButton.animate().translationY(yesButton.getHeight()).alpha(0).setDuration(duration).start();
                noButton.animate().translationY(noButton.getHeight()).alpha(0).setDuration(duration).start();
                messageView.animate().translationY(-messageView.getHeight()).alpha(0).setDuration(duration).start();

                // Show the new message.
                afterTopText.setVisibility(View.VISIBLE);
                supportText.setVisibility(View.VISIBLE);

                // Animate in the new text.
                afterTopText.setTranslationY(afterTopText.getHeight());
                // The new texts start shifted in opposite directions and fully transparent, then
                // animate to their resting place at full opacity.
                supportText.setTranslationY(-supportText.getHeight());
                afterTopText.setAlpha(0);
                supportText.setAlpha(0);
                afterTopText.animate().alpha(1).translationY(0).setDuration(duration).start();
                supportText.animate().alpha(1).translationY(0).setDuration(duration).start();

                // Remove this item once the animation is done.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The removal uses a 0 ms duration because the content has already faded
                        // out.
                        if (getParent() instanceof ItemListView) {
                            ((ItemListView) getParent()).removeItem(RateMeItemView.this, false, 0);
                        }
                    }
                }, 400);
            }
        });

        findViewById(R.id.rate_me_support_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an Activity, or this cast throws.
                HelpshiftHelper.openChat((Activity) getContext(), "layout");
            }
        });

        messageView = findViewById(R.id.rate_me_message);
        afterTopText = (TextView) findViewById(R.id.rate_me_after_top);
        afterBottomText = (TextView) findViewById(R.id.rate_me_after_bottom);
        // supportText is the same view as the support button wired above.
        supportText = (FLTextView)findViewById(R.id.rate_me_support_button);

        // ORs in the underline flag so the existing paint flags are kept.
        supportText.setPaintFlags(supportText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    private FeedItem item;

    @Override
    public final void bindItem(Section section, FeedItem item) {
        this.item = item;
        // The background color is set on every bind, whatever the section.
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.brand_red));
    }

    @Override
    public FeedItem getItem() {
        // Returns whatever bindItem stored, which is null before the first bind.
        return item;
    }

    @Override
    public final void setClickListener(int position, OnClickListener listener) {

    }

    @Override
    public final boolean applyTopPadding(int topOffset) {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }
}
