/*
 * Draws the small attribution strip under a feed item. The strip has a title line showing the
 * item's price, its author attribution or nothing; a topic tag used when mode is not "author"; and
 * an overflow menu button. bind fills these parts from a Section and FeedItem and hides what does
 * not apply. setInverted switches colors and the touch background between light and dark styles,
 * and hasVisibleContent tells a caller whether any part ended up shown. The inverted flag is kept
 * so a later bind styles the overflow button to match.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.res.AppResources;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Utils;
import flipboard.util.ShareHelper;

public class AttributionSmall extends LinearLayout implements SectionItemBinder {
    private FLTextView titleView;
    private TopicTagView topicTagView;
    private FLChameleonImageView overflowButton;
    /**
     * Last value passed to setInverted; bind reuses it when it shows the overflow button.
     */
    private boolean inverted;
    private boolean showTimestamp = false; // may be overridden by the showTimeStamp attribute
    private boolean touchFeedbackDisabled;
    /**
     * Chooses between author attribution ("author") and the topic tag (any other value) in bind.
     */
    String mode = "author";

    public AttributionSmall(Context context) {
        super(context);
        init(context, null);
    }

    public AttributionSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AttributionSmall(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int horizontalPadding = DisplayUtil.dpToPx(getContext(), 2.0F);
        // Start padding is the item_space dimension; the 2dp value is applied as top and bottom
        // padding, with no end padding.
        setPaddingRelative(getResources().getDimensionPixelSize(AppResources.Dimen.item_space), horizontalPadding, 0, horizontalPadding);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.attribution_item_small, this);
        titleView = (FLTextView) findViewById(AppResources.IdRes.attribution_title);
        topicTagView = (TopicTagView) findViewById(AppResources.IdRes.attribution_topic_tag);
        overflowButton = (FLChameleonImageView) findViewById(AppResources.IdRes.item_action_bar_overflow);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, AppResources.StyleableRes.AttributionSmall);
        // The XML attribute showTimeStamp overrides the false default; with no attrs the default
        // stays. The TypedArray is recycled right after reading.
        showTimestamp = ta.getBoolean(AppResources.StyleableRes.AttributionSmall_showTimeStamp, showTimestamp);
        ta.recycle();
    }

    @Override
    public final void bind(final Section section, final FeedItem item) {
        setTag(item);
        String itemPrice = item.getItemPrice();
        // A non-empty price takes precedence over author and topic, and the topic tag is hidden.
        if (!TextUtils.isEmpty(itemPrice)) {
            titleView.setVisibility(VISIBLE);
            titleView.setText(itemPrice);
            topicTagView.setVisibility(GONE);
        } else if (this.mode.equals("author")) {
            CharSequence author = SectionCoverHelper.getAuthorAttribution(getContext(), section, item,
                    0, showTimestamp, false, false);
            if (!Utils.isEmpty(author)) {
                titleView.setVisibility(VISIBLE);
                titleView.setText(author);
            } else {
                // INVISIBLE rather than GONE keeps the title's space in the layout when there is
                // no author text.
                titleView.setVisibility(INVISIBLE);
            }
            topicTagView.setVisibility(GONE);
        } else {
            titleView.setVisibility(INVISIBLE);
            FeedSectionLink sectionLink = item.getTopicSectionLink();

            // The topic tag is shown only for a topic link with a non-empty title.
            if (sectionLink != null && !TextUtils.isEmpty(sectionLink.title)) {
                topicTagView.setVisibility(VISIBLE);
                topicTagView.setTopic(section, item, sectionLink);
            } else {
                topicTagView.setVisibility(GONE);
            }

        }
        // The overflow button needs an item id, a shareable link and the overflow menu enabled in
        // FlipboardManager; otherwise it is hidden and its click listener cleared.
        if (item.getId() != null && item.getCanShareLink() && FlipboardManager.getInstanceStatic().isOverflowMenuEnabled()) {
            overflowButton.setVisibility(VISIBLE);
            setOverflowVisible(inverted);
            overflowButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The click handler casts the context to FlipboardActivity, so this view must
                    // be hosted in one for the menu to open.
                    SectionItemMenus.showItemOverflowMenu((FlipboardActivity) getContext(), v, item, section, null, null, 0, true);
                }
            });
        } else {
            overflowButton.setVisibility(GONE);
            overflowButton.setOnClickListener(null);
        }

        // Only content quality "high" gets the red bolt icon at the start of the title; passing
        // null clears an icon left by an earlier bind.
        Drawable quality = "high".equals(item.getContentQuality()) ? android.support.v4.content.ContextCompat.getDrawable(getContext(), AppResources.Drawable2.ic_redbolt) : null;
        titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(quality, null, null, null);
    }

    /**
     * True if at least one of the title, topic tag or overflow button is VISIBLE; an INVISIBLE
     * title counts as not shown.
     */
    public final boolean hasVisibleContent() {
        return titleView.getVisibility() == VISIBLE || topicTagView.getVisibility() == VISIBLE || overflowButton.getVisibility() == VISIBLE;
    }

    @Override
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        topicTagView.setInverted(inverted);
        setOverflowVisible(inverted);
        int titleColor = android.support.v4.content.ContextCompat.getColor(getContext(), inverted ? AppResources.ColorRes.white : AppResources.ColorRes.gray);
        titleView.setTextColor(titleColor);
        // When touch feedback is disabled the background is left as it is, so
        // setTouchFeedbackDisabled must be called before setInverted to have effect.
        if (!touchFeedbackDisabled) {
            setBackgroundResource(inverted ? AppResources.Drawable2.rich_item_white_selector : AppResources.Drawable2.rich_item_grey_selector);
        }
    }

    private void setOverflowVisible(boolean inverted) {
        ShareHelper.initChameleonButton(overflowButton, inverted, false);
    }

    public void setTouchFeedbackDisabled(boolean touchFeedbackDisabled) {
        this.touchFeedbackDisabled = touchFeedbackDisabled;
    }

    public static View getComponentView() {
        // Always returns null.
        return null;
    }
}
