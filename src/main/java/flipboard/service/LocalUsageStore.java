/*
 * Keeps local-only flags, such as hints already seen, in a dedicated SharedPreferences file
 * reached through a lazily created singleton. markHintSeen stores 1 under the hint id, and
 * clearAll removes every key in that file.
 */
package flipboard.service;

import android.content.SharedPreferences;

import flipboard.model.HintType;

import java.util.Set;

/**
 * Stores simple local-only state to track things like hints that have been seen.
 */
public final class LocalUsageStore {
    private static LocalUsageStore instance;
    private final SharedPreferences prefs;

    public static LocalUsageStore getInstance() {
        if (instance == null) {
            instance = new LocalUsageStore();
        }
        return instance;
    }

    private LocalUsageStore() {
        prefs = FlipboardManager.getInstanceStatic().appContext.getSharedPreferences("flipboard_local_usage_2", 0);
    }

    public final void markHintSeen(@HintType.Id String id) {
        prefs.edit().putInt(id, 1).apply();
    }

    /**
     * Removing each key through one editor and applying once commits all removals together,
     * asynchronously.
     */
    public final void clearAll() {
        Set<String> hints = prefs.getAll().keySet();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        for (String hint : hints) {
            prefsEditor.remove(hint);
        }
        prefsEditor.apply();
    }
}
