/*
 * Hosts one fragment chosen by the integer extra generic_fragment_type, so many screens can share
 * a single activity. onCreate builds the fragment for each known type, picks a layout with or
 * without a toolbar, sets the optional title and commits the fragment into fragment_container.
 * Unknown types get the layout but no fragment. The stored type also decides the exit animation in
 * finish and the name returned by getScreenName.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import flipboard.app.AppResources;
import flipboard.gui.PinValidatorFragment;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.discovery.DiscoverGenericFragment;
import flipboard.gui.personal.ServiceListFragment;
import flipboard.gui.requestlog.RequestLogFragment;
import flipboard.gui.section.SuggestedUsersFragment;
import flipboard.gui.section.UserListFragment;
import flipboard.gui.section.MagazineGridFragment;
import flipboard.gui.section.MagazineEmptyFragment;
import flipboard.toolbox.Utils;

import java.util.List;

/**
 * Handles title and setting up a single fragment for any
 * flipboard.activities that are better thought of as fragments.
 */
public class GenericFragmentActivity extends FlipboardActivity {

    /**
     * Kept so onDestroy can clear its user-visible hint. It stays null for unknown types.
     */
    private Fragment fragment;
    /**
     * Stays 0 when the activity finishes early for lack of extras, so getScreenName then returns
     * unnamed_generic.
     */
    private int fragmentType;

    // Fragment types that are shown without a toolbar
    private static final List<Integer> fullScreenTypes = Utils.asList(new Integer[]{16, 26});

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Without extras there is no type to show. super.onCreate still runs before finish because
        // an Activity must call through to it.
        if (extras == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);

        // A missing type reads as 0, which matches no case below and leaves fragment null.
        int type = extras.getInt("generic_fragment_type", 0);
        this.fragmentType = type;
        String title = extras.getString("fragment_title");
        String navFrom = extras.getString("extra_nav_from");

        switch (type) {
            case 2:
                fragment = ServiceListFragment.newInstance();
                break;
            case 3:
                fragment = new RequestLogFragment();
                break;
            case 4:
                fragment = new UserListFragment();
                // The user list gets the whole extras bundle as its arguments, not selected keys.
                fragment.setArguments(extras);
                break;
            case 5: {
                String magazineId = extras.getString("extra_user_id");
                fragment = SuggestedUsersFragment.newInstance(magazineId, navFrom);
                animateOpen = false;
                break;
            }
            case 10:
                fragment = MagazineGridFragment.newInstance(extras.getString("extra_section_id"), navFrom);
                break;
            case 12:
                fragment = new MagazineEmptyFragment();
                break;
            case 13:
                Uri token = extras.getParcelable("extra_token_uri");
                fragment = QrAuthenticatorFragment.newInstance(token);
                break;
            case 15:
                fragment = LicensesFragment.newInstance();
                break;
            case 16:
                fragment = MagazineContributorsFragment.newInstance(extras.getString("extra_section_id"));
                break;
            case 18: {
                fragment = PinValidatorFragment.newInstance();
                break;
            }
            case 26: {
                fragment = new DiscoverGenericFragment();
                this.animateOpen = false;
                break;
            }
            case 27: {
                final String extraUrl = extras.getString("extra_url");
                fragment = AccountWebFragment.newInstance(extraUrl, navFrom);
                break;
            }
        }

        FLToolbar toolbar = null;
        // Types 16 and 26 use the plain container, so toolbar stays null and any title is dropped.
        // Every other type, unknown ones included, gets the toolbar layout.
        if (fullScreenTypes.contains(type)) {
            setContentView(AppResources.LayoutRes.fragment_container);
        } else {
            setContentView(AppResources.LayoutRes.fragment_container_with_toolbar);
            toolbar = (FLToolbar) findViewById(AppResources.IdRes.toolbar);
            setToolbar(toolbar);
            // Only the empty-magazine screen shows the toolbar divider.
            if (type == 12) {
                toolbar.setDividerEnabled(true);
            }
        }

        if (title != null && toolbar != null) {
            toolbar.setTitle(title);
        }

        if (fragment != null) {
            // replace swaps out whatever the container already holds for the new fragment,
            // including one restored from saved state.
            getSupportFragmentManager().beginTransaction().replace(AppResources.IdRes.fragment_container, fragment,
                    "generic_fragment_type").commit();
            fragment.setUserVisibleHint(true);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The discover screen slides out to the bottom while the screen beneath stays put. The
        // transition is overridden right after super.finish, which is where Android expects it.
        if (fragmentType == 26) {
            overridePendingTransition(AppResources.AnimRes.stay, AppResources.AnimRes.slide_out_to_bottom);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragment != null) {
            // Clears the visible hint that was set to true after the commit in onCreate.
            fragment.setUserVisibleHint(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed to every attached fragment, since any of them may have started the
        // request. getFragments can hold null slots, and these are skipped.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Only title, type and navigation source are set. For example, type 10 needs extra_section_id
     * and type 27 needs extra_url added to the returned intent, or those fragments receive null.
     */
    public static Intent createIntent(Context context, String title, int fragmentType, String navFrom) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("fragment_title", title);
        intent.putExtra("generic_fragment_type", fragmentType);
        intent.putExtra("extra_nav_from", navFrom);
        return intent;
    }

    @Override
    public String getScreenName() {
        // Types without an entry here, including 0, report unnamed_generic.
        switch (fragmentType) {
            case 2:
                return "accounts";
            case 3:
                return "request_log";
            case 4:
                return "user_list";
            case 5:
                return "suggested_users";
            case 10:
                return "magazine_grid";
            case 13:
                return "barcode_authenticator";
            case 12:
                return "magazine_empty";
            case 16:
                return "magazine_contributors";
            case 15:
                return "licenses";
            case 18:
                return "pin_validator";
            case 26:
                return "discover_generic";
            case 27:
                return "generic_webview";
            default:
                return "unnamed_generic";
        }
    }
}
