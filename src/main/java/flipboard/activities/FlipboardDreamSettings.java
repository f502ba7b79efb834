/*
 * Lets the user pick the Daydream auto-update mode, which is stored as the name of an UpdateType
 * constant under the preference daydream_fetch_items, with WIFI_ONLY as the default. The screen is
 * a two-row list: a blank header and one clickable row whose footer shows the current choice.
 * Tapping that row opens a single-choice dialog, and picking an option saves it and redraws the
 * list. Other code can read the same setting through the static getUpdateType.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import flipboard.app.AppResources;
import flipboard.gui.ItemView;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.AlertDialogListener;
import flipboard.service.FlipboardManager;

public class FlipboardDreamSettings extends FlipboardActivity implements AdapterView.OnItemClickListener {

    public enum UpdateType {
        WIFI_ONLY, ALWAYS, NEVER
    }

    /**
     * Labels are indexed by UpdateType ordinal. The dialog maps a picked index back with
     * values()[index], and the footer looks up optionLabelIds[ordinal], so this array must keep
     * the enum's order and length.
     */
    final int[] optionLabelIds = {
            AppResources.StringRes.settings_daydream_auto_update_wifi,
            AppResources.StringRes.settings_daydream_auto_update_always,
            AppResources.StringRes.widget_config_never,
    };

    FlipboardDreamSettings.SettingsAdapter adapter;

    /**
     * Loaded in onCreate and replaced when the user picks an option. The adapter reads it each
     * time it draws the footer.
     */
    UpdateType updateType;

    public static UpdateType getUpdateType() {
        FlipboardManager.getInstance();
        // A missing key yields WIFI_ONLY. valueOf throws IllegalArgumentException if the stored
        // string is not the exact name of a constant.
        return UpdateType.valueOf(FlipboardManager.getDefaultPreferences().getString("daydream_fetch_items", UpdateType.WIFI_ONLY.name()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateType = getUpdateType();

        // Create view
        setContentView(AppResources.LayoutRes.settings_screen);
        getToolbar().setTitle(getText(AppResources.StringRes.settings_daydream));

        ListView listView = (ListView) findViewById(AppResources.IdRes.settings_listview);
        adapter = new FlipboardDreamSettings.SettingsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // When the screen is opened from outside the app, the navigation source is recorded as
        // system_settings.
        if (!launchedByFlipboard) {
            FlipboardManager.getInstance().setNavSource("system_settings");
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (!isActive()) {
            return;
        }

        // Position 0 is the header row, so tapping it does nothing.
        if (adapter.getItemViewType(position) == SettingsAdapter.ITEM_TYPE_HEADER) {
            return;
        }
        // Then clicks on actual rows
        AlertDialogFragment dialog = new AlertDialogFragment();
        String[] labels = new String[optionLabelIds.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getResources().getString(optionLabelIds[i]);
        }
        // The current mode is preselected. For example, ALWAYS has ordinal 1, so the second label
        // is checked.
        dialog.setSingleChoiceItems(labels, updateType.ordinal());
        dialog.listener = new AlertDialogListener() {
            @Override
            public void onItemClick(android.support.v4.app.DialogFragment dialogFragment, int index) {
                // Index i picks the i-th constant, whose name is then saved. notifyDataSetChanged
                // makes getView redraw the footer with the new label.
                updateType = UpdateType.values()[index];
                prefs.edit().putString("daydream_fetch_items", updateType.name()).apply();
                adapter.notifyDataSetChanged();
                dialogFragment.dismiss();
            }
        };
        dialog.show(getSupportFragmentManager(), "daydream_update");
    }

    @Override
    public String getScreenName() {
        return "daydream_settings";
    }

    final class SettingsAdapter extends BaseAdapter {
        public static final int ITEM_TYPE_HEADER = 0;
        public static final int ITEM_TYPE_CLICK_ROW = 1;

        @Override
        public int getCount() {
            // Two rows, one per view type: the header at position 0 and the clickable row at
            // position 1.
            return ITEM_TYPE_CLICK_ROW + 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public int getItemViewType(int position) {
            if (position == 0) {
                return ITEM_TYPE_HEADER;
            } else {
                return ITEM_TYPE_CLICK_ROW;
            }
        }

        public int getViewTypeCount() {
            return ITEM_TYPE_CLICK_ROW + 1;
        }

        public View getView(int position, View view, ViewGroup parent) {
            if (position == 0) {
                // Only the header reuses a recycled view. The click row is inflated fresh on every
                // call.
                if (view == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    view = inflater.inflate(AppResources.LayoutRes.settings_row_header, parent, false);
                }
                ItemView headerTextView = (ItemView) view.findViewById(AppResources.IdRes.title);
                headerTextView.setText("");
            } else if (position == 1) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(AppResources.LayoutRes.settings_click_row, parent, false);
                ItemView itemTextView = (ItemView) view.findViewById(AppResources.IdRes.settings_click_row_text);
                ItemView footerTextView = (ItemView) view.findViewById(AppResources.IdRes.settings_click_row_footer);
                itemTextView.setText(getResources().getString(AppResources.StringRes.settings_daydream_auto_update));
                footerTextView.setText(getResources().getString(optionLabelIds[updateType.ordinal()]));
                footerTextView.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }
}
