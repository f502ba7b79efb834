/*
 * Shows display-density settings as a list: a header, a row for the global setting, and a row for
 * one section, taken from the "extra_section_id" extra or a default id, if the user has that
 * section. Rows live in groups, and the adapter flattens all groups into one positional list. A
 * tap calls the row's onClick2; the two density rows open a single-choice dialog whose new choice
 * is written either to the section's TOC entry, which is then saved, or to the user state through
 * applyUpdate. After the dialog, rebuildRows recreates every row from the stored values and the
 * adapter is refreshed; prominenceOverrideLabel turns a stored value into the footer text.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import flipboard.core.AppResources.IdRes;
import flipboard.core.AppResources.LayoutRes;
import flipboard.core.AppResources.StringRes;
import flipboard.gui.AgeTextView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.AlertDialogListener;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.model.UserState;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsDensityActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {
    /**
     * Replaced wholesale by rebuildRows; the adapter reads it on every call, so
     * notifyDataSetChanged must follow each rebuild.
     */
    ArrayList<SettingsGroup> groups;
    /**
     * Backs checkbox rows: their checked state is read with prefKey and prefDefault and written
     * back on click.
     */
    SharedPreferences prefs;
    SettingsAdapter adapter;

    /**
     * Base row; anonymous subclasses override getFooter and onClick2 to supply footer text and tap
     * behaviour, and the defaults give no footer and do nothing on tap.
     */
    private static class SettingsRow {
        String imageUrl = null;
        String title;
        boolean showsCheckbox;
        boolean isHeader;
        String footer;
        String prefKey;
        boolean prefDefault;

        // Header row
        SettingsRow(String str, byte headerTag) {
            this.title = str;
            this.showsCheckbox = false;
            this.isHeader = true;
        }

        // Clickable row
        private SettingsRow(String str, char rowTag) {
            this.title = str;
            this.footer = null;
            this.prefKey = null;
            this.showsCheckbox = false;
            this.prefDefault = false;
        }

        SettingsRow(String str) {
            this(str, '\0');
        }

        String getFooter() {
            return this.footer;
        }

        void onClick2() {
        }
    }

    private static final class SettingsGroup {
        ArrayList<SettingsRow> rows = new ArrayList<>();

        /**
         * Every group starts with a header row built from the given string, so rows added later
         * follow it.
         */
        public SettingsGroup(String str) {
            this.rows.add(new SettingsRow(str, (byte) 0));
        }
    }

    final class SettingsAdapter extends BaseAdapter {
        @Override
        public final boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public final int getViewTypeCount() {
            return 2;
        }

        @Override
        public final int getItemViewType(int i) {
            // Type 0 for headers and 1 for clickable rows, matching getViewTypeCount of 2, so a
            // recycled view always has the layout of its row type.
            if (getRow(i).isHeader) {
                return 0;
            }
            return 1;
        }

        @Override
        public final int getCount() {
            // Total row count across all groups, headers included.
            int i = 0;
            for (SettingsGroup settingsGroup : SettingsDensityActivity.this.groups) {
                i += settingsGroup.rows.size();
            }
            return i;
        }

        /**
         * Subtracts each group's size from the index until it falls inside a group. Example:
         * groups of 2 and 3 rows, i = 3: the first group fails 2 > 3 so i becomes 1, then the
         * second group returns its row 1. An index past the end returns null.
         */
        public final SettingsRow getRow(int i) {
            SettingsRow settingsRow = null;
            boolean found = false;
            for (int i2 = 0; i2 < SettingsDensityActivity.this.groups.size() && !found; i2++) {
                SettingsGroup settingsGroup = SettingsDensityActivity.this.groups.get(i2);
                if (settingsGroup.rows.size() > i) {
                    settingsRow = settingsGroup.rows.get(i);
                    found = true;
                } else {
                    i -= settingsGroup.rows.size();
                }
            }
            return settingsRow;
        }

        @Override
        public final Object getItem(int i) {
            return getRow(i);
        }

        @Override
        public final long getItemId(int i) {
            return (long) i;
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewGroup) {
            final SettingsRow row = getRow(i);
            View inflate;
            if (row.isHeader) {
                // A recycled view is reused as is; only the title text is rebound.
                inflate = view != null ? view : SettingsDensityActivity.this.getLayoutInflater().inflate(LayoutRes.settings_row_header, null);
                FLStaticTextView fLStaticTextView = (FLStaticTextView) inflate.findViewById(IdRes.title);
                if (fLStaticTextView != null) {
                    fLStaticTextView.setText(row.title.toUpperCase());
                }
            } else {
                inflate = view != null ? view : SettingsDensityActivity.this.getLayoutInflater().inflate(LayoutRes.settings_click_row, null);
                AgeTextView ageTextView = (AgeTextView) inflate.findViewById(IdRes.settings_click_row_text);
                if (ageTextView != null) {
                    ageTextView.setText(row.title);
                    AgeTextView ageTextView2 = (AgeTextView) inflate.findViewById(IdRes.settings_click_row_footer);
                    if (ageTextView2 != null) {
                        String footer = row.getFooter();
                        if (footer != null) {
                            ageTextView2.setText(footer);
                            // 0 is View.VISIBLE and 8 is View.GONE, so a row without a footer
                            // collapses that line.
                            ageTextView2.setVisibility(0);
                        } else {
                            ageTextView2.setVisibility(8);
                        }
                    }
                    final CheckBox checkBox = (CheckBox) inflate.findViewById(IdRes.settings_click_row_checkbox);
                    if (row.showsCheckbox) {
                        checkBox.setVisibility(0);
                        checkBox.setChecked(SettingsDensityActivity.this.prefs.getBoolean(row.prefKey, row.prefDefault));
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                // The preference is saved only while hasFirstRunSection is false;
                                // otherwise the box toggles on screen but nothing is stored.
                                if (!SettingsDensityActivity.this.flipboardManager.hasFirstRunSection()) {
                                    SettingsDensityActivity.this.prefs.edit().putBoolean(row.prefKey, checkBox.isChecked()).apply();
                                }
                            }
                        });
                    } else {
                        // Clearing the listener stops a recycled view from keeping the previous
                        // row's listener, which would write to that row's key.
                        checkBox.setOnClickListener(null);
                        // 4 is View.INVISIBLE, which hides the box but keeps its space.
                        checkBox.setVisibility(4);
                    }
                    FLMediaView fLMediaView = (FLMediaView) inflate.findViewById(IdRes.settings_click_row_image);
                    if (row.imageUrl != null) {
                        fLMediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        ImageManager.with(SettingsDensityActivity.this).withUrl(row.imageUrl).into(fLMediaView);
                        fLMediaView.setVisibility(0);
                    } else {
                        fLMediaView.setVisibility(8);
                    }
                }
            }
            return inflate;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips building the screen when the activity is already finishing.
        if (!isFinishing()) {
            setContentView(LayoutRes.settings_screen);
            getToolbar().setTitle(getText(StringRes.settings_vc_title));
            ListView listView = (ListView) findViewById(IdRes.settings_listview);
            // Mode 0 is Context.MODE_PRIVATE.
            this.prefs = getSharedPreferences("flipboard_settings", 0);
            rebuildRows();
            this.adapter = new SettingsAdapter();
            listView.setAdapter(this.adapter);
            listView.setOnItemClickListener(this);
        }
    }

    /**
     * A null type means no override: it reads as the auto label globally and as "same as
     * everywhere" for a section. "highDensity" and "lowDensity" get their own labels, and any
     * other value, such as "smartDensity", shows the auto label.
     */
    public static String prominenceOverrideLabel(String prominenceOverrideType, boolean isGlobal) {
        String highDensityString = FlipboardManager.getInstanceStatic().getResources().getString(StringRes.prominence_override_high_density);
        String lowDensityString = FlipboardManager.getInstanceStatic().getResources().getString(StringRes.prominence_override_low_density);
        String autoDensityString = FlipboardManager.getInstanceStatic().getResources().getString(StringRes.prominence_override_auto_density);
        String sameAsEverywhereString = FlipboardManager.getInstanceStatic().getResources().getString(StringRes.prominence_override_same_as_everywhere);
        if (prominenceOverrideType == null) {
            return isGlobal ? autoDensityString : sameAsEverywhereString;
        } else {
            if (prominenceOverrideType.equals("highDensity")) {
                return highDensityString;
            }
            return prominenceOverrideType.equals("lowDensity") ? lowDensityString : autoDensityString;
        }
    }

    final void rebuildRows() {
        this.groups = new ArrayList<>();
        SettingsGroup settingsGroup = new SettingsGroup(getString(StringRes.prominence_override_density_display));
        this.groups.add(settingsGroup);
        // The value is captured when the rows are built, so the footer and the dialog's
        // preselection only change after another rebuildRows.
        final String prominenceOverrideType = FlipboardManager.getInstanceStatic().getUser().getUserState().state.data.prominenceOverrideType;
        final SettingsRow settingsRow = new SettingsRow(FlipboardManager.getInstanceStatic().getResources().getString(StringRes.prominence_override_density_global)) {
            @Override
            final String getFooter() {
                return SettingsDensityActivity.prominenceOverrideLabel(prominenceOverrideType, true);
            }

            @Override
            public final void onClick2() {
                SettingsDensityActivity.this.showDensityPicker(null, prominenceOverrideType);
            }
        };
        settingsGroup.rows.add(settingsRow);
        String stringExtra = getIntent().getStringExtra("extra_section_id");
        // With no section id in the intent, the section row is built for a fixed default id.
        if (stringExtra == null) {
            stringExtra = "auth/flipboard/coverstories";
        }
        final Section section = FlipboardManager.getInstanceStatic().getUser().findSectionById(stringExtra);
        // The section row is added only if the user has this section, so the list may hold just
        // the header and the global row.
        if (section != null) {
            final String prominenceOverrideType2 = section.tocSection.getProminenceOverrideType();
            SettingsRow settingsRow2 = new SettingsRow(Format.format(FlipboardManager.getInstanceStatic().getResources().getString(StringRes.prominence_override_density_section), section.getTitle())) {
                @Override
                final String getFooter() {
                    return SettingsDensityActivity.prominenceOverrideLabel(prominenceOverrideType2, false);
                }

                @Override
                public final void onClick2() {
                    SettingsDensityActivity.this.showDensityPicker(section, prominenceOverrideType2);
                }
            };
            settingsGroup.rows.add(settingsRow2);
        }
    }

    final void showDensityPicker(Section section, String str) {
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        String highDensityString = FlipboardManager.getInstanceStatic().getResources().getString(StringRes.prominence_override_high_density);
        String lowDensityString = FlipboardManager.getInstanceStatic().getResources().getString(StringRes.prominence_override_low_density);
        String autoDensityString = FlipboardManager.getInstanceStatic().getResources().getString(StringRes.prominence_override_auto_density);
        String sameAsEverywhereString = FlipboardManager.getInstanceStatic().getResources().getString(StringRes.prominence_override_same_as_everywhere);
        List arrayList;
        String[] strArr;
        if (section != null) {
            // Stored values and labels share indexes. For a section, null means "same as
            // everywhere" and "smartDensity" is offered as auto; globally, null itself is auto.
            // Example: a section set to "highDensity" gives index 2, so the third label is
            // preselected.
            arrayList = Arrays.asList(new String[]{null, "smartDensity", "highDensity", "lowDensity"});
            strArr = new String[]{sameAsEverywhereString, autoDensityString, highDensityString, lowDensityString};
        } else {
            arrayList = Arrays.asList(new String[]{null, "highDensity", "lowDensity"});
            strArr = new String[]{autoDensityString, highDensityString, lowDensityString};
        }
        // A value that is not in the list gives -1, which no tapped index equals, so any pick is
        // then stored.
        final int indexOf = arrayList.indexOf(str);
        alertDialogFragment.setChoices(strArr, indexOf);
        alertDialogFragment.title = FlipboardManager.getInstanceStatic().appContext.getString(StringRes.prominence_override_density_display);
        final Section section2 = section;
        final List list = arrayList;
        alertDialogFragment.listener = new AlertDialogListener() {
            @Override
            public final void onItemClick(android.support.v4.app.DialogFragment dialog, int i) {
                super.onItemClick(dialog, i);
                // Picking the already selected option writes nothing.
                if (i != indexOf) {
                    if (section2 != null) {
                        section2.tocSection.setProminenceOverrideType((String) list.get(i));
                        Section.saveSection(section2);
                    } else {
                        final User user = FlipboardManager.getInstanceStatic().getUser();
                        final String selectedType = (String) list.get(i);
                        // The condition stores the chosen type only when the user state, its state
                        // and its data are all present, and reports false otherwise.
                        user.applyUpdate(new User.SyncCondition() {
                            @Override
                            public boolean isSatisfied() {
                                UserState userState = user.getUserState();
                                if (userState == null || userState.state == null || userState.state.data == null) {
                                    return false;
                                }
                                userState.state.data.prominenceOverrideType = selectedType;
                                return true;
                            }
                        });
                    }
                }
                // The rebuild runs even when nothing changed, so the rows re-read the stored
                // values and capture them again.
                SettingsDensityActivity.this.rebuildRows();
                SettingsDensityActivity.this.adapter.notifyDataSetChanged();
            }
        };
        alertDialogFragment.show(this, "display_options");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Header rows keep the empty default onClick2, so tapping them does nothing.
        this.adapter.getRow(position).onClick2();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only result code 10 triggers a rebuild; any other result leaves the rows as they were.
        if (resultCode == 10) {
            rebuildRows();
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final String getScreenName() {
        return "settings_density";
    }
}
