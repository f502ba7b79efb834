/*
 * Shows one feed item as a card with a title, a publisher line, a comment count and an optional
 * image, plus a flip button and a touch-feedback overlay. bind fills the children from a Section
 * and FeedItem and reapplies colours and title size for the current image mode; onMeasure and
 * onLayout then place the children for that mode. The view tracks comment changes by observing the
 * item's primary item, registering only while attached, and bind moves that observer when the item
 * changes. Clicking the card opens the item with the origin string set through setFrom.
 */
package flipboard.gui.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.section.ItemClickHandler;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemsKt;
import flipboard.service.Section;
import flipboard.toolbox.ColorUtil;
import flipboard.util.ImageManager;
import flipboard.util.SocialActions;
import flipboard.util.ShareHelper;

/**
 * Displays a post-type item with an image, title, publisher and comment count.
 */
public final class SimplePostItemView extends MarginViewGroup implements FeedItem.CommentaryChangedObserver {
    private Section section;
    /**
     * Most recently bound item; click handlers read it, and its primary item carries this view's
     * commentary observer while attached.
     */
    private FeedItem item;
    private FLMediaView mediaView;
    private FLStaticTextView titleView;
    private View attributionView;
    private FLStaticTextView publisherView;
    private FLChameleonImageView commentaryIcon;
    private FLStaticTextView commentaryCountView;
    private FLStaticTextView separatorView;
    private FLChameleonImageView topicFlipButton;
    private View touchFeedbackView;
    /**
     * Origin string passed to ItemClickHandler.openPostItem when the card is clicked; stays null
     * until setFrom is called.
     */
    private String from;

    /**
     * See {@link #setImageMode}.
     */
    private int imageMode = 0;

    public SimplePostItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.simple_post_item, this);
        mediaView = (FLMediaView) findViewById(R.id.simple_post_item_image);
        titleView = (FLStaticTextView) findViewById(R.id.simple_post_item_title);
        attributionView = findViewById(R.id.simple_post_item_attribution);
        publisherView = (FLStaticTextView) findViewById(R.id.simple_post_item_publisher);
        commentaryIcon = (FLChameleonImageView) findViewById(R.id.simple_post_item_commentary_icon);
        commentaryCountView = (FLStaticTextView) findViewById(R.id.simple_post_item_commentary_count);
        separatorView = (FLStaticTextView) findViewById(R.id.simple_post_item_separator);
        topicFlipButton = (FLChameleonImageView) findViewById(R.id.simple_post_item_topic_flip_button);
        topicFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the bound item with a fixed origin label and the item's publisher; assumes
                // bind has already run, since item is read without a check.
                SocialActions.flip((FlipboardActivity) getContext(), SimplePostItemView.this,
                        null, item, "partner_end_card", item.getPublisher());
            }
        });
        touchFeedbackView = findViewById(R.id.simple_post_item_touch_feedback);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Items that do not convert to a ValidItem are ignored, so clicking such a card
                // does nothing.
                ValidItem validItem = ValidItemsKt.toValidItem(item);
                if (validItem != null) {
                    FlipboardActivity activity = (FlipboardActivity) context;
                    ItemClickHandler.openPostItem(validItem, section, 0, activity, false, SimplePostItemView.this, from);
                }
            }
        });
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's sizes are taken as exact, whatever the spec mode, so the card always fills
        // what it is offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int exactWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int exactHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        touchFeedbackView.measure(exactWidthSpec, exactHeightSpec);

        int textRegionRightMargin;
        measureChildView(topicFlipButton, widthMeasureSpec, heightMeasureSpec);
        // Mode 1 places the image behind everything at full size, so the text only has to leave
        // room for the flip button; in mode 0 the image is a column one third wide (900 px gives
        // 300 px) and the text leaves room for that column.
        if (imageMode == 1) {
            mediaView.measure(exactWidthSpec, exactHeightSpec);
            textRegionRightMargin = MarginViewGroup.Companion.getWidthWithMargins(topicFlipButton);
        } else {
            measureChildView(mediaView,
                    MeasureSpec.makeMeasureSpec(width / 3, MeasureSpec.EXACTLY), heightMeasureSpec);
            textRegionRightMargin = MarginViewGroup.Companion.getWidthWithMargins(mediaView);
        }

        // Attribution is measured before the title so the title can be given the attribution's
        // height as already used.
        measureChildWithMargins(attributionView, widthMeasureSpec, textRegionRightMargin,
                heightMeasureSpec, 0);
        measureChildWithMargins(titleView, widthMeasureSpec, textRegionRightMargin,
                heightMeasureSpec, MarginViewGroup.Companion.getHeightWithMargins(attributionView));

        setMeasuredDimension(width, height);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int contentViewLeft = getPaddingLeft();
        int contentViewRight = right - left - getPaddingRight();
        int contentViewTop = getPaddingTop();
        int contentViewBottom = bottom - top - getPaddingBottom();
        // The flip button is pinned to the bottom end corner in both modes.
        layoutChildBottom(topicFlipButton, contentViewBottom,
                contentViewLeft, contentViewRight, Gravity.END);
        if (imageMode == 1) {
            // Placed at the origin rather than inside the padding so the background image covers
            // the whole card.
            mediaView.layout(0, 0, mediaView.getMeasuredWidth(), mediaView.getMeasuredHeight());
        } else {
            layoutChildTop(mediaView, contentViewTop, contentViewLeft, contentViewRight, Gravity.END);
            // Lifts the text block by half the height it leaves unused, roughly centring it:
            // height 400 with title 120 and attribution 40 gives (400 - 160) / 2 = 120.
            contentViewBottom -= ((bottom - top) - (
                    MarginViewGroup.Companion.getHeightWithMargins(titleView) + MarginViewGroup.Companion.getHeightWithMargins(attributionView))) / 2;
        }
        // The bottom edge moves up by the amount layoutChildBottom returns for the attribution, so
        // the title is stacked above it.
        contentViewBottom -= layoutChildBottom(attributionView, contentViewBottom, contentViewLeft, contentViewRight, Gravity.START);
        layoutChildBottom(titleView, contentViewBottom, contentViewLeft, contentViewRight, Gravity.START);
        // Laid out last and at full size so the feedback overlay covers every other child.
        touchFeedbackView.layout(0, 0, touchFeedbackView.getMeasuredWidth(), touchFeedbackView.getMeasuredHeight());
    }

    /**
     * If this item has attached media, there are two different layout modes:
     * Mode 0: image goes to the right, which is the default.
     * Mode 1: image goes in the background, and a dedicated text size is used for the title.
     * The mode can be set from the outside to communicate display characteristics that
     * change at runtime.
     */
    public final int getImageMode() {
        return imageMode;
    }

    public final void setImageMode(int imageMode) {
        if (this.imageMode != imageMode) {
            // Setting the same mode again does nothing; a new mode only takes effect on screen
            // through bind, because bind is where colours and title size are applied.
            this.imageMode = imageMode;
            // imageMode also controls text display, so we need to re-bind.
            if (item != null) {
                bind(section, item);
            }
        }
    }

    @Override
    public final void onCommentaryChanged(FeedItem item) {
        // The separator depends on the commentary views, so it is recomputed after they change.
        updateCommentary(item);
        updateSeparatorVisibility();
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (item != null) {
            // Mirrors bind, which only registers while attached; this pairing keeps exactly one
            // registration while the view is on screen.
            item.getPrimaryItem().addObserver(this);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (item != null) {
            item.getPrimaryItem().removeObserver(this);
        }
    }

    private void updateCommentary(FeedItem item) {
        // A count of zero or below hides both the icon and the number.
        int commentCount = item.getCommentary().commentCount;
        if (commentCount > 0) {
            commentaryIcon.setVisibility(View.VISIBLE);
            commentaryCountView.setVisibility(View.VISIBLE);
            commentaryCountView.setText(String.valueOf(commentCount));
        } else {
            commentaryIcon.setVisibility(View.GONE);
            commentaryCountView.setVisibility(View.GONE);
        }
    }

    private void updateSeparatorVisibility() {
        // The separator shows only when both the commentary icon and the publisher are visible, so
        // it always sits between two pieces of text.
        boolean isPublisherVisible = commentaryIcon.getVisibility() != View.GONE
                && publisherView.getVisibility() != View.GONE;
        separatorView.setVisibility(isPublisherVisible ? View.VISIBLE : View.GONE);
    }

    public final void bind(Section section, FeedItem item) {
        // The item is stored as the view tag so outside code can recover it from the view.
        setTag(item);
        this.section = section;
        // An attached view moves its observer from the previous item to this one.
        if (this.item != null && isAttachedToWindow()) {
            this.item.getPrimaryItem().removeObserver(this);
        }
        this.item = item;
        FeedItem topLevelItem = item.getPrimaryItem();
        if (isAttachedToWindow()) {
            topLevelItem.addObserver(this);
        }
        // Counts come from the primary item, the same object the observer watches.
        updateCommentary(topLevelItem);

        // Mode 1 uses light text over the image or the black fallback background, and a dedicated
        // title size; mode 0 uses dark and grey text.
        if (imageMode == 1) {
            titleView.setTextColorResource(R.color.background_light);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.section_simple_post_item_title));
            publisherView.setTextColorResource(R.color.background_light);
            separatorView.setTextColorResource(R.color.background_light);
            commentaryIcon.setColorFilter(ColorUtil.getColor(getContext(), R.color.background_light));
            commentaryCountView.setTextColorResource(R.color.background_light);
        } else {
            titleView.setTextColorResource(R.color.text_black);
            publisherView.setTextColorResource(R.color.text_lightgray);
            separatorView.setTextColorResource(R.color.text_lightgray);
            commentaryIcon.setColorFilter(ColorUtil.getColor(getContext(), R.color.text_lightgray));
            commentaryCountView.setTextColorResource(R.color.text_lightgray);
        }
        titleView.setText(item.getStrippedTitle());
        FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
        String authorName = authorSectionLink == null ? null : authorSectionLink.title;
        // Author names containing this fixed string are discarded and treated as missing.
        if (authorName != null && authorName.contains("cdn.example")) {
            authorName = null;
        }
        // With no usable author, the source name becomes the publisher text; if that is also
        // empty, the publisher line is hidden.
        if (authorName == null || authorName.isEmpty()) {
            authorName = SectionCoverHelper.getSourceName(item);
        }
        if (authorName != null && !authorName.isEmpty()) {
            publisherView.setVisibility(View.VISIBLE);
            publisherView.setText(authorName);
        } else {
            publisherView.setVisibility(View.GONE);
        }
        updateSeparatorVisibility();

        // Clears the previous image and background so a reused view shows nothing stale from its
        // last item.
        mediaView.clear();
        setBackground(null);
        final Image image = item.getAvailableImage();
        ShareHelper.initChameleonButton(topicFlipButton, image != null, false);
        if (image != null) {
            mediaView.setVisibility(VISIBLE);
            // The nocrop hint switches the image to FIT_CENTER so it is shown whole instead of
            // cropped.
            if (image.getOriginal_hints() != null && image.getOriginal_hints().contains("nocrop")) {
                mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // Giving the original dimensions first lets the media view size itself before the
            // image loads; a light grey placeholder fills it meanwhile.
            mediaView.setMediaSize(image.getOriginal_width(), image.getOriginal_height());
            ImageManager.with(getContext())
                    .placeholder(R.color.lightgray_background)
                    .withImage(image).into(mediaView);

            ShareHelper.initChameleonButton(topicFlipButton, true, false);
        } else {
            mediaView.setVisibility(GONE);
            // Without an image, mode 1 falls back to a black background so the light text stays
            // readable.
            if (imageMode == 1) {
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.true_black));
            }
        }
    }

    public final void setFrom(String from) {
        this.from = from;
    }
}
