/*
 * Shows the recent notifications list: the items of the user's Flipboard section that are neither
 * hidden nor of type sharedwith. The view subscribes to the section through register, which also
 * requests a limited refresh. On END_UPDATE it marks the fetched items read, clears the user's
 * unread count, rebuilds the list on the main thread and stops the swipe spinner. System
 * notifications are cancelled only after the view has been resumed and an update has brought
 * items. Taps on a notification open its section, its action URL, a magazine post or its comments,
 * depending on its type and links.
 */
package flipboard.gui.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.AppResources;
import flipboard.gui.section.ItemClickHandler;
import flipboard.gui.section.SectionNavigator;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemsKt;
import flipboard.notifications.NotificationHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.ServiceConfig;
import flipboard.service.User;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ErrorReporter;
import flipboard.util.IntentLauncher;

import java.util.ArrayList;
import java.util.List;

public final class RecentNotificationsView implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, flipboard.toolbox.Observer {

    private final FlipboardActivity activity;
    SwipeRefreshLayout swipeRefresh;
    private View rootView;
    final ListView listView;
    private NotificationsAdapter adapter;
    Section section;
    /**
     * Tracks whether this view is subscribed, so that onStop unregisters only once.
     */
    private boolean registered = false;

    /**
     * Both flags only ever turn true. cancelNotifications needs both, so system notifications are
     * cleared by whichever comes second: onResume or the first non-empty update.
     */
    private boolean resumed = false;
    private boolean hasNewItems = false;

    @Override
    public final void onEvent(Object source, Object o, Object arg) {
        Section section = (Section) source;
        Section.Message message = (Section.Message) o;
        // A stub section is unsubscribed once its update ends, fails or asks for relogin, so it
        // sends this view no further messages.
        if ((message == Section.Message.END_UPDATE || message == Section.Message.EXCEPTION
                || message == Section.Message.RELOGIN) && section.isStub) {
            section.unregister(this);
            registered = false;
        }

        if (message == Section.Message.END_UPDATE) {
            // ensureItems supplies the items to mark read, while updateAdapter reads section.items
            // directly.
            List<FeedItem> items = section.ensureItems();
            if (!items.isEmpty()) {
                FlipboardManager.getInstanceStatic().markItemsRead(section, items);
                FlipboardManager.getInstanceStatic().getUser().clearUnreadNotifications();
                hasNewItems = true;
                cancelNotifications();
            }

            // Runs even for an empty update, so the list always matches the current section
            // contents.
            updateAdapter(section);

            if (swipeRefresh.isRefreshing()) {
                // The spinner is stopped through runOnMain so the view change runs on the main
                // thread.
                FlipboardManager.getInstanceStatic().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        }
    }

    public RecentNotificationsView(final FlipboardActivity activity) {
        this.activity = activity;
        final FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();

        rootView = activity.getLayoutInflater().inflate(AppResources.LayoutRes.notifications_fragment_layout, null, false);
        listView = (ListView) rootView.findViewById(AppResources.IdRes.notifications_list);
        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(AppResources.IdRes.swipe_container);
        View emptyView = rootView.findViewById(AppResources.IdRes.empty_view);

        rootView.findViewById(AppResources.IdRes.find_friends_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.openFindPeople(activity, FlipboardManager.getInstanceStatic().getUser().uid, "notification");
            }
        });

        // Swipe refresh stays enabled even without a section; in that case onRefresh only stops
        // the spinner.
        swipeRefresh.setEnabled(true);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(AppResources.ColorRes.brand_red);

        section = flipboardManager.getUser().getFlipboardSection();

        // Without a section, no adapter is created and the list gets no adapter, click listener or
        // empty view.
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
     * Rebuilds the whole list on each call. For example, four items with one hidden and one of
     * type sharedwith give two entries. The type 2 trailing entry is added when the section is not
     * a stub and the network is connected, making three.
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
            if (!item.getNotificationType().equals("sharedwith")) {
                notificationItems.add(notification);
            }
        }

        if (!section.isStub && FlipboardManager.getInstanceStatic().getNetworkManager().isConnected()) {
            notificationItems.add(new NotificationItem(2, null));
        }

        // The finished list goes to the adapter on the main thread and is not changed here
        // afterwards.
        FlipboardManager.getInstanceStatic().runOnMain(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(notificationItems);
            }
        });
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only type 0 entries, which carry a feed item, react to taps; the trailing type 2 entry
        // does nothing here.
        final NotificationItem notification = adapter.getNotification(position);
        if (notification.type == 0) {
            adapter.updateNewestReadNotificationTimestamp(notification.feedItem.getDateCreated());
            final FeedItem item = notification.feedItem;
            String notificationType = item.getNotificationType();

            // Follows, and items with no referring items, open the first section link if there is
            // one, else the action URL. A parse or handling failure is reported with the URL
            // instead of being thrown.
            if (notificationType.equals("follow") || item.getReferredByItems() == null || item.getReferredByItems().isEmpty()) {
                if (item.getSectionLinks() != null && !item.getSectionLinks().isEmpty()) {
                    SectionNavigator.fromLink(item.getSectionLinks().get(0)).startFirstPage(activity, "notification_list");
                } else if (item.getActionURL() != null) {
                    try {
                        Uri uri = Uri.parse(item.getActionURL());
                        FlipboardUrlHandler.handleUrl(activity, uri, "notification_list", null);
                    } catch (Exception e) {
                        ErrorReporter.report(e, item.getActionURL());
                    }
                }
                return;
            }

            // The remaining routes open screens for referred items, so they are skipped while the
            // activity is not visible.
            if (activity == null || !activity.visible) {
                return;
            }

            // A magazine link is preferred over a community link.
            FeedSectionLink link = item.getMagazineSectionLink();
            if (link == null) {
                link = item.getCommunitySectionLink();
            }
            // For an added post, the section opens first. Unless the notification is grouped, its
            // first referred item then opens as a post in that section 500 ms later, on top of it.
            // That item is skipped when it does not convert to a ValidItem.
            if (notificationType.equals("addedPost") && link != null && notification.feedItem.hasReferredByItems()) {
                SectionNavigator.fromLink(link).startFirstPage(activity, "notification_list");
                if (!item.getGrouped()) {
                    final Section section = FlipboardManager.getInstanceStatic().getUser().getOrCreateSectionFromLink(link);
                    final ValidItem validItem = ValidItemsKt.toValidItem(notification.feedItem.getReferredByItems().get(0));
                    if (validItem != null) {
                        FlipboardManager.getInstanceStatic().runDelayed(500, new Runnable() {
                            @Override
                            public void run() {
                                ItemClickHandler.openPostItem(validItem, section, 0, activity, false, null, "notification_list");
                            }
                        });
                    }
                    return;
                }
                return;
            }
            // Reached by accepted invites, and by added posts that have a link but for which
            // hasReferredByItems is false. Everything else opens comments on the first referred
            // item in this view's section, credited to the author display name.
            if ((notificationType.equals("addedPost") || notificationType.equals("acceptedYourInvite")) && link != null) {
                SectionNavigator.fromLink(link).start(activity, "notification_list");
            } else {
                IntentLauncher.openComments(activity, section, item.getReferredByItems().get(0), "notification_list", false, item.getAuthorDisplayName());
            }
        }
    }

    /**
     * Setting resumed lets a later non-empty update cancel notifications; the call here covers an
     * update that has already arrived.
     */
    public final void onResume() {
        resumed = true;
        cancelNotifications();
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_recent")
                .submit();
    }

    /**
     * Takes the first item of the section's list as the newest and records its date as the newest
     * read notification timestamp.
     */
    public final void onPause() {
        if (section != null) {
            // update the timestamp of the newest notification
            if (section.items.size() > 0) {
                adapter.updateNewestReadNotificationTimestamp(section.items.get(0).getDateCreated());
            }
        }
    }

    public final void onStop() {
        if (section != null && registered) {
            section.unregister(this);
            registered = false;
        }
    }

    /**
     * Subscribes before starting the refresh so that the refresh's END_UPDATE reaches onEvent. The
     * fetch size comes from NotificationFetchLimitOverride. The section must be non-null.
     */
    final void register() {
        section.register(this);
        registered = true;
        SectionUpdater.refreshWithLimit(section, ServiceConfig.getInstance().NotificationFetchLimitOverride);
    }

    @Override
    public final void onRefresh() {
        if (section == null) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        register();
    }

    /**
     * Clears NotificationHelper's notifications, then cancels every status bar notification the
     * app has posted.
     */
    private void cancelNotifications() {
        if (resumed && hasNewItems) {
            Context context = activity;
            NotificationHelper.getInstance().clearNotifications();

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        }
    }
}
