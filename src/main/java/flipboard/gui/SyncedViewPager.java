package flipboard.gui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that, while sync is enabled, drags a second pager along: the other pager scrolls
 * by the same fraction of a page as this one.
 */
public class SyncedViewPager extends ViewPager {

    private ViewPager syncedPager;
    private boolean syncEnabled;

    public SyncedViewPager(Context context) {
        super(context);
    }

    public SyncedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The pager that follows this one. */
    public void setViewPager(ViewPager viewPager) {
        this.syncedPager = viewPager;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        if (syncEnabled && syncedPager != null && syncedPager.getAdapter() != null
                && position < syncedPager.getAdapter().getCount()) {
            if (syncedPager.getCurrentItem() != position) {
                syncedPager.setCurrentItem(position, false);
            }
            int pageWidth = syncedPager.getWidth() + syncedPager.getPageMargin();
            syncedPager.scrollTo((int) ((position + offset) * pageWidth), syncedPager.getScrollY());
        }
    }
}
