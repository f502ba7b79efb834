// A stand-in for Firebase Remote Config, which is not served here. No config server exists, so a
// fetch brings nothing new and every key reads Remote Config's default value: "" for strings,
// false for booleans, 0 for numbers.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The start-up call made right after FirebaseApp.initializeApp; there is nothing to load. */
    public void b() {
    }

    /** Completes at once and successfully, with no new values. */
    public Task<Void> fetch() {
        return Tasks.forResult(null);
    }

    /** Returns whether fetched values were made active; nothing is ever fetched here. */
    public boolean activateFetched() {
        return false;
    }

    public String getString(String key) {
        return "";
    }

    public boolean getBoolean(String key) {
        return false;
    }

    public long getLong(String key) {
        return 0L;
    }

    public Set<String> getKeysByPrefix(String prefix) {
        return Collections.emptySet();
    }
}
