package flipboard.gui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A horizontal pager of item views under an optional title header. The views come from a
 * {@link ViewAdapter}; views of pages that leave the pager are handed back to it for reuse. Views
 * that are {@link Tile}s get the tile size and fade as they are swiped away. An arrow at the right
 * edge can hint that there are more pages.
 */
public class CarouselView extends ViewGroup {

    /** Builds the view of one carousel item. */
    public interface ViewAdapter<T> {
        /**
         * @param recycledView a view given up by an earlier page with the same {@link #getItemPosition} key, or null
         */
        View getTileView(T item, View recycledView, ViewGroup container);

        /** Key of the pool of views an item's view can be reused from. */
        int getItemPosition(T item);
    }

    /** A carousel view that shows a box of the carousel's tile size. */
    public interface Tile {
        void setSize(int width, int height);

        /** 0 when centered, -1/1 a whole page to the left/right. */
        void setSwipeOffset(float offset);
    }

    public final SyncedViewPager viewPager;
    private final FLTextView headerView;
    private final TriangleView arrowHint;

    private ViewAdapter viewAdapter;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private final List<Object> items = new ArrayList<>();
    private final SparseArray<View> views = new SparseArray<>();
    private final SparseArray<List<View>> recycledViews = new SparseArray<>();
    private final Map<View, Integer> poolKeys = new HashMap<>();
    private int tileWidth;
    private int tileHeight;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        headerView = new FLTextView(context);
        headerView.setVisibility(GONE);
        addView(headerView);

        viewPager = new SyncedViewPager(context);
        viewPager.setAdapter(new CarouselAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                updateSwipeOffsets(position + positionOffset);
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position > 0) {
                    hideArrowHint();
                }
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        addView(viewPager);

        arrowHint = new TriangleView(context);
        arrowHint.setColor(Color.WHITE);
        arrowHint.setRotation(90);
        arrowHint.setVisibility(GONE);
        addView(arrowHint);
    }

    public void setViewAdapter(ViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    /** Shows the items from the first page on; the views are built by the view adapter. */
    public void setItems(List<?> items) {
        this.items.clear();
        this.items.addAll(items);
        refresh();
        viewPager.setCurrentItem(0, false);
    }

    /** Builds the views of the shown pages again. */
    public void refresh() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Shows the item's title above the pages, if it has one. */
    public void bind(Section section, FeedItem item) {
        String title = item.getStrippedTitle();
        if (title == null || title.isEmpty()) {
            headerView.setVisibility(GONE);
        } else {
            headerView.setText(title);
            headerView.setVisibility(VISIBLE);
        }
        requestLayout();
    }

    public void showArrowHint() {
        arrowHint.setVisibility(VISIBLE);
    }

    public void hideArrowHint() {
        arrowHint.setVisibility(GONE);
    }

    /** Height taken by the header above the pages. */
    public int getHeaderHeight() {
        return headerView.getVisibility() == GONE ? 0 : headerView.getMeasuredHeight();
    }

    public int getViewCount() {
        return items.size();
    }

    /** The view of the page at position, or null when that page is not built. */
    public View getViewAt(int position) {
        return views.get(position);
    }

    private void updateSwipeOffsets(float scrollPosition) {
        for (int i = 0; i < views.size(); i++) {
            View view = views.valueAt(i);
            if (view instanceof Tile) {
                ((Tile) view).setSwipeOffset(views.keyAt(i) - scrollPosition);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();

        headerView.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int pagerHeight = Math.max(0, innerHeight - getHeaderHeight());

        // tiles are square boxes of two thirds of the smaller side
        int side = Math.min(innerWidth, pagerHeight) * 2 / 3;
        if (side != tileWidth || side != tileHeight) {
            tileWidth = side;
            tileHeight = side;
            for (int i = 0; i < views.size(); i++) {
                View view = views.valueAt(i);
                if (view instanceof Tile) {
                    ((Tile) view).setSize(tileWidth, tileHeight);
                }
            }
        }
        viewPager.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pagerHeight, MeasureSpec.EXACTLY));

        int arrowSize = Math.round(16 * getResources().getDisplayMetrics().density);
        arrowHint.measure(MeasureSpec.makeMeasureSpec(arrowSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(arrowSize / 2, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int headerHeight = getHeaderHeight();
        if (headerHeight > 0) {
            headerView.layout(left, top, left + headerView.getMeasuredWidth(), top + headerHeight);
        }
        int pagerTop = top + headerHeight;
        viewPager.layout(left, pagerTop, left + viewPager.getMeasuredWidth(), pagerTop + viewPager.getMeasuredHeight());

        // the rotated arrow sits against the right edge, centered on the pages
        int arrowWidth = arrowHint.getMeasuredWidth();
        int arrowHeight = arrowHint.getMeasuredHeight();
        int arrowLeft = (r - l) - getPaddingRight() - arrowWidth / 2 - arrowHeight / 2;
        int arrowTop = pagerTop + (viewPager.getMeasuredHeight() - arrowHeight) / 2;
        arrowHint.layout(arrowLeft, arrowTop, arrowLeft + arrowWidth, arrowTop + arrowHeight);
    }

    private class CarouselAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = items.get(position);
            int key = viewAdapter.getItemPosition(item);
            List<View> pool = recycledViews.get(key);
            View recycled = pool != null && !pool.isEmpty() ? pool.remove(pool.size() - 1) : null;
            View view = viewAdapter.getTileView(item, recycled, container);
            poolKeys.put(view, key);
            if (view instanceof Tile) {
                ((Tile) view).setSize(tileWidth, tileHeight);
                ((Tile) view).setSwipeOffset(position - viewPager.getCurrentItem());
            }
            container.addView(view);
            views.put(position, view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            if (views.get(position) == view) {
                views.remove(position);
            }
            int key = poolKeys.get(view);
            List<View> pool = recycledViews.get(key);
            if (pool == null) {
                pool = new ArrayList<>();
                recycledViews.put(key, pool);
            }
            pool.add(view);
        }

        @Override
        public int getItemPosition(Object object) {
            // pages are always built again on refresh
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
