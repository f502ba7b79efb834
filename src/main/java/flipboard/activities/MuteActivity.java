/*
 * Lists the user's muted domains and muted authors as checkable rows, and writes unchecks and
 * changes back to the user when the screen pauses. onCreate reads the user state, and the inner
 * adapter turns it into header, domain and author rows. Each row's checkbox updates a flag on its
 * item. onPause calls saveChanges, which mutes or unmutes changed authors and unmutes each domain
 * whose box is unchecked. The state field must be set before the adapter is built, because the
 * adapter's constructor reads from it.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import flipboard.gui.AgeTextView;
import flipboard.gui.FLMediaView;
import flipboard.json.JsonUtil;
import flipboard.model.ConfigService;
import flipboard.model.UserState;
import flipboard.res.AppResources;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.util.ErrorReporter;
import flipboard.util.ImageManager;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class MuteActivity extends FlipboardActivity {

    User user;
    UserState.State state;

    private MuteAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base onCreate has already left the activity finishing, setup stops here and no
        // user, state or list is created.
        if (isFinishing()) {
            return;
        }
        user = flipboardManager.getUser();
        state = user.getUserState().state;
        adapter = new MuteAdapter();
        setContentView(AppResources.LayoutRes.settings_screen);
        getToolbar().setTitle(getText(AppResources.StringRes.settings_muted_authors_title));

        ListView listView = (ListView) findViewById(AppResources.IdRes.settings_listview);
        // The empty view is inflated without a parent and added to the root by hand, so
        // setEmptyView can show it when the adapter has no rows, such as when nothing is muted.
        View emptyView = View.inflate(this, AppResources.LayoutRes.mute_list_empty, null);
        ((ViewGroup) findViewById(AppResources.IdRes.settings_root)).addView(emptyView);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Changes are committed on every pause rather than on each click, so leaving the screen by
        // any route saves them. RESULT_OK is set each time, whether or not anything changed.
        adapter.saveChanges();
        setResult(RESULT_OK);
    }

    @Override
    public final String getScreenName() {
        return "mute";
    }

    /**
     * Adapter over a mixed list of HeaderItem, MutedDomainItem and MutedAuthorItem objects.
     * domainItems and authorItems hold typed references to the same rows, so saveChanges can scan
     * them without type checks.
     */
    final class MuteAdapter extends ArrayAdapter<Object> {

        List<MutedDomainItem> domainItems = new ArrayList<MutedDomainItem>();
        List<MutedAuthorItem> authorItems;

        MuteAdapter() {
            super(MuteActivity.this, 0, 0);

            // Each non-empty group gets a header row followed by its items. Domains keep the order
            // of the stored list, while authors are sorted in buildAuthorItems.
            if (!state.data.mutedSourceDomains.isEmpty()) {
                add(new HeaderItem(getString(AppResources.StringRes.hidden_domains)));
                for (String domain : state.data.mutedSourceDomains) {
                    MutedDomainItem item = new MutedDomainItem(domain);
                    domainItems.add(item);
                    add(item);
                }
            }

            // Add items for muted authors
            if (state.data.mutedAuthors.size() > 0) {
                add(new HeaderItem(getString(AppResources.StringRes.hidden_contributors)));
                authorItems = buildAuthorItems(state.data.mutedAuthors);
            }
        }

        /**
         * Wraps each muted author in an item, sorts the items by display name ignoring case,
         * appends them to the adapter and returns them for saving. Example: "bob", "Alice" and
         * "carl" end up as Alice, bob, carl.
         */
        private List<MutedAuthorItem> buildAuthorItems(List<UserState.MutedAuthor> authors) {
            List<MutedAuthorItem> items = new ArrayList<>(authors.size());
            for (int i = 0, size = authors.size(); i < size; i++) {
                try {
                    // The assignment implicitly casts the element. An element of another runtime
                    // type throws ClassCastException here, is reported with its JSON form and is
                    // skipped, so one bad entry does not drop the rest.
                    UserState.MutedAuthor ma = authors.get(i);
                    items.add(new MutedAuthorItem(ma));
                } catch (ClassCastException cce) {
                    ErrorReporter.report(new RuntimeException("Invalid muted author", cce), JsonUtil.toJson(authors.get(i)));
                }
            }
            Collections.sort(items, new Comparator<MutedAuthorItem>() {
                @Override
                public int compare(MutedAuthorItem lhs, MutedAuthorItem rhs) {
                    return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
                }
            });
            for (MutedAuthorItem item : items) {
                add(item);
            }

            return items;
        }

        @Override
        public final View getView(final int position, View row, ViewGroup group) {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Object item = getItem(position);
            if (item instanceof HeaderItem) {
                row = inflater.inflate(AppResources.LayoutRes.content_drawer_row_header, group, false);
                AgeTextView nameTextView = (AgeTextView) row.findViewById(AppResources.IdRes.title);
                nameTextView.setText(((HeaderItem) item).title);
            } else if (item instanceof MutedAuthorItem) {
                final MutedAuthorItem authorItem = (MutedAuthorItem) item;
                row = inflater.inflate(AppResources.LayoutRes.mute_list_row, group, false);
                ConfigService service = flipboardManager.getConfigService(authorItem.author.serviceName);
                FLMediaView serviceIcon = (FLMediaView) row.findViewById(AppResources.IdRes.service_icon);
                if (serviceIcon != null && service.icon64URL != null) {
                    ImageManager.with(MuteActivity.this).withUrl(service.icon64URL).into(serviceIcon);
                }
                AgeTextView nameTextView = (AgeTextView) row.findViewById(AppResources.IdRes.author_name);
                nameTextView.setText(authorItem.getDisplayName());

                final CheckBox checkBox = (CheckBox) row.findViewById(AppResources.IdRes.checkmark);
                if (authorItem.checked) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        // The listener runs after the box toggles, so isChecked gives the new
                        // value. changed stays set even if a second click restores the original
                        // state.
                        authorItem.checked = checkBox.isChecked();
                        authorItem.changed = true;
                    }
                });
            } else if (item instanceof MutedDomainItem) {
                final MutedDomainItem domainItem = (MutedDomainItem) item;
                row = inflater.inflate(AppResources.LayoutRes.mute_list_row, group, false);
                FLMediaView serviceIcon = (FLMediaView) row.findViewById(AppResources.IdRes.service_icon);
                serviceIcon.setVisibility(View.GONE); // we don't have service icon
                AgeTextView nameTextView = (AgeTextView) row.findViewById(AppResources.IdRes.author_name);
                nameTextView.setText(domainItem.domain);
                final CheckBox checkBox = (CheckBox) row.findViewById(AppResources.IdRes.checkmark);
                if (domainItem.checked) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        domainItem.checked = checkBox.isChecked();
                    }
                });
            } else {
                row = null;
            }
            return row;
        }

        @Override
        public final boolean isEnabled(int position) {
            Object item = getItem(position);
            return item instanceof MutedAuthorItem;
        }

        /**
         * Sends the author changes made since the last save, then unmutes unchecked domains. Each
         * changed author goes to the mute list if checked and to the unmute list otherwise. Both
         * lists are created only when needed, so a pause with no changes makes no calls.
         */
        void saveChanges() {
            if (authorItems != null) {
                List<UserState.MutedAuthor> mute = null;
                List<UserState.MutedAuthor> unmute = null;
                for (MutedAuthorItem item : authorItems) {
                    if (item.changed) {
                        // Clearing the flag keeps a later pause from sending the same author
                        // again. Example: unchecking and then rechecking an author leaves changed
                        // and checked both true, so it is sent in the mute list.
                        item.changed = false;
                        if (item.checked) {
                            if (mute == null) {
                                mute = new ArrayList<UserState.MutedAuthor>();
                            }
                            mute.add(item.author);
                        } else {
                            if (unmute == null) {
                                unmute = new ArrayList<UserState.MutedAuthor>();
                            }
                            unmute.add(item.author);
                        }
                    }
                }
                if (mute != null) {
                    user.muteAuthors(mute);
                }
                if (unmute != null) {
                    Log.main.info("Usage, unmute authors: %s", unmute);
                    final List<UserState.MutedAuthor> unmuted = unmute;
                    // The unmute is applied inside the sync condition against the current user
                    // state. The condition is false when there is no state or when unmuteAuthors
                    // returns false. Afterwards the state is saved and MUTED_AUTHORS_CHANGED is
                    // announced both on the event bus and through postMessage.
                    user.updateUserState(new User.SyncCondition() {
                        @Override
                        public boolean isSatisfied() {
                            UserState userState = user.getUserState();
                            return userState != null && userState.unmuteAuthors(unmuted);
                        }
                    });
                    user.saveUserState();
                    user.getUserEventBus().post(new User.UserEvent(User.Message.MUTED_AUTHORS_CHANGED, user, (Section) null));
                    user.postMessage(User.Message.MUTED_AUTHORS_CHANGED, null);
                }
            }

            List<MutedDomainItem> unhidden = new LinkedList<MutedDomainItem>();
            List<String> domains = new LinkedList<String>();
            // Every unchecked domain is unmuted. Removing those items from domainItems keeps a
            // later pause from unmuting them again, while the rows themselves stay in the adapter.
            for (MutedDomainItem item : domainItems) {
                if (!item.checked) {
                    unhidden.add(item);
                    domains.add(item.domain);
                }
            }
            if (!unhidden.isEmpty()) {
                domainItems.removeAll(unhidden);
                user.unmuteSourceDomains(domains);
            }
        }

        final class HeaderItem {
            String title;

            HeaderItem(String title) {
                this.title = title;
            }
        }

        final class MutedAuthorItem {
            boolean checked = true;
            boolean changed;
            UserState.MutedAuthor author;

            MutedAuthorItem(UserState.MutedAuthor author) {
                this.author = author;
            }

            final String getDisplayName() {
                // Falls back from display name to username to an empty string, so the sort
                // comparator never sees null.
                String name = author.authorDisplayName != null ? author.authorDisplayName : author.authorUsername;
                return name != null ? name : "";
            }
        }

        final class MutedDomainItem {
            boolean checked = true;
            String domain;

            MutedDomainItem(String domain) {
                this.domain = domain;
            }
        }
    }

}
