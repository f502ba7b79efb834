/*
 * Measures how long a boolean stays true: a false-to-true change records the start time and calls
 * onSessionStarted, and a true-to-false change reports the elapsed milliseconds to onSessionEnded.
 * Repeating the same value only stores it, and the input is always returned unchanged.
 */
package flipboard.util;

import android.os.SystemClock;

import flipboard.toolbox.filter.BooleanFilter;

/**
 * Convenience class for tracking different in duration between true/false toggles of a boolean
 * representing active/inactive status.
 */
public final class ToggleDurationTracker implements BooleanFilter {
    private final DurationCallback listener;
    private boolean active = false;
    private long startTime = 0L;

    public ToggleDurationTracker(DurationCallback listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onActiveChanged(boolean active) {
        if (!this.active && active) {
            // elapsedRealtime is unaffected by wall clock changes; starting at 10000 and ending at
            // 13500 reports 3500.
            startTime = SystemClock.elapsedRealtime();
            listener.onSessionStarted();
        } else if (this.active && !active) {
            long sessionEnd = SystemClock.elapsedRealtime();
            listener.onSessionEnded(sessionEnd-startTime);
            startTime = 0L;
        }
        this.active = active;
        return active;
    }

    public interface DurationCallback {
        void onSessionStarted();
        void onSessionEnded(long duration);
    }
}
