/*
 * Shows the user's connected social accounts and the services they can still connect, as one list.
 * The list is rebuilt by buildDrawerItems from the services parsed out of the remote services.json
 * file. That happens whenever the file delivers data and whenever the user bus reports an account
 * added or removed. Tapping a connected service opens its lists; tapping any other one starts
 * sign-in, in some cases after a confirmation dialog. The services field holds the last parsed
 * list and stays null until the first onData, so bus events before then change nothing.
 */
package flipboard.gui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.gui.ExploreTabAdapter;
import flipboard.gui.ProgressToast;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.AlertDialogListener;
import flipboard.json.JsonUtil;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.res.AppResources;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.service.WatchedFile;
import flipboard.toolbox.ActivityTransformer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.IntentLauncher;
import flipboard.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ServiceListFragment extends BaseFragment implements AdapterView.OnItemClickListener, WatchedFile.Listener {
    /**
     * Logger used by buildDrawerItems to record, for each configured service, whether the user has
     * an account for it.
     */
    private static Log log = Log.getLog("social_networks");
    /**
     * Created in onCreateView; onData and the bus handler replace its items.
     */
    ExploreTabAdapter adapter;
    List<ConfigService> services;
    /**
     * Read from the fragment arguments in onCreate; it decides whether setUserVisibleHint submits
     * a usage event.
     */
    private boolean isTab;
    /**
     * Handle to the remote services.json file, kept so onDestroyView can unregister this fragment
     * from it.
     */
    private WatchedFile configLoader;

    public static ServiceListFragment newInstance() {
        ServiceListFragment fragment = new ServiceListFragment();
        Bundle args = new Bundle();
        // Instances made here always have isTab false, so they never submit the enter/toc usage
        // event in setUserVisibleHint(boolean).
        args.putBoolean("argument_is_tab", false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here; newInstance always sets the argument bundle.
        isTab = getArguments().getBoolean("argument_is_tab");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardActivity activity = getFlipboardActivity();
        ListView listView = (ListView) View.inflate(activity, AppResources.LayoutRes.left_drawer_listview, null);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        adapter = new ExploreTabAdapter(activity);
        listView.setAdapter(adapter);

        // The listener registered here is removed again in onDestroyView(). onData may be called more than
        // once, for example with cached bytes and then fresh ones.
        configLoader = FlipboardManager.getInstanceStatic().getRemoteFile("services.json", this);

        listView.setOnItemClickListener(this);

        // The subscription is tied to this fragment's lifecycle by ActivityTransformer.bindTo and
        // observed on the main thread, so this handler updates the adapter there.
        FlipboardManager.getInstanceStatic().getUser().messageBus.events().compose(ActivityTransformer.bindTo(this))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(new rx.functions.Action1() {
                    @Override
                    public final void call(Object event) {
                        User.UserEvent userEvent = (User.UserEvent) event;
                        User.Message message = userEvent.message;
                        // Only account additions and removals change which services are connected.
                        // The list is rebuilt from the cached services, and the rebuild is skipped
                        // if services.json has not yet delivered data.
                        if ((message == User.Message.ACCOUNT_ADDED || message == User.Message.ACCOUNT_REMOVED) && services != null) {
                            adapter.setItems(buildDrawerItems(services));
                        }
                    }
                })
                .subscribe();

        return listView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Unregisters from the services.json loader so later deliveries no longer reach this
        // fragment once its view is gone.
        configLoader.removeListener(this);
    }

    @Override
    public final void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The enter/toc event with type "accounts" is submitted on every call, whether visible is
        // true or false.
        if (isTab) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).
                    set(UsageEvent.CommonEventData.type, "accounts").
                    submit();
        }
    }

    @Override
    public final void onData(String path, byte[] data, boolean cached) throws IOException {
        // Parsing and buildDrawerItems run on the thread that delivers the data; only the adapter
        // update is posted to the main thread.
        final ConfigServices configServices = JsonUtil.fromJson(data, ConfigServices.class);
        if (configServices == null) {
            // The IOException reports the unparsable file back to the WatchedFile caller; services
            // and the list keep their previous values.
            throw new IOException("Bad data in services.json");
        }

        services = configServices.services;
        final List<ContentDrawerListItem> drawerItems = buildDrawerItems(services);
        FlipboardManager.getInstanceStatic().runOnMain(new Runnable() {
            @Override
            public final void run() {
                adapter.setItems(drawerItems);
            }
        });
    }

    @Override
    public final void onError2(String path) {
        Log.main.warning("Loading services failed", new Object[0]);
    }

    @Override
    public final void onServiceDown(String path) {
        Log.main.warning("Loading service failed due to maintenance", new Object[0]);
    }

    /**
     * Builds the list in two sections. First comes a "your accounts" header followed by a copy of
     * each connected service, flipboard excluded. Then comes an "add account" header followed by
     * each service with showSignIn that has no account. Example: flipboard, twitter (connected),
     * facebook (not connected, showSignIn) and googlereader (not connected, showSignIn) give:
     * your-accounts header, twitter copy, add-account header, facebook.
     */
    static List<ContentDrawerListItem> buildDrawerItems(List<ConfigService> services) {
        List<ConfigService> addAccountServices = new ArrayList<ConfigService>(services.size()); // Copy without flipboard
        for (ConfigService service : services) {
            // Candidates for the add-account section; the loop below removes any service that
            // turns out to be connected, and googlereader when it has no account.
            if (service.showSignIn && !service.id.equals("flipboard")) {
                addAccountServices.add(service);
            }
        }

        List<ContentDrawerListItem> drawerItems = new ArrayList<ContentDrawerListItem>(services.size());
        User user = FlipboardManager.getInstanceStatic().getUser();
        boolean addedHeader = false;
        for (ConfigService service : services) {
            Account account = user.getAccount(service.id);
            log.info("    service %s: logged in = %s", service.id, account != null);
            // The else branch is taken only for googlereader with no account, which drops it from
            // the add-account section without listing it as connected.
            if (account != null || !service.id.equals("googlereader")) {
                if (account == null) {
                    // A service with no account stays in addAccountServices if it was added there
                    // above.
                    continue;
                }

                if (service.id.equals("flipboard")) { // Flipboard is not listed among the logged-in accounts
                    continue;
                }

                // The connected entry is built from service.copy() and shows the account's profile
                // image, clipped round, with the screen name as its description.
                ConfigService loggedInService = service.copy();
                loggedInService.icon = String.valueOf(account.userService.getProfileImageUrl());
                loggedInService.clipRound = true;
                loggedInService.description = String.valueOf(account.userService.getScreenname());
                // The header is added once, before the first connected service; with no connected
                // services it is left out.
                if (!addedHeader) {
                    drawerItems.add(new ContentDrawerListItemHeader(String.valueOf(
                            FlipboardManager.getInstanceStatic().appContext.getString(AppResources.StringRes.your_accounts)), null));
                    addedHeader = true;
                }

                drawerItems.add(loggedInService);
                addAccountServices.remove(service);
            } else {
                addAccountServices.remove(service);
            }
        }

        // The add-account header appears only when at least one service is left to connect.
        if (addAccountServices.size() > 0) {
            // "Add Another Account" section
            String addAccountSectionTitle = FlipboardManager.getInstanceStatic().appContext.getString(AppResources.StringRes.add_account_section_title);
            drawerItems.add(new ContentDrawerListItemHeader(addAccountSectionTitle, null));
            drawerItems.addAll(addAccountServices);
        }

        return drawerItems;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked item is cast to ConfigService; the adapter's getDrawerItem supplies the
        // entry at that position.
        final ConfigService service = (ConfigService) adapter.getDrawerItem(position);
        User user = FlipboardManager.getInstanceStatic().getUser();
        Account singleAccount = user.getAccount(service.id);
        if (singleAccount == null) {
            // Without an account, a user who has no Flipboard account and taps googleplus,
            // facebook or twitter first sees a dialog saying that continuing creates an account.
            // Only its OK button calls signIn.
            List<String> requiresConfirm = Arrays.asList("googleplus", "facebook", "twitter");

            if (user.hasNoFlipboardAccount() && requiresConfirm.contains(service.id)) {
                String message = String.format(getString(AppResources.StringRes.create_account_from_social_network_by_continuing), service.getName());
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.message = message;
                dialog.setPositiveButton(AppResources.StringRes.ok_button);
                dialog.setNegativeButton(AppResources.StringRes.not_now_button);
                dialog.listener = new AlertDialogListener() {
                    @Override
                    public final void onPositiveButtonClicked(android.support.v4.app.DialogFragment fragment) {
                        signIn(service);
                    }
                };

                dialog.show(getFragmentManager(), "alert_dialog");
            } else {
                signIn(service);
            }
        } else {
            // A connected service opens its list section, whose id is "getMyLists?service=" plus
            // the service id, e.g. "getMyLists?service=twitter".
            String id2 = "getMyLists?service=" + service.id;
            IntentLauncher.openServiceList(getActivity(), service, id2, null);
        }
    }

    public final void signIn(ConfigService service) {
        // Without a network, a failure toast is shown and the login screen is not started.
        if (!FlipboardManager.getInstanceStatic().getNetworkManager().isNetworkAvailable()) {
            ProgressToast.showFailureToast(getFlipboardActivity(), getString(AppResources.StringRes.network_not_available));
        } else {
            Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
            intent.putExtra("service", service.id);
            // The login activity gets the service id and a usage tag naming this pane as where the
            // login was opened from.
            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialPane");
            startActivity(intent);
        }
    }
}
