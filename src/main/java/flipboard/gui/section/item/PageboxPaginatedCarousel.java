/*
 * Renders a pagebox group as a title above a horizontal CarouselView of PaginatedMagazineTile
 * tiles, with a background image pager and a darkening layer behind them. setPagebox loads the
 * group's items into one shared list, which feeds both the carousel and the background adapter. It
 * also links the carousel's pager to the background pager, sets the title and prefetches the first
 * batch of images. onPageSelected prefetches later batches as the user pages forward. bindItem
 * sets the section and a top offset for the action bar. Taps on tiles and their follow buttons are
 * reported through trackTap, which reads fields that only setPagebox sets.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.BackgroundPageTransformer;
import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.ImagePagerAdapter;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.SyncedViewPager;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class PageboxPaginatedCarousel extends MarginViewGroup implements ViewPager.OnPageChangeListener, CarouselView.ViewAdapter,
        SidebarItem {

    /**
     * Number of images prefetched at a time.
     */
    private static int prefetchCount = 5;


    private SyncedViewPager backgroundPager;
    private View darkeningView;
    private CarouselView carousel;
    private FLTextView titleView;

    private FeedItem item;
    private Section section;

    String usageType;

    private SidebarGroup.RenderHints renderHints;
    private int itemCount;

    /**
     * The index of the last item whose image has been requested. It is -1 after prefetching an
     * empty list.
     */
    private int prefetchedUpTo;

    /**
     * One list shared by the carousel and the background image adapter. It is cleared and refilled
     * on each setPagebox.
     */
    private final List<FeedItem> items = new ArrayList<FeedItem>();
    /**
     * Zero when the section is null or shows cover stories. Otherwise it is the action bar height,
     * which pushes the title down and shrinks the carousel.
     */
    private int actionBarOffset;

    public PageboxPaginatedCarousel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public PageboxPaginatedCarousel(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    public PageboxPaginatedCarousel(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = (FLTextView) findViewById(R.id.carousel_title);
        darkeningView = findViewById(R.id.carousel_background_darkening);
        backgroundPager = (SyncedViewPager) findViewById(R.id.carousel_background_pager);
        carousel = (CarouselView) findViewById(R.id.carousel);
        carousel.setViewAdapter(this);
        carousel.setOnPageChangeListener(this);
    }

    @Override
    public final View getTileView(Object itemObj, View recycledView, ViewGroup parent) {
        final FeedItem itemObject = (FeedItem) itemObj;
        PaginatedMagazineTile paginatedMagazineTile;
        if (recycledView != null) {
            // A recycled view is assumed to be a PaginatedMagazineTile. Listeners are attached
            // again on every call so that they capture the item now bound, not the one the tile
            // showed before.
            paginatedMagazineTile = (PaginatedMagazineTile) recycledView;
        } else {
            paginatedMagazineTile = (PaginatedMagazineTile) inflate(parent.getContext(), R.layout.paginated_magazine_tile, null);
        }

        paginatedMagazineTile.setItem(itemObject);
        paginatedMagazineTile.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                trackTap(itemObject.getRemoteid(), UsageEvent.EventAction.single_tap);
            }
        });
        paginatedMagazineTile.followButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackTap(itemObject.getRemoteid(), UsageEvent.EventAction.tap_follow);
            }
        });
        return paginatedMagazineTile;
    }

    @Override
    public final int getItemPosition(Object object) {
        return 0;
    }

    private static int getItemViewType() {
        return 0;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);

        int widthSize = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        // The carousel gets the inner width, and the height left after padding, the title and the
        // action bar offset. For example, 1000 height minus 0 padding, a 60 title and a 56 offset
        // gives 884.
        int heightSize = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - titleView.getMeasuredHeight() - actionBarOffset, MeasureSpec.EXACTLY);
        // The background pager and darkening view take the parent's full measure specs, with no
        // padding subtracted, so they can fill the whole view.
        backgroundPager.measure(widthMeasureSpec, heightMeasureSpec);
        darkeningView.measure(widthMeasureSpec, heightMeasureSpec);
        carousel.measure(widthSize, heightSize);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int containerWidth = (right - left) - paddingRight;

        int y0 = paddingTop + actionBarOffset;

        // The background layers are placed at y 0, ignoring the top padding and the action bar
        // offset, so they sit behind the title as well.
        layoutChildTop(backgroundPager, 0, paddingLeft, containerWidth, Gravity.CENTER_HORIZONTAL);
        layoutChildTop(darkeningView, 0, paddingLeft, containerWidth, Gravity.CENTER_HORIZONTAL);

        int titleViewHeight = layoutChildTop(titleView, y0, paddingLeft, containerWidth, Gravity.START);
        y0 += titleViewHeight;
        layoutChildTop(carousel, y0, paddingLeft, containerWidth, Gravity.CENTER_HORIZONTAL);
    }

    /*
        SidebarItem
     */

    @Override
    public void setPagebox(SidebarGroup sidebarGroup) {
        items.clear();
        items.addAll(sidebarGroup.items);
        carousel.setItems(items);
        // keep the background pager in sync with the carousel
        carousel.viewPager.setViewPager(backgroundPager);
        // Only the carousel's pager has syncing turned on. The background pager is the target it
        // was given, with its own syncing off.
        carousel.viewPager.setSyncEnabled(true);
        backgroundPager.setSyncEnabled(false);
        backgroundPager.setPageTransformer(false, new BackgroundPageTransformer());
        backgroundPager.setAdapter(new ImagePagerAdapter(items) {
            @Override
            public Image getImage(Object item) {
                return ((FeedItem) item).getAvailableImage();
            }
        });

        // The title is the first item's subhead, or the group title when there is none. With no
        // items, the title text is left unchanged.
        if (!items.isEmpty()) {
            FeedItem item = items.get(0);
            if (item.getSubhead() != null) {
                titleView.setText(item.getSubhead());
            } else {
                titleView.setText(sidebarGroup.title);
            }
        }

        prefetchImages(0);

        renderHints = sidebarGroup.getPageboxHints();
        usageType = sidebarGroup.usageType;
        // Stored for usage events. It equals the size of the shared list just filled.
        itemCount = sidebarGroup.items.size();
    }

    @Override
    public boolean isFullBleed() {
        return false;
    }

    @Override
    public final boolean applyTopPadding(int topPadding) {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final void bindItem(Section section, FeedItem feedItem) {
        this.item = feedItem;
        this.section = section;
        if (this.section == null || this.section.isCoverStories()) {
            actionBarOffset = 0;
        } else {
            // This offset is used on the next measure and layout. Binding alone does not request
            // either.
            actionBarOffset = getContext().getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public final void setClickListener(int itemLayoutId, OnClickListener clickListener) {
    }

    @Override
    public final void onPageSelected(int position) {
        // fetch the next batch when nearing the end of the prefetched range
        if (position + 2 >= prefetchedUpTo) {
            prefetchImages(prefetchedUpTo);
        }
    }

    private void prefetchImages(int startIndex) {
        // With 12 items and startIndex 0, this gives min(4, 11) = 4. With no items it gives -1,
        // and the loop does not run.
        prefetchedUpTo = Math.min(startIndex + prefetchCount - 1, items.size() - 1);
        for (int i = startIndex; i <= prefetchedUpTo; i++) {
            FeedItem item = items.get(i);
            String url;
            // Before the first measure pass the size is unknown, so the URL is chosen from the app
            // mode and font size mode instead of pixel sizes.
            if (getMeasuredWidth() > 0) {
                url = item.getBestUrl(getMeasuredWidth(), getMeasuredHeight());
            } else {
                url = item.getBestUrl(FlipboardManager.getInstanceStatic().appMode, FlipboardManager.getInstanceStatic().fontSizeMode);
            }

            if (url != null) {
                ImageManager.with(getContext()).withUrl(url).prefetch();
            }
        }
    }

    /**
     * Needs a prior setPagebox, since the render hints and usage type are read unchecked. A null
     * section from bindItem leaves the section id empty.
     */
    final void trackTap(String targetId, UsageEvent.EventAction method) {
        // The item count and page index describe the whole pagebox, while targetId identifies the
        // tapped tile.
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, this.section != null ? this.section.tocSection.getRemoteid() : null)
                .set(UsageEvent.CommonEventData.display_style, renderHints.type)
                .set(UsageEvent.CommonEventData.type, usageType)
                .set(UsageEvent.CommonEventData.number_items, itemCount)
                .set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex)
                .set(UsageEvent.CommonEventData.target_id, targetId)
                .set(UsageEvent.CommonEventData.method, method).submit();
    }


}
