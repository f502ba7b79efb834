/*
 * Hosts the recent and shared-with-you notification tabs in a FrameLayout, which TitledView
 * callers get from getView. The constructor fills the frame through createView. createView builds
 * a fresh NotificationsPagerAdapter, wires it to the pager and the sliding tab strip, and attaches
 * the settings and refresh buttons. onShow registers each tab's view with its section, which
 * subscribes it and starts a fetch. onDestroy unsubscribes both tabs and detaches the account
 * observer. When a Flipboard account is created, the listener drops the current content and runs
 * createView again, so both tabs are built anew.
 */
package flipboard.gui.notifications;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.app.AppResources;
import flipboard.gui.TitledView;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlipboardManager;
import flipboard.util.IntentLauncher;

/**
 * View encompassing all notification sub-tabs.
 */
public final class NotificationsSubTabs implements TitledView {
    @Override
    public final View getView() {
        return container;
    };

    FrameLayout container;
    final FlipboardActivity activity;
    NotificationsPagerAdapter pagerAdapter;
    private AccountCreatedListener accountListener = new AccountCreatedListener();

    /**
     * Both flags are constants, read only when createView builds the layout: the title stays
     * visible and the pager opens on the first tab.
     */
    private final boolean showTitle = true;
    private final boolean startOnSecondTab = false;

    public NotificationsSubTabs(FlipboardActivity activity) {
        this.activity = activity;
        container = new FrameLayout(activity);
        container.addView(createView(activity.getLayoutInflater(), container));
        // The observer is removed only in onDestroy, so each instance must be destroyed before it
        // stops receiving account messages.
        FlipboardManager.getInstanceStatic().addObserver(accountListener);
    }

    @Override
    public final void setTitle(String title) {
        // Turns on the pager adapter's loading state, and refresh turns it back off; the title
        // argument is not passed on.
        pagerAdapter.setLoading(true);
    }

    @Override
    public final void refresh() {
        pagerAdapter.setLoading(false);
    }

    public final void scrollToTop() {
        NotificationsPagerAdapter pagerAdapter = this.pagerAdapter;
        // Position 0 is the recent tab and 1 the shared-with-you tab; any other position scrolls
        // nothing.
        switch (pagerAdapter.currentPosition) {
            case 0:
                pagerAdapter.recentView.listView.smoothScrollToPosition(0);
                break;
            case 1:
                pagerAdapter.sharedWithYouView.listView.smoothScrollToPosition(0);
                break;
            default:
                break;
        }
    }

    /**
     * Each call replaces pagerAdapter with a new one, so after a rebuild the field refers only to
     * the tab views of the newest layout.
     */
    final View createView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(AppResources.LayoutRes.notifications_sub_tabs, container, false);
        ViewPager pager = (ViewPager) v.findViewById(AppResources.IdRes.notification_sub_tab_pager);
        SlidingTabLayout notificationsSlidingTabLayout = (SlidingTabLayout) v.findViewById(AppResources.IdRes.notification_sub_sliding_tabs);
        View title = v.findViewById(AppResources.IdRes.notification_sub_tab_title);
        pagerAdapter = new NotificationsPagerAdapter(activity);
        pager.setAdapter(pagerAdapter);
        if (!showTitle) {
            title.setVisibility(View.GONE);
        }
        notificationsSlidingTabLayout.setViewPager(1, pager, pagerAdapter);
        notificationsSlidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(activity, AppResources.ColorRes.brand_red));
        if (startOnSecondTab) {
            pager.setCurrentItem(1, false);
        }

        v.findViewById(AppResources.IdRes.notification_sub_tab_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.openSettings(inflater.getContext(), 1, null);
            }
        });

        v.findViewById(AppResources.IdRes.notification_refresh_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-registers the recent tab and starts another fetch, only when that tab has a
                // section.
                if (pagerAdapter.recentView.section != null) {
                    pagerAdapter.recentView.register();
                }
            }
        });

        return v;
    }

    /**
     * A tab is registered only if the user had a Flipboard section when that tab was built.
     * Registering subscribes the view and requests a refresh, whose END_UPDATE refills the list.
     */
    public final void onShow() {
        NotificationsPagerAdapter pagerAdapter = this.pagerAdapter;
        RecentNotificationsView recentView = pagerAdapter.recentView;
        if (recentView.section != null) {
            recentView.register();
        }
        SharedWithYouNotificationsView sharedWithYouView = pagerAdapter.sharedWithYouView;
        if (sharedWithYouView.section != null) {
            sharedWithYouView.register();
        }
    }

    /**
     * onStop on the recent view and onPause on the shared view are the calls that unsubscribe each
     * tab from its section.
     */
    public final void onDestroy() {
        FlipboardManager.getInstanceStatic().removeObserver(accountListener);
        if (pagerAdapter != null) {
            NotificationsPagerAdapter pagerAdapter = this.pagerAdapter;
            pagerAdapter.recentView.onStop();
            pagerAdapter.sharedWithYouView.onPause();
        }
    }

    final class AccountCreatedListener implements flipboard.toolbox.Observer {
        @Override
        public final void onEvent(Object source, Object o, Object arg) {
            FlipboardManager.SectionsAndAccountMessage message = (FlipboardManager.SectionsAndAccountMessage) o;
            // Any other account or section message is ignored.
            if (message == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED) {
                FlipboardManager.getInstanceStatic().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // A null window token means the container is not attached, so the rebuild
                        // is skipped. Otherwise the old tab views are unsubscribed first, so they
                        // stop updating once createView replaces them.
                        if (container.getWindowToken() != null) {
                            pagerAdapter.recentView.onStop();
                            pagerAdapter.sharedWithYouView.onPause();
                            container.removeAllViews();
                            container.addView(createView(activity.getLayoutInflater(), container));
                        }
                    }
                });
            }
        }
    }
}
