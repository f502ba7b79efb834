/*
 * Hosts a stack of preference fragments under a toolbar, one settings section per back-stack
 * entry. showSettingsSection reads a section key and an optional dialog name from an intent and
 * pushes a new fragment for that key; it runs on first creation and whenever a
 * "fl_settings_change" broadcast arrives while the activity is resumed. Back pops one entry,
 * finishing on the last, and can pass a stored request and result code to the fragment it reveals.
 * A back-stack listener retitles the toolbar from the top fragment's section key.
 */
package flipboard.activities;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import flipboard.core.AppResources.IdRes;
import flipboard.core.AppResources.LayoutRes;
import flipboard.core.AppResources.StringRes;
import flipboard.gui.FLTextView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.toolbox.usage.UsageEvent;

public class SettingsActivity extends FlipboardActivity {
    FLToolbar toolbar;
    /**
     * When true, onBackPressed passes pendingRequestCode and pendingResultCode to the fragment
     * revealed by the next pop, then clears this flag so they are delivered once.
     */
    boolean pendingResult = false;
    int pendingRequestCode = -1;
    int pendingResultCode = -1;
    private BroadcastReceiver settingsReceiver;
    private final IntentFilter receiverFilter = new IntentFilter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.fragment_container_with_toolbar_inverted);
        this.toolbar = (FLToolbar) findViewById(IdRes.toolbar);
        FLTextView fLTextView = this.toolbar.titleTextView;
        if (fLTextView != null) {
            android.support.v4.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(fLTextView, android.support.v4.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
        }
        setToolbar(this.toolbar);
        this.receiverFilter.addAction("fl_settings_change");
        // A settings-change broadcast opens the requested section; any other action acts as back.
        this.settingsReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if ("fl_settings_change".equals(intent.getAction())) {
                    SettingsActivity.this.showSettingsSection(intent);
                } else {
                    SettingsActivity.this.onBackPressed();
                }
            }
        };
        // On restore the fragment manager rebuilds the saved back stack itself, so pushing the
        // section again would duplicate it.
        if (savedInstanceState == null) {
            showSettingsSection(getIntent());
        }
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, "settings").submit();
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public final void onBackStackChanged() {
                PreferencesFragment fragment = SettingsActivity.this.currentFragment();
                if (fragment != null) {
                    // Section key 1 gets the notifications title; any other key gets the general
                    // settings title.
                    SettingsActivity.this.toolbar.setTitle(fragment.sectionKey == 1 ? StringRes.settings_notifications_title : StringRes.settings_vc_title);
                }
            }
        });
    }

    final void showSettingsSection(Intent intent) {
        // Without the extra the key stays 0, so the fragment is tagged "0".
        int k = 0;
        if (intent.hasExtra("pref_section_key")) {
            k = intent.getIntExtra("pref_section_key", -1);
        }
        String dialog = null;
        if (intent.hasExtra("pref_dialog")) {
            dialog = intent.getStringExtra("pref_dialog");
        }
        // The same String.valueOf(k), for example "1", is both the fragment tag and the back-stack
        // entry name, which is what lets currentFragment find the fragment from the entry name.
        getFragmentManager().beginTransaction().replace(IdRes.fragment_container, PreferencesFragment.newInstance(k, dialog), String.valueOf(k)).addToBackStack(String.valueOf(k)).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so broadcasts sent while paused are not
        // received.
        registerReceiver(this.settingsReceiver, this.receiverFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(this.settingsReceiver);
    }

    @Override
    public void onBackPressed() {
        // Popping the only entry would leave the container empty, so the activity finishes
        // instead.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            finish();
            return;
        }
        getFragmentManager().popBackStack();
        if (this.pendingResult) {
            // popBackStack is asynchronous; running pending transactions first makes
            // currentFragment return the revealed fragment rather than the one being removed.
            getFragmentManager().executePendingTransactions();
            currentFragment().onActivityResult(this.pendingRequestCode, this.pendingResultCode, null);
            this.pendingResult = false;
        }
    }

    private PreferencesFragment currentFragment() {
        // Returns null on an empty stack, which the back-stack listener checks for.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            return null;
        }
        return (PreferencesFragment) getFragmentManager().findFragmentByTag(getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName());
    }

    @Override
    public final String getScreenName() {
        return "settings";
    }
}
