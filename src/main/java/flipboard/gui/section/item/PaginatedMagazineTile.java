/*
 * Lays out one magazine tile inside the pagebox carousel. A box of the size given by setSize holds
 * the title, a byline and, for sponsored items, a promoted label at its bottom. A description and
 * a follow button sit below the box. The carousel is expected to call setSize before measuring,
 * since onMeasure reads only the stored tile size. setSwipeOffset fades the description and follow
 * button as the tile moves away from the center. The label, description and follow button are
 * checked for null before most uses, since the inflated layout may not contain them.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.MarginViewGroup;
import flipboard.model.FeedItem;
import flipboard.service.Section;

public class PaginatedMagazineTile extends MarginViewGroup implements CarouselView.Tile {
    private FLTextView titleView;
    private FLTextView subTitleView;
    private FLTextView promotedLabel;
    private View whiteBorder;

    private FLTextView descriptionView;
    public FollowButton followButton;

    /**
     * The box size from the carousel. It is independent of the measure specs this view receives.
     */
    private int tileWidth;
    private int tileHeight;
    private int itemSpace;
    /**
     * Intrinsic height of the follow check drawable. onLayout reserves this height for the follow
     * button instead of the button's measured height.
     */
    private int followCheckHeight;

    public PaginatedMagazineTile(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public PaginatedMagazineTile(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    public PaginatedMagazineTile(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.titleView = (FLTextView) findViewById(R.id.title);
        this.subTitleView = (FLTextView) findViewById(R.id.sub_title);
        this.promotedLabel = (FLTextView) findViewById(R.id.promoted_label);
        this.whiteBorder = findViewById(R.id.white_border);
        this.descriptionView = (FLTextView) findViewById(R.id.description);
        this.followButton = (FollowButton) findViewById(R.id.follow_button);

        itemSpace = getContext().getResources().getDimensionPixelSize(R.dimen.item_space);
        followCheckHeight = ResourcesCompat.getDrawable(getResources(), R.drawable.follow_check, null).getIntrinsicHeight();
    }


    /*
     CarouselView.Tile
     */

    @Override
    public final void setSize(int width, int height) {
        this.tileWidth = width;
        this.tileHeight = height;
    }

    @Override
    public final void setSwipeOffset(float offset) {
        float transparency = 1.0f - Math.abs(offset);
        if (descriptionView != null) {
            // At offset 0 the follow button is fully opaque and the description is at 0.75. At
            // offset 0.5 they are at 0.5 and 0.25.
            descriptionView.setAlpha(transparency - 0.25f);
        }
        if (followButton != null) {
            followButton.setAlpha(transparency);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = tileWidth;
        final int h = tileHeight;

        whiteBorder.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

        // Text inside the box is inset by itemSpace on each side. For example, a 300px tile with a
        // 16px item space gives 268.
        int dw = w - itemSpace * 2;
        titleView.measure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (promotedLabel != null && promotedLabel.getVisibility() != GONE) {
            promotedLabel.measure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        subTitleView.measure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The height below the box, minus the follow button, limits how tall the description can
        // grow.
        int heightSpaceLeft = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - h;
        if (followButton != null) {
            followButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heightSpaceLeft -= followButton.getMeasuredHeight();
        }
        if (descriptionView != null) {
            descriptionView.measure(MeasureSpec.makeMeasureSpec(w + (itemSpace * 2), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightSpaceLeft, MeasureSpec.AT_MOST));
        }

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The tile always takes the full size it is offered. The box and text are placed inside
        // that size by onLayout.
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int containerWidth = (r - l) - paddingRight;

        // h is the vertical space left outside the box once padding is removed.
        final int h = b - t - getPaddingBottom() - paddingTop - MarginViewGroup.Companion.getHeightWithMargins(whiteBorder);
        int y0 = paddingTop;

        int leftAreaHeight = h;
        if (followButton != null) {
            leftAreaHeight -= followCheckHeight;
        }
        if (descriptionView != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) descriptionView.getLayoutParams();
            leftAreaHeight -= descriptionView.getLineHeight() * 3;
            leftAreaHeight -= params.topMargin + params.bottomMargin;
        }
        // Centers the box and the content below it as one group. For example, with 400px free, a
        // 40px check, 3 lines of 20px and 20px of margins, 280 is left and the box starts 140px
        // below the top padding.
        y0 += leftAreaHeight / 2;
        int borderTop = y0;

        int whiteBorderHeight = layoutChildTop(whiteBorder, y0, paddingLeft, containerWidth, Gravity.CENTER_HORIZONTAL);
        y0 += whiteBorderHeight;

        int wy1 = borderTop + itemSpace;
        // The title starts itemSpace below the top of the box, and the subtitle follows directly
        // under it.
        wy1 += layoutChildTop(titleView, wy1, paddingLeft, containerWidth, Gravity.CENTER_HORIZONTAL);

        layoutChildTop(subTitleView, wy1, paddingLeft, containerWidth, Gravity.CENTER_HORIZONTAL);

        if (promotedLabel != null && promotedLabel.getVisibility() != GONE) {
            // The promoted label's bottom edge sits itemSpace above the bottom of the box.
            int bottomY = borderTop + whiteBorder.getMeasuredHeight() - itemSpace;
            layoutChildBottom(promotedLabel, bottomY, paddingLeft, containerWidth, Gravity.CENTER_HORIZONTAL);
        }

        // The description starts just below the box, and the follow button goes right after it.
        int descriptionHeight = layoutChildTop(descriptionView, y0, paddingLeft, containerWidth, Gravity.CENTER_HORIZONTAL);
        y0 += descriptionHeight;
        layoutChildTop(followButton, y0, paddingLeft, containerWidth, Gravity.CENTER_HORIZONTAL);
    }
    /*
     PaginatedMagazineTile
     */

    public void setItem(FeedItem item) {
        titleView.setText(item.getTitle());
        // The byline is empty when the author name is null or empty. Otherwise the name is
        // formatted into the magazine byline string.
        subTitleView.setText((item.getAuthorDisplayName() == null || item.getAuthorDisplayName().isEmpty()) ? "" : String.format(getResources().getString(R.string.toc_magazine_byline), item.getAuthorDisplayName()));
        if (descriptionView != null) {
            descriptionView.setText(item.getDescription());
        }

        if (followButton != null) {
            // Each call builds a new Section from the item for the follow button and tags follows
            // as coming from the pagebox.
            followButton.setSection(new Section(item));
            followButton.setInverted(true);
            followButton.centerFollowingButton();
            followButton.setFrom("pagebox");
        }

        if (promotedLabel != null) {
            // Only sponsored items show the label, using the reason text if it is non-empty and
            // the generic sponsored title if not. Setting it to GONE also leaves it out of measure
            // and layout.
            if (item.getSponsored()) {
                if (item.getReason() != null && !TextUtils.isEmpty(item.getReason().getText())) {
                    promotedLabel.setText(item.getReason().getText());
                } else {
                    promotedLabel.setText(getResources().getString(R.string.sponsored_title));
                }
                promotedLabel.setVisibility(VISIBLE);
            } else {
                promotedLabel.setVisibility(GONE);
            }
        }
    }
}
