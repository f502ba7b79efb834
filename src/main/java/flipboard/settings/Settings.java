package flipboard.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import flipboard.service.FlipboardManager;

/**
 * Per-service settings. A settings class (named after the service, e.g. {@link Facebook}) holds
 * one public static field per setting; the values are stored in preferences of their own.
 */
public final class Settings {
    private Settings() {
    }

    /**
     * The preferences of a settings class. Stored boolean values are copied into the class's
     * fields, so the fields show the saved settings.
     */
    public static SharedPreferences getPrefsFor(Class<?> settingsClass) {
        SharedPreferences prefs = FlipboardManager.getInstanceStatic().appContext
                .getSharedPreferences("settings_" + settingsClass.getSimpleName().toLowerCase(), Context.MODE_PRIVATE);
        for (Field field : settingsClass.getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == boolean.class
                    && prefs.contains(field.getName())) {
                try {
                    field.setBoolean(null, prefs.getBoolean(field.getName(), false));
                } catch (IllegalAccessException e) {
                    // Public fields are always accessible.
                }
            }
        }
        return prefs;
    }
}
