package flipboard.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Named loggers over android.util.Log. The main log writes under the bare tag, every other log under
 * "tag: name". Debug and info lines are written only while a log is enabled; warnings and errors
 * always. Which logs are enabled is kept in the "log" preferences (enabled tags stored as true).
 */
public final class Log {

    public enum Level { DEBUG, WARN, ERROR }

    /** The tag every log line starts with. */
    public static final String tag = "flipboard";

    /** Logs made with this flag start disabled until turned on in the settings. */
    public static final boolean defaultEnabled = false;

    private static final Map<String, Log> logs = new TreeMap<>();

    public static final Log main = getLog(true, "main");

    /** Set by {@link #initialize(Context)}. */
    public static SharedPreferences logPrefs;

    public final String name;
    public boolean enabled;

    private Log(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public static void initialize(Context context) {
        logPrefs = context.getSharedPreferences("log", Context.MODE_PRIVATE);
    }

    /** Turns on every log whose tag is stored as enabled. */
    public static void loadSettings() {
        if (logPrefs == null) {
            return;
        }
        synchronized (logs) {
            for (Log log : logs.values()) {
                if (logPrefs.getBoolean(log.getTag(), false)) {
                    log.enabled = true;
                }
            }
        }
    }

    /** Returns the log with this name, making it with the given enabled state if there is none yet. */
    public static Log getLog(boolean enabled, String name) {
        synchronized (logs) {
            Log log = logs.get(name);
            if (log == null) {
                log = new Log(name, enabled);
                if (logPrefs != null && logPrefs.getBoolean(log.getTag(), false)) {
                    log.enabled = true;
                }
                logs.put(name, log);
            }
            return log;
        }
    }

    public static Log getLog(String name) {
        return getLog(false, name);
    }

    /** The names of all logs made so far, sorted. */
    public static List<String> allNames() {
        synchronized (logs) {
            return Collections.unmodifiableList(new ArrayList<>(logs.keySet()));
        }
    }

    public static void log(Level level, String format, Object... args) {
        switch (level) {
            case DEBUG:
                main.debug(format, args);
                break;
            case WARN:
                main.warning(format, args);
                break;
            default:
                main.error(format, args);
                break;
        }
    }

    /** The first {@code keep} characters of a secret followed by "...", so that it can be logged. */
    public static String redact(int keep, String value) {
        if (value == null || value.length() <= keep) {
            return value;
        }
        return value.substring(0, keep) + "...";
    }

    public String getTag() {
        return this == main ? tag : tag + ": " + name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void debug(Object message, Object... args) {
        if (enabled) {
            android.util.Log.d(getTag(), text(message, args), throwable(message));
        }
    }

    public void info(Object message, Object... args) {
        if (enabled) {
            android.util.Log.i(getTag(), text(message, args), throwable(message));
        }
    }

    public void warning(Object message, Object... args) {
        android.util.Log.w(getTag(), text(message, args), throwable(message));
    }

    public void error(Object message, Object... args) {
        android.util.Log.e(getTag(), text(message, args), throwable(message));
    }

    private static String text(Object message, Object[] args) {
        String text = String.valueOf(message);
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    private static Throwable throwable(Object message) {
        return message instanceof Throwable ? (Throwable) message : null;
    }
}
