/*
 * Shows a paged list of suggested users to follow, fetched with Flap follow-list requests.
 * loadUsers starts a page only while hasMore is true and loading is false. onSuccess and onError
 * post their results, which append items, update pageKey, hasMore and error, and call
 * updateEmptyState to pick between the list and an empty view. For suggestions from email,
 * contacts are read on a background thread in batches, with a contacts cursor kept open between
 * batches and closed in onDestroy under the same lock. Account additions restart loading, and
 * follow changes update listed items.
 */
package flipboard.gui.section;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flipboard.activities.FlipboardFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.json.JsonUtil;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.res.AppResources;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceConfig;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.toolbox.Observer;
import flipboard.toolbox.ActivityTransformer;
import flipboard.toolbox.Utils;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.SocialActions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class UserListFragment extends FlipboardFragment implements Flap.Callback, Observer {
    /**
     * User id sent as serviceUserId in each request, and compared with the current user's uid to
     * decide whether the empty view shows prompts.
     */
    String uid;
    Flap.FollowListType listType;
    String serviceId;
    String usageSource;
    /**
     * Set by onError and cleared by onSuccess; while set, the empty view shows an error text
     * without a button.
     */
    boolean error;
    /**
     * Users from all pages received so far, in arrival order; appended inside the runnable posted
     * by onSuccess.
     */
    final ArrayList<FeedSectionLink> items = new ArrayList<FeedSectionLink>();
    UserListAdapter adapter;
    /**
     * Contacts cursor opened on the first email batch and read across later batches; closed in
     * onDestroy while holding the lock on this fragment.
     */
    Cursor contactsCursor;
    ContentResolver contentResolver;
    /**
     * Page key from the last result, sent with the next non-email request; null once a result has
     * no key.
     */
    String pageKey;
    /**
     * Cleared when a result has no page key, on error, when the contacts run out, or when a
     * non-Flipboard service is not connected; set again when a matching account is added.
     */
    boolean hasMore = true;
    /**
     * Set on returning from the login screen (request code 0), so the next result or error is
     * reported once by trackResult.
     */
    private boolean contactsImported = false;
    private RecyclerView userListView;
    private LinearLayoutManager layoutManager;
    /**
     * Blocks a second request while one is in flight; cleared in the posted success and error
     * handlers.
     */
    boolean loading;
    private ViewGroup emptyView;
    private TextView emptyTitle;
    private TextView emptyButton;

    @Override
    public final void onSuccess(Object obj) {
        // The response Map is turned back into JSON and parsed as UserListResult; a null result
        // adds no items and, with its null page key, ends paging.
        UserListResult result = JsonUtil.fromJson(JsonUtil.toJson((Map) obj), UserListResult.class);
        List<FeedSectionLink> newItems = result != null ? result.items : null;

        if (contactsImported) {
            // trackResult runs on the calling thread before the list is updated, and clears
            // contactsImported.
            trackResult(newItems);
        }

        final List<FeedSectionLink> finalNewItems = newItems;
        final String pageKey = result != null ? result.pageKey : null;
        FlipboardManager.getInstanceStatic().post(new Runnable() {
            @Override
            public final void run() {
                error = false;
                if (finalNewItems != null) {
                    items.addAll(finalNewItems);
                }
                UserListFragment.this.pageKey = pageKey;
                // A missing page key marks the last page, so reaching the end of the list no
                // longer requests more.
                if (pageKey == null) {
                    hasMore = false;
                }

                loading = false;
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    @Override
    public final void onEvent(Object subscriber, Object notifier, Object arg) {
        // Only FOLLOWING_CHANGED is handled, and a null section is ignored. Each listed user whose
        // remoteid matches the section's remote id takes the section's current following state.
        if (((User.Message) notifier).equals(User.Message.FOLLOWING_CHANGED)) {
            Section section = (Section) arg;
            if (section != null) {
                for (int i = 0; i < items.size(); i++) {
                    FeedSectionLink sectionLink = items.get(i);
                    if (sectionLink.remoteid.equals(section.tocSection.getRemoteid())) {
                        sectionLink.isFollowingAuthor = section.isFollowing();
                    }
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            uid = args.getString("uid");
            // The arguments must hold listType as the exact name of a Flap.FollowListType
            // constant; valueOf throws otherwise.
            listType = Flap.FollowListType.valueOf(args.getString("listType"));
            serviceId = args.getString("serviceId");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Gives usageSource a default for the two suggestion list types; other types leave it null
        // unless a service id sets it below.
        switch (listType) {
            case SUGGESTED_FOLLOWERS:
                usageSource = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                usageSource = "find_friends_contacts";
                break;
        }

        ViewGroup viewGroup = (ViewGroup) inflater.inflate(AppResources.LayoutRes.user_list, null);
        userListView = (RecyclerView) viewGroup.findViewById(AppResources.IdRes.user_list_view);
        layoutManager = new LinearLayoutManager(getContext());
        userListView.setLayoutManager(layoutManager);

        emptyView = (ViewGroup) viewGroup.findViewById(AppResources.IdRes.empty);
        emptyTitle = (TextView) viewGroup.findViewById(AppResources.IdRes.empty_title);
        emptyButton = (TextView) viewGroup.findViewById(AppResources.IdRes.empty_button);

        boolean hasServiceId = !Utils.isBlank(serviceId);
        if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS) {
            // True when a service other than flipboard is named. If the user is not connected to
            // it, paging is switched off, so no request is sent and the empty view offers a login
            // instead.
            boolean isFlipboard = hasServiceId && !"flipboard".equals(serviceId);
            boolean isLoggedIn = FlipboardManager.getInstanceStatic().getUser().isLoggedInTo(serviceId);
            if (isFlipboard && !isLoggedIn) {
                hasMore = false;
            }
        }


        if (hasServiceId) {
            // A service id equal to the name SUGGESTED_FOLLOWERS_FROM_EMAIL is treated as the
            // contacts source. Any other id picks its own usage source, with "find_friends" for
            // unknown ones. The service id overrides the value chosen from the list type.
            if (serviceId.equals(Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                usageSource = "find_friends_contacts";
            } else {
                switch (serviceId) {
                    case "flipboard":
                        usageSource = "find_friends_flipboard";
                        break;
                    case "facebook":
                        usageSource = "find_friends_facebook";
                        break;
                    case "twitter":
                        usageSource = "find_friends_twitter";
                        break;
                    case "weibo":
                        usageSource = "find_friends_weibo";
                        break;
                    case "googleplus":
                        usageSource = "find_friends_googleplus";
                        break;
                    default:
                        usageSource = "find_friends";
                        break;
                }
            }
        }

        adapter = new UserListAdapter(this, usageSource);
        userListView.setAdapter(adapter);
        userListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int pos = layoutManager.findLastCompletelyVisibleItemPosition();
                // Example: with 20 users loaded, loading is requested when position 20, one past
                // the last user index 19, is fully visible. loadUsers ignores the call while a
                // request is running or when no more pages exist.
                if (pos == items.size()) {
                    loadUsers();
                }
            }
        });

        FlipboardManager.getInstanceStatic().getUser().messageBus.events().compose(ActivityTransformer.bindTo(this))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(new rx.functions.Action1() {
                    @Override
                    public final void call(Object event) {
                        User.UserEvent userEvent = (User.UserEvent) event;
                        User.Message message = userEvent.message;
                        Account account = userEvent.account;
                        if (message == User.Message.ACCOUNT_ADDED) {
                            // Adding an account for this list's service turns paging back on and
                            // requests users, which covers the case where paging was stopped
                            // because the user was not connected.
                            if (account != null && serviceId != null && serviceId.equals(account.getService())) {
                                hasMore = true;
                                loadUsers();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                })
                .subscribe();

        // Removed again in onDestroy().
        FlipboardManager.getInstanceStatic().getUser().addObserver(this);
        // The first page is requested before updateEmptyState, so loading is already true and the
        // empty view stays hidden while that request runs, unless paging was switched off above.
        loadUsers();
        updateEmptyState();

        return viewGroup;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        FlipboardManager.getInstanceStatic().getUser().removeObserver(this);
        // Closing under the fragment lock waits for a background batch holding the same lock, so
        // the cursor is not closed in the middle of reading a contact.
        synchronized (this) {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
    }

    public final void loadUsers() {
        if (hasMore && !loading) {
            loading = true;

            // The contacts path runs on a background thread because it queries the contacts
            // provider; the request itself is built and enqueued from a posted runnable.
            if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                FlipboardManager.getInstanceStatic();
                FlipboardManager.runInBackground(new Runnable() {
                    @Override
                    public final void run() {
                        final ArrayList<String> emails = new ArrayList<String>();
                        // Upper bound on addresses per request, checked once per contact; a
                        // contact with several addresses can exceed it. For example, a limit of 50
                        // with 49 collected and a contact with 3 addresses sends 52.
                        int limit = ServiceConfig.current().MaxNumberEmailsPerLookupRequest;

                        if (contentResolver == null) {
                            contentResolver = FlipboardManager.getInstanceStatic().appContext.getContentResolver();
                        }

                        if (contactsCursor == null) {
                            // Created once and kept, so each call continues from the contact after
                            // the last one read.
                            contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                        }

                        String[] selectionArgs = new String[1];
                        while (emails.size() < limit && hasMore) {
                            synchronized (UserListFragment.this) {
                                // A cursor closed in onDestroy(), or one that reaches its end, ends paging.
                                if (contactsCursor.isClosed() || !contactsCursor.moveToNext()) {
                                    hasMore = false;
                                } else {
                                    // The contact's _ID is bound as the single argument of the
                                    // CONTACT_ID query for its email rows; blank addresses are
                                    // skipped.
                                    selectionArgs[0] = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                                    Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", selectionArgs, null);
                                    while (emailCursor.moveToNext()) {
                                        String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                        if (!Utils.isBlank(email)) {
                                            emails.add(email);
                                        }
                                    }
                                    emailCursor.close();
                                }
                            }
                        }

                        // The request carries no page key; the email path pages through the
                        // cursor, but a result with a null page key still sets hasMore false in
                        // onSuccess.
                        FlipboardManager.getInstanceStatic().post(new Runnable() {
                            @Override
                            public final void run() {
                                Flap flap = FlipboardManager.getInstanceStatic().flap;
                                Flap.FollowListRequest request = flap.new FollowListRequest(FlipboardManager.getInstanceStatic().getUser());
                                request.serviceUserId = uid;
                                request.emails = emails;
                                request.listType = Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
                                if (!Utils.isBlank(serviceId)) {
                                    request.service = serviceId;
                                }
                                request.callback = UserListFragment.this;
                                request.enqueue();
                            }
                        });
                    }
                });
            } else {
                // Staff picks are requested only when no service id is given or it is "flipboard";
                // a blank, non-null id does not count as missing here.
                boolean showStaffPicks = (serviceId == null || serviceId.equals("flipboard"));
                Flap flap = FlipboardManager.getInstanceStatic().flap;
                Flap.FollowListRequest request = flap.new FollowListRequest(FlipboardManager.getInstanceStatic().getUser());
                request.serviceUserId = uid;
                request.pageKey = pageKey;
                request.listType = listType;
                request.showStaffPicks = showStaffPicks;
                if (!Utils.isBlank(serviceId)) {
                    request.service = serviceId;
                }
                request.callback = this;
                request.enqueue();
            }
        }
    }

    final void updateEmptyState() {
        // The empty view replaces the list only when nothing is loaded and no request is running.
        if (items.isEmpty() && !loading) {
            emptyView.setVisibility(View.VISIBLE);
            userListView.setVisibility(View.GONE);
        } else {
            userListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        if (error) {
            // With an error, the text tells a lost connection apart from a failed request, and the
            // method returns before any prompt text is set.
            if (FlipboardManager.getInstanceStatic().getNetworkManager().isConnected()) {
                emptyTitle.setText(AppResources.StringRes.find_friends_request_error_text);
            } else {
                emptyTitle.setText(AppResources.StringRes.find_friends_no_internet_text);
            }
            emptyButton.setVisibility(View.GONE);
            return;
        }

        // Prompts and buttons are set only for the user's own list; for anyone else the empty view
        // keeps its current text.
        boolean isOwnUserProfile = FlipboardManager.getInstanceStatic().getUser().uid.equals(uid);
        boolean isFlipboard;
        boolean isLoggedIn;

        if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS) {
            if (isOwnUserProfile) {
                // isFlipboard here is true for a named service other than flipboard, matching the
                // check in onCreateView.
                isFlipboard = !Utils.isBlank(serviceId) && !"flipboard".equals(serviceId);
                isLoggedIn = FlipboardManager.getInstanceStatic().getUser().isLoggedInTo(serviceId);

                if (isFlipboard && !isLoggedIn) {
                    ConfigService service = FlipboardManager.getInstanceStatic().getConfigService(serviceId);
                    // When the user is not connected to that service, the button starts
                    // ServiceLoginActivity with request code 0, which onActivityResult marks so
                    // the next result is tracked.
                    emptyTitle.setText(Format.format(getString(AppResources.StringRes.follow_not_logged_in_to_social_network_format, service.displayName())));
                    emptyButton.setVisibility(View.VISIBLE);
                    emptyButton.setText(AppResources.StringRes.login_button);
                    emptyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
                            intent.putExtra("service", serviceId);
                            intent.putExtra("viewSectionAfterSuccess", false);
                            startActivityForResult(intent, 0);
                        }
                    });
                } else {
                    // Flipboard or no service gives the generic text, and a connected social
                    // service puts its display name in the text; both offer an invite button.
                    if (!isFlipboard) {
                        emptyTitle.setText(AppResources.StringRes.follow_empty_flipboard_suggestions);
                        showInviteButton();
                    } else {
                        ConfigService service = FlipboardManager.getInstanceStatic().getConfigService(serviceId);
                        emptyTitle.setText(Format.format(FlipboardManager.getInstanceStatic().appContext.getString(AppResources.StringRes.follow_empty_social_network_suggestions_format), service.displayName()));
                        showInviteButton();
                    }
                }
            }
        } else if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
            if (isOwnUserProfile) {
                emptyTitle.setText(AppResources.StringRes.follow_empty_suggestions_from_email);
                showInviteButton();
            }
        }
    }

    private void showInviteButton() {
        emptyButton.setVisibility(View.VISIBLE);
        emptyButton.setText(AppResources.StringRes.follow_invite_friends_button);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens an email with the invite subject and HTML body.
                SocialActions.sendEmail(getFlipboardActivity(), getString(AppResources.StringRes.follow_invite_email_subject), getString(AppResources.StringRes.follow_invite_email_body_html));
            }
        });
    }

    @Override
    public final void onError(String message) {
        // Reports the failure through trackResult when returning from login.
        if (contactsImported) {
            trackResult(null);
        }

        FlipboardManager.getInstanceStatic().post(new Runnable() {
            @Override
            public final void run() {
                error = true;
                loading = false;
                // An error ends paging and drops the page key, so scrolling does not retry; only
                // an ACCOUNT_ADDED for this service turns paging back on.
                hasMore = false;
                pageKey = null;
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one used by the login button in updateEmptyState; any result code
        // counts, including a cancelled login.
        if (requestCode == 0) {
            // returning from ServiceLoginActivity
            contactsImported = true;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Submits a connect_find_friends usage event for serviceId: success 1 with the number of users
     * when a list came back, success 0 for a null list. Clearing contactsImported afterwards
     * limits this to one event per return from login.
     */
    private void trackResult(List<FeedSectionLink> newItems) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceId);
        if (newItems != null) {
            event.set(UsageEvent.CommonEventData.success, 1);
            event.set(UsageEvent.CommonEventData.num_items, newItems.size());
        } else {
            event.set(UsageEvent.CommonEventData.success, 0);
        }
        event.submit();
        contactsImported = false;
    }
}
