/*
 * Lays out a status post as large quoted text above an action bar. onMeasure first measures the
 * action bar, then estimates the area the text would need at the large and normal sizes and picks
 * large, normal or small. It then caps the line count to the height left and hides the quotation
 * mark and comment box decoration when they would not fit under the text. onLayout stacks the
 * quotation mark and text from the top, centers the text when the mark is hidden, and pins the
 * action bar to the bottom. bindItem sets the text from the original item and binds the action
 * bar, while applyTopPadding stores an extra top offset that both passes use.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import flipboard.core.R;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.Log;
import flipboard.util.TextUtil;

public class StatusItemView extends MarginViewGroup implements ItemView {

    private FeedItem item;
    private FLTextView textView;
    private ItemActionBar actionBar;
    private ImageView quotationView;

    /**
     * Extra top space requested through applyTopPadding. It is subtracted from the measured height
     * and added to the starting top in onLayout.
     */
    private int topOffset = 0;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children may draw into the padding area.
        setClipToPadding(false);
    }

    @Override
    protected void onFinishInflate() {
        // The context must be an Activity, because it is cast to register this view for a context
        // menu.
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        textView = ((FLTextView) findViewById(R.id.status_text));
        actionBar = ((ItemActionBar) findViewById(R.id.status_item_item_action_bar));
        quotationView = (ImageView) findViewById(R.id.status_quotation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both sizes exclude padding; the height also excludes the topOffset set by applyTopPadding.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - topOffset - getPaddingTop() - getPaddingBottom();

        // The decoration is turned on before measuring so the action bar's height includes it. It
        // may be switched off at the end of this method.
        actionBar.setShowCommentBoxDecoration(true);
        // First pass: measure the action bar.
        actionBar.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
        // Max space for everything else
        int availHeight = Math.max(heightSize - actionBar.getMeasuredHeight(), 0);

        float density = getResources().getDisplayMetrics().density; // for dp
        float widthDp = widthSize / density;


        // Available area in square dp. For example, 720 px of width and 800 px left over at
        // density 2 give 360 × 400 = 144,000, which is below the 800 × 200 = 160,000 floor that
        // the large size needs.
        float areaAvail = widthDp * (availHeight / density);
        String text = item.findOriginal().getPlainText();

        int shortArea = 0;
        int normalArea = 0;

        // With null text both areas stay 0, so only the 160,000 floor decides between large and
        // normal.
        if (text == null) {
            // Nothing to estimate for items without text
        } else {
            int shortTextSize = (int) (FlipboardManager.getInstanceStatic().getAppResources().getDimensionPixelSize(R.dimen.section_status_text_large) / density);
            int normalTextSize = (int) (FlipboardManager.getInstanceStatic().getAppResources().getDimensionPixelSize(R.dimen.section_status_text_normal) / density);

            final float letterWidth = 0.8f;

            // Estimate the area the text needs at the large and normal sizes
            int nc1 = (int) Math.ceil((float) text.length() / (int) (widthDp / shortTextSize / letterWidth));
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            shortArea = (int) (nc1 * widthDp * shortTextSize * displayMetrics.scaledDensity / density);
            int nc2 = (int) Math.ceil((float) text.length() / (int) (widthDp / normalTextSize / letterWidth));
            normalArea = (int) (widthDp * nc2 * normalTextSize * displayMetrics.scaledDensity / density);
        }

        // Set the text to large, normal, or small size.
        if (areaAvail >= shortArea && areaAvail > 800 * 200) {
            // Large requires the text to fit and the area to exceed 160,000 dp². Normal requires
            // only that the text fits, and anything else gets small.
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_large));
        } else if (areaAvail >= normalArea) {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_normal));
        } else {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_small));
        }

        // Second pass: measure the children.
        Paint.FontMetrics fm = textView.getPaint().getFontMetrics();
        // The number of whole lines that fit in availHeight at the chosen size. For example, 600
        // px with a 40 px line, multiplier 1 and no extra spacing gives 15 lines.
        int maxLines = (int) Math.floor(availHeight / (textView.getLineSpacingMultiplier() * (fm.bottom - fm.top) + textView.getLineSpacingExtra()));
        textView.setMaxLines(maxLines);
        measureWithMargins(textView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(availHeight, MeasureSpec.AT_MOST));

        // Height left below the text, which must hold both the quotation mark and the comment box
        // decoration.
        int textAvail = availHeight - MarginViewGroup.Companion.getHeightWithMargins(textView);
        // Made visible on every pass, so a mark hidden earlier is checked again after a resize or
        // rebind.
        quotationView.setVisibility(View.VISIBLE);
        measureWithMargins(quotationView, widthMeasureSpec, heightMeasureSpec);

        int reservedHeight = Companion.getHeightWithMargins(quotationView) + Companion.getHeightWithMargins(actionBar.getCommentBoxDecorationView());
        // When they don't fit, both are dropped together rather than one at a time.
        if (reservedHeight > textAvail) {
            // No quotation mark, no comment box decoration
            quotationView.setVisibility(View.GONE);
            actionBar.setShowCommentBoxDecoration(false);
        }
    }

    private void setTextSizes(int textSizePx) {
        textView.setTextSizeCompat(TypedValue.COMPLEX_UNIT_PX, textSizePx);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int sidePadding = getPaddingLeft();
        int availWidth = right - left - getPaddingRight();
        int height = bottom - top;
        int availHeight = height - getPaddingBottom();

        // The top starts below the padding plus the applied offset.
        int topOffset = getPaddingTop() + this.topOffset;
        // Pull down the text from the top, to the height of the quotation mark.
        if (quotationView.getVisibility() != GONE) {
            layoutChildTop(quotationView, topOffset, sidePadding, availWidth, Gravity.START);
            topOffset += Companion.getHeightWithMargins(quotationView);
        } else {
            // If no quotation mark, center vertically
            int neededHeight = Companion.getHeightWithMargins(textView) + Companion.getHeightWithMargins(actionBar);
            // Centering ignores padding and topOffset. For example, a height of 1000 with 600
            // needed for text plus bar places the text at 200.
            topOffset = (height - neededHeight) / 2;
        }

        layoutChildTop(textView, topOffset, sidePadding, availWidth, Gravity.START);
        // The action bar's bottom edge sits at the height minus bottom padding, centered
        // horizontally.
        layoutChildBottom(actionBar, availHeight, sidePadding, availWidth, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    public final void bindItem(Section section, FeedItem item) {
        this.item = item;

        // A non-status item is stored and logged, but nothing is tagged or bound.
        if (!item.isStatus()) {
            Log.main.warning("StatusItemView got a FeedItem that is not a status: %s", item);
            return;
        }

        setTag(item);

        FeedItem original = item.findOriginal();
        String text = original.getPlainText();
        // Empty or null text falls back to the original's first URL when it has any.
        if ((TextUtils.isEmpty(text)) && original.getUrls() != null && !original.getUrls().isEmpty()) {
            text = (String) original.getUrls().get(0);
        }

        // Turns section links in the text into links, using dark gray and the bold serif typeface.
        textView.setText(TextUtil.buildLinkedText(text, original.getSectionLinks(), section, item.getFlintAd(), "layout", ContextCompat.getColor(getContext(), R.color.gray_dark), FlipboardManager.getInstanceStatic().getBoldSerif()));

        actionBar.bind(section, item);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public final void setClickListener(int index, OnClickListener onClickListener) {
        // Only index 0 is handled, mapping to the action bar's flip button if it is shown. Other
        // indexes, or a hidden button, leave all listeners unchanged.
        View v = null;
        switch (index) {
            case 0:
                v = actionBar.getFlipButtonIfShown(index);
        }

        if (v != null) {
            v.setOnClickListener(onClickListener);
        }
    }

    @Override
    public final boolean applyTopPadding(int topOffset) {
        // Returns true to report that the offset is consumed. It takes effect on the next measure
        // and layout.
        this.topOffset = topOffset;
        return true;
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
