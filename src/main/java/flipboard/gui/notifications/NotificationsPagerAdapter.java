/*
 * Feeds a ViewPager two pages whose views are built once in the constructor and then reused.
 * instantiateItem attaches the prebuilt root view and returns that view as the page key.
 * destroyItem detaches it, and isViewFromObject matches by identity, so the same two view objects
 * are added and removed as the user swipes. setPrimaryItem records the page shown in
 * currentPosition, which other code in the package can read.
 */
package flipboard.gui.notifications;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;

/**
 * The two notification tabs: the recent notifications (page 0) and what was shared with the user
 * (page 1). While loading, the recent tab shows its refresh spinner.
 */
public final class NotificationsPagerAdapter extends PagerAdapter {
    /**
     * Both views are built once here and kept, so detaching a page does not discard its view.
     */
    final RecentNotificationsView recentView;
    final SharedWithYouNotificationsView sharedWithYouView;
    private final FlipboardActivity activity;
    /** The page last made primary. */
    int currentPosition;

    NotificationsPagerAdapter(FlipboardActivity activity) {
        this.activity = activity;
        recentView = new RecentNotificationsView(activity);
        sharedWithYouView = new SharedWithYouNotificationsView(activity);
    }

    public void setLoading(boolean loading) {
        recentView.swipeRefresh.setRefreshing(loading);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(position == 0 ? R.string.notifications_tab_recent : R.string.notifications_tab_shared_with_you);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Any position but 0 maps to the shared-with-you view; with getCount at 2, that is only
        // position 1.
        View view = position == 0 ? recentView.getRootView() : sharedWithYouView.getRootView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This only detaches the view, and the next instantiateItem for that position adds the
        // same object back.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the view itself, so a reference comparison is
        // enough.
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentPosition = position;
    }
}
