/*
 * Shows the shared-with-you notifications: the items of type sharedwith in the user's Flipboard
 * section that are not hidden. When there is at least one, an extra entry follows that opens the
 * full shared-with-you section. It uses the same subscribe, refresh and rebuild cycle as the
 * recent tab, marking items read and clearing the unread count on END_UPDATE, but it does not
 * cancel system notifications. It unsubscribes in onPause. It disables swipe refresh when there is
 * no section, because onRefresh goes straight to register. Its usage event is sent by the static
 * trackView rather than on resume.
 */
package flipboard.gui.notifications;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.AppResources;
import flipboard.gui.section.SectionNavigator;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.ServiceConfig;
import flipboard.service.User;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.IntentLauncher;

import java.util.ArrayList;
import java.util.List;

public final class SharedWithYouNotificationsView implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, flipboard.toolbox.Observer {

    private final FlipboardActivity activity;
    SwipeRefreshLayout swipeRefresh;
    private final View rootView;
    final ListView listView;
    private NotificationsAdapter adapter;
    Section section;
    /**
     * Set by register and cleared on unsubscribe, so onPause unregisters at most once.
     */
    private boolean registered = false;

    @Override
    public final void onEvent(Object source, Object o, Object arg) {
        Section section = (Section) source;
        Section.Message message = (Section.Message) o;
        // A stub section is dropped once its update ends, fails or asks for relogin.
        if ((message == Section.Message.END_UPDATE || message == Section.Message.EXCEPTION
                || message == Section.Message.RELOGIN) && section.isStub) {
            section.unregister(this);
            registered = false;
        }

        if (message == Section.Message.END_UPDATE) {
            List<FeedItem> items = section.ensureItems();
            if (!items.isEmpty()) {
                FlipboardManager.getInstanceStatic().markItemsRead(section, items);
                FlipboardManager.getInstanceStatic().getUser().clearUnreadNotifications();
            }

            updateAdapter(section);

            if (swipeRefresh.isRefreshing()) {
                // Stops the spinner on the main thread after a pulled refresh.
                FlipboardManager.getInstanceStatic().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        }
    }

    SharedWithYouNotificationsView(final FlipboardActivity activity) {
        this.activity = activity;
        final FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();

        rootView = activity.getLayoutInflater().inflate(AppResources.LayoutRes.notifications_shared_with_you_fragment_layout, null, false);
        listView = (ListView) rootView.findViewById(AppResources.IdRes.notifications_list);
        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(AppResources.IdRes.swipe_container);
        View emptyView = rootView.findViewById(AppResources.IdRes.empty_view);

        rootView.findViewById(AppResources.IdRes.find_friends_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.openFindPeople(activity, FlipboardManager.getInstanceStatic().getUser().uid, "notification");
            }
        });

        swipeRefresh.setEnabled(true);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(AppResources.ColorRes.brand_red);

        section = flipboardManager.getUser().getFlipboardSection();
        // Overrides the earlier enable. With no section, the pull gesture is off, so onRefresh
        // never calls register on a null section.
        swipeRefresh.setEnabled(section != null);

        // Without a section, the list has no adapter, item listener or empty view.
        if (section != null) {
            adapter = new NotificationsAdapter(activity);

            updateAdapter(section);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setEmptyView(emptyView);
        }
    }

    public final View getRootView() {
        return rootView;
    }

    /**
     * For example, two visible sharedwith items give three entries, the last of type 3. With none,
     * the list stays empty and the empty view shows.
     */
    private void updateAdapter(Section section) {
        List<FeedItem> items = section.items;

        final List<NotificationItem> notificationItems = new ArrayList<NotificationItem>();
        User user = FlipboardManager.getInstanceStatic().getUser();
        for (FeedItem item: items) {
            if (user.isItemHidden(item)) {
                continue;
            }
            NotificationItem notification = NotificationItem.fromFeedItem(item);
            if (item.getNotificationType().equals("sharedwith")) {
                notificationItems.add(notification);
            }
        }

        // Show an extra cell for viewing shared with you items
        if (notificationItems.size() > 0) {
            notificationItems.add(new NotificationItem(3, null));
        }

        // Posted to the main thread as a whole new list.
        FlipboardManager.getInstanceStatic().runOnMain(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(notificationItems);
            }
        });
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NotificationItem notification = adapter.getNotification(position);
        User user = FlipboardManager.getInstanceStatic().getUser();
        // The type 3 entry opens the shared-with-you section. If the user lacks that section, it
        // is created and added as pending. It is marked not visible before navigating.
        if (notification.type == 3) {
            if (activity != null) {
                Section section = user.getSection("auth/flipboard/curator/magazine/sharedwithyou");
                if (section == null) {
                    section = new Section("auth/flipboard/curator/magazine/sharedwithyou", null, "", "flipboard", null, false);
                    user.addPendingSection(section);
                }
                section.isVisible = false;
                SectionNavigator.fromSection(section).startFirstPage(activity, "notification_list");
            }
        } else if (notification.type == 0) {
            final FeedItem item = notification.feedItem;
            adapter.updateNewestReadNotificationTimestamp(item.getDateCreated());


            // Follows, and items without referring items, open the first section link when there
            // is one and otherwise do nothing.
            if (item.getNotificationType().equals("follow") || item.getReferredByItems() == null || item.getReferredByItems().isEmpty()) {
                if (item.getSectionLinks() != null && !item.getSectionLinks().isEmpty()) {
                    SectionNavigator.fromLink(item.getSectionLinks().get(0)).startFirstPage(activity, "notification_list");
                }
            } else {
                // Opening comments needs a visible activity; the comments are for the first
                // referred item, in this view's section.
                if (activity == null || !activity.visible) {
                    return;
                }

                IntentLauncher.openComments(activity, section, item.getReferredByItems().get(0), "notification_list", false, item.getAuthorDisplayName());
            }
        }
    }

    /**
     * Static and separate from the view lifecycle, so callers decide when a visit to this tab is
     * counted.
     */
    public static void trackView() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_shared_with_you")
                .submit();
    }

    /**
     * Unsubscribes from the section that register subscribed to; NotificationsSubTabs calls this
     * on teardown and before a rebuild.
     */
    public final void onPause() {
        if (section != null && registered) {
            section.unregister(this);
            registered = false;
        }
    }

    /**
     * Subscribes first so that the refresh's END_UPDATE is caught; the fetch size comes from
     * NotificationFetchLimitOverride.
     */
    final void register() {
        section.register(this);
        registered = true;
        SectionUpdater.refreshWithLimit(section, ServiceConfig.getInstance().NotificationFetchLimitOverride);
    }

    @Override
    public final void onRefresh() {
        register();
    }
}
