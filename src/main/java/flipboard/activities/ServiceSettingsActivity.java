/*
 * Builds a settings screen for one connected account by reflection. The "account_id" extra is
 * capitalised into a class name under flipboard.settings, and each of that class's public fields
 * becomes a row: boolean fields get a checkbox, enum fields get a single-choice dialog over their
 * constants, and other types get only a label. Values are read and written with a null receiver,
 * so the fields are static. Labels come from the class's STRINGS map of keys to resource ids. A
 * sign-out button asks for confirmation, removes the account, refreshes its sections and finishes.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.gui.AgeTextView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.AlertDialogListener;
import flipboard.gui.dialog.FLAlertDialog.AlertDialogBuilder;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.settings.Settings;
import flipboard.toolbox.Format;
import flipboard.util.ImageManager;
import flipboard.util.Log;

import java.lang.reflect.Field;
import java.util.Map;

public class ServiceSettingsActivity extends FlipboardActivity {
    /**
     * Taken from extras; it forms the settings class name, the label key prefix and the account
     * removed on sign-out.
     */
    String accountId;
    private Class settingsClass;
    private ViewGroup itemsContainer;
    /**
     * Preferences tied to the settings class; checkbox changes are stored here under the field's
     * name.
     */
    SharedPreferences prefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        // All screen content comes from the extras, so without them the activity closes.
        if (extras == null) {
            finish();
            return;
        }

        setContentView(R.layout.service_settings);

        if (FlipboardManager.getInstanceStatic().isTablet()) {
            // On tablets the window keeps a fixed width from resources and wraps its height.
            int width = (int) getResources().getDimensionPixelSize(R.dimen.service_login_webview_width);
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        FLToolbar toolbar = getToolbar();
        setupToolbar(toolbar);
        toolbar.setTitle(extras.getString("account_name"));
        ImageView userImageView = (ImageView) findViewById(R.id.service_settings_image);
        ImageManager.with(this)
                .withUrl(extras.getString("account_image"))
                .placeholder2(R.drawable.avatar_default)
                .into(userImageView);
        FLStaticTextView userNameTextView = (FLStaticTextView) findViewById(R.id.service_settings_username);
        userNameTextView.setText(extras.getString("account_username"));

        accountId = extras.getString("account_id");

        itemsContainer = (ViewGroup) findViewById(R.id.service_settings_items);
        // Example: an account id "foo" yields the class name "flipboard.settings.Foo".
        String settingsClassName = Format.format("flipboard.settings.%s%s", accountId.substring(0, 1).toUpperCase(), accountId.substring(1));
        // Any failure in the class lookup or field reflection is logged and stops adding rows,
        // keeping those already added; the sign-out button below is still wired.
        try {
            settingsClass = Class.forName(settingsClassName);
            prefs = Settings.getPrefsFor(settingsClass);
            // getFields returns the public fields, inherited ones included, and each becomes its
            // own row.
            for (final Field f : settingsClass.getFields()) {
                String name = f.getName();
                final Class<?> t = f.getType();

                if (name.equals("STRINGS")) {
                    // This is a special marker field that is a map containing
                    // mappings for the settings class's keys to resource ids.
                    // We use this to generate i18n settings labels.
                    // Since it's not a real setting, let's skip it and continue to next field.
                    continue;
                }

                View row = getLayoutInflater().inflate(R.layout.settings_click_row, null);
                AgeTextView left = (AgeTextView) row.findViewById(R.id.settings_click_row_text);
                final AgeTextView right = (AgeTextView) row.findViewById(R.id.settings_click_row_text_value);
                CheckBox checkBox = (CheckBox) row.findViewById(R.id.settings_click_row_checkbox);
                // The row's image is hidden, and the left text always carries the field's label.
                row.findViewById(R.id.settings_click_row_image).setVisibility(View.GONE);

                left.setText(getLabelForKey(f.getName()));

                if (t == boolean.class) {
                    checkBox.setVisibility(View.VISIBLE);
                    // The static field is read with a null receiver to show the current value.
                    checkBox.setChecked(f.getBoolean(null));
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Writing both the static field and the preferences keeps the live
                            // value and the stored one in step.
                            setBooleanSetting(f, ((CheckBox) view).isChecked());
                            prefs.edit().putBoolean(f.getName(), ((CheckBox) view).isChecked()).apply();
                        }
                    });
                } else if (t.isEnum()) {
                    right.setText(getLabelForValue(t, f.get(null)));
                    right.setVisibility(View.VISIBLE);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final AlertDialogBuilder builder = new AlertDialogBuilder(ServiceSettingsActivity.this);
                            builder.setTitle(getLabelForKey(f.getName()));
                            // The value is re-read on each click so the dialog reflects a choice
                            // made earlier. When no constant matches, such as when getSetting
                            // returns its placeholder string, the selection stays at index 0.
                            Object current = getSetting(f);
                            final Object[] choices = t.getEnumConstants();
                            String[] choiceLabels = new String[choices.length];
                            int selected = 0;
                            for (int i = 0; i < choices.length; ++i) {
                                if (choices[i] == current) {
                                    selected = i;
                                }
                                choiceLabels[i] = getLabelForValue(t, choices[i]);
                            }
                            builder.setSingleChoiceItems(choiceLabels, selected, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The chosen constant is written to the static field, and the
                                    // row text updates to match.
                                    setSetting(f, choices[which]);
                                    right.setText(getLabelForValue(t, choices[which]));
                                    dialog.dismiss();
                                }
                            });

                            showDialogSafely(builder);
                        }
                    });
                }
                itemsContainer.addView(row);
            }
        } catch (Exception e) {
            Log.main.error(e);
        }

        View signOutButton = findViewById(R.id.service_settings_create_button);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServiceSettingsActivity activity = ServiceSettingsActivity.this;
                // The service's display name fills both the confirmation title and message.
                String name = FlipboardManager.getInstanceStatic().getConfigService(activity.accountId).getName();
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setNegativeButton(R.string.cancel_button);
                dialog.title = Format.format(activity.getString(R.string.confirm_sign_out_title_format), name);
                dialog.setPositiveButton(R.string.sign_out);
                dialog.message = Format.format(activity.getString(R.string.confirm_sign_out_msg_format), name);
                dialog.listener = new AlertDialogListener() {
                    @Override
                    public void onPositiveClick(android.support.v4.app.DialogFragment fragment) {
                        // After the account is removed, sections served by it are refreshed and
                        // the screen closes.
                        FlipboardManager.getInstanceStatic().getUser().removeAccount(accountId);
                        for (Section section : FlipboardManager.getInstanceStatic().getSections()) {
                            if (section.getContentServiceName().equals(accountId)) {
                                SectionUpdater.update(section, false);
                            }
                        }
                        finish();
                    }
                };
                dialog.show(activity.getSupportFragmentManager(), "sign_out");
            }
        });
    }

    /**
     * Looks up "<accountId>_<key>" in the static STRINGS map and returns that string resource. For
     * example, account "foo" and key "bar" gives "foo_bar". Any failure, including a missing map,
     * a missing key or a bad resource id, returns "label: foo_bar" instead.
     */
    final String getLabelForKey(String key) {
        String labelKey = accountId + "_" + key;
        try {
            Field stringsField = settingsClass.getDeclaredField("STRINGS");
            Map<String, Integer> strings = (Map<String, Integer>) stringsField.get(null);
            Integer labelResId = strings.get(labelKey);
            return getString(labelResId);
        } catch (Exception e) {
            Log.main.warning("Error looking up label for %s", labelKey);
            return "label: " + labelKey;
        }
    }

    /**
     * Drops the package and any outer class from the type name before building the key, so type
     * "flipboard.settings.Foo$Mode" with value HIGH becomes key "Mode_HIGH", looked up as
     * "foo_Mode_HIGH".
     */
    final String getLabelForValue(Class type, Object value) {
        String typeName = type.getName();
        int dot = typeName.lastIndexOf('.');
        int sign = typeName.lastIndexOf('$');
        int last = Math.max(dot, sign);
        String className = typeName.substring(last + 1);
        return getLabelForKey(Format.format("%s_%s", className, value));
    }

    @Override
    public final String getScreenName() {
        return "service_settings";
    }

    /**
     * Static helpers act on static fields through a null receiver. They log failures instead of
     * throwing, so one bad field does not break the screen.
     */
    static void setBooleanSetting(Field field, boolean value) {
        try {
            field.setBoolean(null, value);
        } catch (Exception exception) {
            Log.main.warning("Failed to set setting %s to %s", field, value);
        }
    }

    static void setSetting(Field field, Object value) {
        try {
            field.set(null, value);
        } catch (Exception exception) {
            Log.main.warning("Failed to set setting %s to %s", field, value);
        }
    }

    static Object getSetting(Field field) {
        try {
            return field.get(null);
        } catch (Exception exception) {
            Log.main.warning("Failed to get setting value for %s", field);
            // The fallback is a plain string that never equals an enum constant, so callers
            // comparing against constants find no match.
            return "value: " + field.getName();
        }
    }
}
