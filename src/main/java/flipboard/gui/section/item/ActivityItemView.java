/*
 * Shows one activity entry above an embedded child view that renders the item this entry refers
 * to. An entry is a comment with the author's avatar, a like with a heart icon and the author's
 * name, or a plain title. bindItem picks the mode from the item's plain text and like subtype,
 * toggles avatar, icon and comment, and flags the referred-to item so the child skips what the
 * header already shows. Measuring, layout, binding and click setup all use childView, so
 * setChildView must run first. Layout puts avatar and icon at the start, title and comment beside
 * them, a divider below, and the child under everything across the full width.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.resources.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageManager;

public class ActivityItemView extends MarginViewGroup implements ItemView {

    private FeedItem item;

    /**
     * Embedded view for the referred-to item. It is added as a child in setChildView and receives
     * the click listeners forwarded from this view.
     */
    private ItemView childView;
    private ImageView avatarView;
    private ImageView iconView;
    private FLTextView titleView;
    private FLTextView commentView;
    private View dividerView;

    /**
     * Left margins for title and comment: itemSpace when no icon is shown, itemSpaceSmall when one
     * is. Both are read from resources once, after inflation.
     */
    private int itemSpace;
    private int itemSpaceSmall;

    public ActivityItemView(Context context) {
        super(context);
    }

    public ActivityItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        avatarView = (ImageView) findViewById(R.id.activity_item_avatar);
        iconView = (ImageView) findViewById(R.id.activity_item_icon);
        titleView = (FLTextView) findViewById(R.id.activity_item_title);
        commentView = (FLTextView) findViewById(R.id.activity_item_comment);
        dividerView = findViewById(R.id.activity_item_divider_bottom);

        itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);
        itemSpaceSmall = getResources().getDimensionPixelSize(R.dimen.item_space_small);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The avatar is measured first because its width plus margins is the space the text must
        // leave at the start.
        measureChildWithMargins(avatarView, widthMeasureSpec, heightMeasureSpec);
        final int avatarWidth = Companion.getWidthWithMargins(avatarView);

        // Title and comment are measured before the icon because the icon's side equals their
        // combined measured height.
        measureChildWithMargins(titleView, widthMeasureSpec, avatarWidth, heightMeasureSpec, 0);
        measureChildWithMargins(commentView, widthMeasureSpec, avatarWidth, heightMeasureSpec, 0);

        if (iconView.getVisibility() != GONE) {
            // Using one EXACTLY spec for both dimensions makes the icon square. Example: a 48 px
            // title and a 32 px comment give an 80 x 80 icon.
            final int iconMeasureSpec = MeasureSpec.makeMeasureSpec(titleView.getMeasuredHeight() + commentView.getMeasuredHeight(), MeasureSpec.EXACTLY);
            iconView.measure(iconMeasureSpec, iconMeasureSpec);

            final int textHorizontalOffset = avatarWidth + Companion.getWidthWithMargins(iconView);
            // The text is measured again with the icon's width also taken off, so it fits beside
            // both the avatar and the icon.
            measureChildWithMargins(titleView, widthMeasureSpec, textHorizontalOffset, heightMeasureSpec, 0);
            measureChildWithMargins(commentView, widthMeasureSpec, textHorizontalOffset, heightMeasureSpec, 0);
        }

        measureChildWithMargins(dividerView, widthMeasureSpec, heightMeasureSpec);

        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // This view reports the full height of its spec; the header's used height only limits what
        // is left for the child.
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Header height is the taller of the avatar and the stacked title and comment, plus the
        // divider. Example: avatar 60, title 40, comment 30 and divider 2 give max(60, 70) + 2 =
        // 72 before padding, and that offset bounds the child.
        int usedHeight = Math.max(Companion.getHeightWithMargins(avatarView), Companion.getHeightWithMargins(titleView) + Companion.getHeightWithMargins(commentView)) + Companion.getHeightWithMargins(dividerView);
        usedHeight += getPaddingTop() + getPaddingBottom();
        measureChildWithMargins(childView.getView(), widthMeasureSpec, 0, heightMeasureSpec, usedHeight);

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int top = getPaddingTop();
        // left advances past the avatar and then past the icon. The icon is centred vertically
        // within the combined height of title and comment.
        left += layoutChildStart(avatarView, left, top, top + Companion.getHeightWithMargins(avatarView), Gravity.CENTER_VERTICAL);
        left += layoutChildStart(iconView, left, top, top + Companion.getHeightWithMargins(titleView) + Companion.getHeightWithMargins(commentView), Gravity.CENTER_VERTICAL);
        top += layoutChildTop(titleView, top, left, right, Gravity.START);
        top += layoutChildTop(commentView, top, left, right, Gravity.START);
        // The divider and the child restart at the left padding, so they span the full width,
        // under the avatar too.
        top += layoutChildTop(dividerView, top, getPaddingLeft(), right, Gravity.START);
        layoutChildTop(childView.getView(), top, getPaddingLeft(), right, Gravity.CENTER_HORIZONTAL);
    }

    public void setChildView(ItemView childView) {
        this.childView = childView;
        addView(childView.getView());
    }

    @Override
    public final void bindItem(Section section, FeedItem item) {
        this.item = item;
        // Three cases. Empty text on a like shows the heart icon and the author name. Empty text
        // otherwise shows only the item title. Non-empty text shows the avatar, the author name
        // and the comment.
        String comment = item.getPlainText();
        boolean isCommentEmpty = TextUtils.isEmpty(comment);
        boolean showAvatar = !isCommentEmpty;
        if (isCommentEmpty) {
            if (item.isLikeSubtype()) {
                setAvatar(false, null);
                // The heart drawable is taken from the manager's resources rather than this view's
                // context.
                Drawable icon = android.support.v4.content.res.ResourcesCompat.getDrawable(FlipboardManager.getInstance().getResources(), R.drawable.ic_like_tall_filled, null);
                setIcon(icon);
                titleView.setText(item.getAuthorDisplayName());
            } else {
                setAvatar(false, null);
                setIcon(null);
                titleView.setText(item.getTitle());
            }
            commentView.setVisibility(GONE);
        } else {
            setAvatar(true, item.getAuthorImage());
            setIcon(null);
            titleView.setText(item.getAuthorDisplayName());

            // show comment text
            commentView.setText(comment);
            commentView.setVisibility(VISIBLE);
        }
        // These flags let the child avoid repeating the caption and avatar shown here. With no
        // referred-to item, the child is still bound, with null.
        if (item.getRefersTo() != null) {
            // This prevents avatar and comment text from being shown again in attribution.
            item.getRefersTo().setHideCaptionInAttribution(commentView.getVisibility() != GONE);
            // showAvatar is true exactly when the comment is non-empty, so the child hides its
            // avatar exactly when this header shows one.
            item.getRefersTo().setHideAvatar(showAvatar);
        }
        childView.bindItem(section, item.getRefersTo());
    }

    private void setAvatar(boolean show, Image image) {
        if (show) {
            // An image without a valid URL falls back to the default avatar instead of loading.
            // Loaded images are circle-cropped, with the same default as placeholder.
            if (image != null && image.hasValidUrl()) {
                ImageManager.with(getContext()).circleCrop().placeholder(R.drawable.avatar_default).withImage(image).into(avatarView);
            } else {
                avatarView.setImageResource(R.drawable.avatar_default);
            }
            avatarView.setVisibility(VISIBLE);
        } else {
            avatarView.setVisibility(GONE);
        }
    }

    private void setIcon(Drawable icon) {
        // Margins are changed in place on the existing layout params and take effect at the next
        // measure and layout pass.
        MarginLayoutParams titleLp = (MarginLayoutParams) titleView.getLayoutParams();
        MarginLayoutParams commentLp = (MarginLayoutParams) commentView.getLayoutParams();
        if (icon == null) {
            titleLp.leftMargin = itemSpace;
            commentLp.leftMargin = itemSpace;
            iconView.setVisibility(ImageView.GONE);
        } else {
            // indent text
            titleLp.leftMargin = itemSpaceSmall;
            commentLp.leftMargin = itemSpaceSmall;
            iconView.setVisibility(ImageView.VISIBLE);
        }
        // Setting null also clears an icon left over from an earlier binding.
        iconView.setImageDrawable(icon);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public final void setClickListener(int clickIndex, View.OnClickListener listener) {
        // Indexed click listeners go only to the child; this header has no separately clickable
        // parts.
        childView.setClickListener(clickIndex, listener);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // The plain listener is set on both this view and the child's view, so a tap on either
        // part has the same effect.
        childView.getView().setOnClickListener(l);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final boolean applyTopPadding(int topPadding) {
        return false;
    }
    @Override
    public final boolean isFullBleed() {
        return false;
    }
}
