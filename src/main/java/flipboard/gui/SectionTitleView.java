/*
 * Lays out a title and a drop-down arrow in one row. onMeasure measures the arrow first and gives
 * the remaining width to the text title when it is visible, or to the title image otherwise. It
 * shrinks the text size in proportion when the text is too wide, but not below minTitleHeight.
 * onLayout centres each child vertically. Left to right, the arrow follows the title. In RTL
 * layout the title is placed against the right padding edge, and the arrow stays at the left
 * padding.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.resources.AppResources;
import flipboard.util.ShareHelper;

/**
 * Lays out a section title (text or image) followed by a drop-down arrow.
 */
public class SectionTitleView extends ViewGroup {
    /**
     * Floor for the text size passed to setTextSizeCompat when the title is shrunk to fit.
     */
    private final int minTitleHeight;
    private View titleView;
    private View titleImageView;
    private View dropArrowView;

    public SectionTitleView(Context context) {
        this(context, null);
    }

    public SectionTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.minTitleHeight = this.getResources().getDimensionPixelSize(AppResources.Dimen.header_title_minimum);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.titleView = this.findViewById(AppResources.Id.header_title);
        this.titleImageView = this.findViewById(AppResources.Id.header_title_image);
        this.dropArrowView = this.findViewById(AppResources.Id.header_drop_arrow);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Vertical padding is removed here and clamped at 0, so the children's AT_MOST height
        // constraint is the inner height.
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - this.getPaddingBottom() - this.getPaddingTop();
        int heightConstraint = MeasureSpec.makeMeasureSpec(Math.max(0, heightSize), MeasureSpec.AT_MOST);
        // 8 is View.GONE; a gone arrow is not measured, and its last measured size is still used
        // below.
        if (this.dropArrowView.getVisibility() != 8) {
            this.dropArrowView.measure(widthMeasureSpec, heightConstraint);
        }

        // The arrow's width plus horizontal padding is taken from the width first; what remains is
        // the title's budget.
        int totalWidth = this.dropArrowView.getMeasuredWidth() + this.getPaddingLeft() + this.getPaddingRight();
        // The height reported for a non-EXACTLY spec is the arrow's height only, not the title's.
        int totalHeight = this.dropArrowView.getMeasuredHeight();
        widthSize -= totalWidth;

        final View view;
        // 0 is View.VISIBLE; an INVISIBLE or GONE text title falls through to the image branch.
        if (this.titleView.getVisibility() == 0) {
            // makeMeasureSpec(0, 0) is UNSPECIFIED, giving the title's natural single-pass width.
            this.titleView.measure(MeasureSpec.makeMeasureSpec(0, 0), heightConstraint);
            if (this.titleView.getMeasuredWidth() > widthSize) {
                // shrink the text so the title fits next to the arrow
                ItemView titleView = (ItemView) this.titleView;
                // With text size 40, a budget of 150 and a natural width of 300, the new size is
                // 40 * 150 / 300 = 20, or minTitleHeight if that is larger.
                titleView.setTextSizeCompat(0, Math.max((int) ((double) titleView.getTextSize() * (double) widthSize / (double) this.titleView.getMeasuredWidth()), this.minTitleHeight));
                // Re-measured with AT_MOST so the title stays within the budget even when the
                // floor keeps the text too large.
                this.titleView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), heightConstraint);
            }
            view = this.titleView;
        } else {
            // The image is capped at the arrow's height and the remaining width.
            this.titleImageView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(this.dropArrowView.getMeasuredHeight(), MeasureSpec.AT_MOST));
            view = this.titleImageView;
        }

        totalWidth += view.getMeasuredWidth();

        // An EXACTLY spec keeps the given size; note that the height then uses heightSize, which
        // has already had the padding removed.
        this.setMeasuredDimension(
                MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY ? totalWidth : MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY ? totalHeight : heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The left edge for the next child, advanced past the title only in left-to-right layout.
        int x = this.getPaddingLeft();
        int right = r - l - this.getPaddingRight();
        int height = b - t;
        int top;
        if (this.titleView.getVisibility() == 0) {
            top = (height - this.titleView.getMeasuredHeight()) / 2;
            if (ShareHelper.isRtlLayout()) {
                this.titleView.layout(right - this.titleView.getMeasuredWidth(), top, right, this.titleView.getMeasuredHeight() + top);
            } else {
                this.titleView.layout(x, top, x + this.titleView.getMeasuredWidth(), this.titleView.getMeasuredHeight() + top);
                x += this.titleView.getMeasuredWidth();
            }
        } else {
            top = (height - this.titleImageView.getMeasuredHeight()) / 2;
            if (ShareHelper.isRtlLayout()) {
                this.titleImageView.layout(right - this.titleImageView.getMeasuredWidth(), top, right, this.titleImageView.getMeasuredHeight() + top);
            } else {
                this.titleImageView.layout(x, top, x + this.titleImageView.getMeasuredWidth(), this.titleImageView.getMeasuredHeight() + top);
                x += this.titleImageView.getMeasuredWidth();
            }
        }

        if (this.dropArrowView.getVisibility() != 8) {
            // The arrow is centred vertically at x, which is the left padding in RTL layout or the
            // title's right edge otherwise.
            top = (height - this.dropArrowView.getMeasuredHeight()) / 2;
            this.dropArrowView.layout(x, top, this.dropArrowView.getMeasuredWidth() + x, top + this.dropArrowView.getMeasuredHeight());
        }
    }
}
