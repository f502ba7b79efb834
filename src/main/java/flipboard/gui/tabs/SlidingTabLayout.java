/*
 * Holds a TabStrip, a LinearLayout of tab views, inside a horizontal scroll view and ties it to
 * one ViewPager at a time. setViewPager rebuilds the tabs from the adapter and installs a
 * page-change listener. On each scroll event that listener hands the page and offset to the strip,
 * which stores them and redraws its indicator, and it scrolls the row so the current tab is
 * centred. The strip reads the indicator colours on every draw, so setSelectedIndicatorColors may
 * be called before or after setViewPager.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.gui.FLTextView;

/**
 * A row of tabs for a ViewPager, one per page with the page's title, with an indicator line under
 * the selected tab that follows the pager's scrolling. Tapping a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /** Tab mode in which the tabs share the row's width equally. */
    public static final int DISTRIBUTE_EVENLY = 1;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport makes the strip at least as wide as the scroll view, so weighted
        // DISTRIBUTE_EVENLY tabs spread over the full width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds one tab per page of adapter. With mode DISTRIBUTE_EVENLY the tabs share the width;
     * otherwise each is as wide as its title.
     */
    public void setViewPager(int mode, final ViewPager pager, PagerAdapter adapter) {
        tabStrip.removeAllViews();
        // 16 dp in pixels; at density 2.0 this is 32 px of side padding and 16 px top and bottom.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new FLTextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            // Each click listener captures its own copy of the index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives each tab an equal share of the row.
            LinearLayout.LayoutParams params = mode == DISTRIBUTE_EVENLY
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tabStrip.addView(tab, params);
        }
        // The listener from an earlier call is removed first, so the old pager no longer moves
        // this indicator.
        if (viewPager != null && pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabStrip.onPagerScrolled(position, positionOffset);
                View tab = tabStrip.getChildAt(position);
                if (tab != null) {
                    // Centres the current tab: in a 1080 px row, a 300 px tab at left 900 gives x
                    // = 900 - 390 = 510; the scroll view clamps targets outside its range.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
        // Places the indicator under the current page at once, without waiting for a scroll event.
        tabStrip.onPagerScrolled(pager.getCurrentItem(), 0f);
    }

    /**
     * The indicator colour; with several colours, tab i uses colour i modulo their number.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    private static final class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        /**
         * Must hold at least one colour, since onDraw takes the position modulo its length.
         */
        int[] indicatorColors = {0xff000000};
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A ViewGroup skips onDraw by default; this turns drawing on so the indicator appears.
            setWillNotDraw(false);
            indicatorHeight = Math.round(3 * context.getResources().getDisplayMetrics().density);
        }

        void onPagerScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            // Mid-scroll the indicator slides toward the next tab: with the current tab at 0..200,
            // the next at 200..500 and offset 0.5, it spans 100..350.
            if (next != null && selectionOffset > 0f) {
                left += (next.getLeft() - left) * selectionOffset;
                right += (next.getRight() - right) * selectionOffset;
            }
            // The colour follows the page on the left of the scroll: with two colours, page 3 uses
            // colour 1.
            indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
