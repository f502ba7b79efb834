/*
 * Shows the configured read-later services, marks the active one and the signed-in usernames, and
 * lets the user either sign in to a service or open the settings of one already connected. A click
 * on an unconnected service starts a login and stores its id in pendingServiceId. When that login
 * returns RESULT_OK, onActivityResult drops every other read-later account and refreshes the list.
 * A return from the settings screen only refreshes the list.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import flipboard.model.ConfigService;
import flipboard.res.AppResources;
import flipboard.service.Account;
import flipboard.service.ServiceConfigStore;
import flipboard.service.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReadLaterActivity extends FlipboardActivity {
    private static final int REQUEST_SOCIAL_LOGIN = 1;
    private static final int REQUEST_SIGN_OUT = 2;
    /**
     * Intent extra that, when true, makes a successful login end this screen with RESULT_OK.
     */
    private static final String EXTRA_FINISH_ON_LOGIN = "finishOnSuccessfulLogin";
    User user;
    private ReadLaterAdapter adapter;
    // we have logged into a service, but can't remove other services until we see if it succeeded or not
    String pendingServiceId;
    private boolean finishOnLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        user = flipboardManager.getUser();
        Intent intent = getIntent();
        finishOnLogin = intent.getBooleanExtra(EXTRA_FINISH_ON_LOGIN, false);
        setContentView(AppResources.LayoutRes.settings_screen);
        getToolbar().setTitle(getText(AppResources.StringRes.read_later));

        ListView listView = (ListView) findViewById(AppResources.IdRes.settings_listview);
        adapter = new ReadLaterAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accounts are pruned only after a successful login with a pending service. A failed or
        // cancelled login leaves pendingServiceId as it was, and the next login click overwrites
        // it.
        if (requestCode == REQUEST_SOCIAL_LOGIN && resultCode == RESULT_OK) {
            // remove services we don't want
            if (pendingServiceId != null) {
                // Accounts are collected first and removed after the loop, so removeAccount is
                // never called while user.accounts is being iterated.
                List<Account> toRemove = new ArrayList<>();
                for (Map.Entry entry : user.accounts.entrySet()) {
                    Account account = (Account) entry.getValue();
                    // Keeps the account for the service just signed in to and drops every other
                    // account flagged as read-later.
                    if (account.meta.isReadLaterService && !account.getService().equals(pendingServiceId)) {
                        toRemove.add(account);
                    }
                }
                for (Account account : toRemove) {
                    user.removeAccount(account.getService());
                }
                pendingServiceId = null;
                adapter.notifyDataSetChanged();
                if (finishOnLogin) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } else if (requestCode == REQUEST_SIGN_OUT) {
            // user signed out
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final String getScreenName() {
        return "read_later";
    }

    final class ReadLaterAdapter extends ArrayAdapter<ServiceItem> implements AdapterView.OnItemClickListener {

        /**
         * Builds one row per service from ServiceConfigStore's read-later list, in that order. The
         * rows are built once, and later refreshes only re-read account state.
         */
        ReadLaterAdapter() {
            super(ReadLaterActivity.this, 0, 0);
            for (ConfigService s : ServiceConfigStore.getReadLaterServices()) {
                ServiceItem item = new ServiceItem();
                item.name = s.getName();
                item.serviceId = s.id;
                add(item);
            }
        }

        @Override
        public final View getView(int position, View row, ViewGroup parent) {
            final ServiceItem item = getItem(position);

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(AppResources.LayoutRes.readlater_list_row, null);
            }

            TextView nameTextView = (TextView) row.findViewById(AppResources.IdRes.name);
            nameTextView.setText(item.name);

            Account account = user.getAccount(item.serviceId);
            String activeServiceId = user.getActiveConfigServiceId();

            ImageView imageView = (ImageView) row.findViewById(AppResources.IdRes.rightIcon);
            TextView usernameTextView = (TextView) row.findViewById(AppResources.IdRes.username);

            // The check icon shows only when the user has an account for this service and that
            // account's service is the active config service.
            if (account != null && account.getService().equals(activeServiceId)) {
                // the active service
                if (imageView.getVisibility() != View.VISIBLE) {
                    imageView.setVisibility(View.VISIBLE);
                }
            } else {
                // not selected
                if (imageView.getVisibility() != View.INVISIBLE) {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }

            if (account != null) {
                if (usernameTextView.getVisibility() != View.VISIBLE) {
                    usernameTextView.setVisibility(View.VISIBLE);
                }
                usernameTextView.setText(account.userService.getScreenname());
            } else {
                if (usernameTextView.getVisibility() != View.GONE) {
                    usernameTextView.setVisibility(View.GONE);
                }
            }

            return row;
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions at or past the adapter's count are ignored, so getItem only receives valid
            // indexes.
            if (position >= getCount()) {
                return;
            }
            ServiceItem item = getItem(position);
            Account account = user.getAccount(item.serviceId);
            if (account != null) {
                Intent intent = new Intent(ReadLaterActivity.this, ServiceSettingsActivity.class);
                intent.putExtra("account_name", item.name);
                intent.putExtra("account_username", account.userService.getScreenname());
                intent.putExtra("account_id", item.serviceId);
                startActivityForResult(intent, REQUEST_SIGN_OUT);
            } else {
                // log in to the service; other read-later accounts are removed once that succeeds
                if (item.serviceId != null) {
                    Intent intent = new Intent(ReadLaterActivity.this, ServiceLoginActivity.class);
                    intent.putExtra("service", item.serviceId);
                    intent.putExtra("viewSectionAfterSuccess", false);
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSettings");
                    // The id is recorded before the login starts, so onActivityResult knows which
                    // read-later account to keep.
                    pendingServiceId = item.serviceId;
                    startActivityForResult(intent, REQUEST_SOCIAL_LOGIN);
                }
            }
        }
    }

    /**
     * Holds the name and id copied from a ConfigService when the adapter is built.
     */
    static final class ServiceItem {
        String name;
        String serviceId;
    }

}
