// A stand-in for Firebase Performance's Trace, which is not served here. It measures the time
// from start to stop and counts metrics, and logs them when stopped.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Trace {
    private final String name;
    private final Map<String, Long> metrics = new LinkedHashMap<>();
    private long startTime = -1;
    private boolean stopped;

    public Trace(String name) {
        this.name = name;
    }

    public synchronized void start() {
        if (startTime < 0) {
            startTime = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void incrementMetric(String metricName, long incrementBy) {
        Long value = metrics.get(metricName);
        metrics.put(metricName, (value != null ? value : 0L) + incrementBy);
    }

    /** Ends the trace; only the first call counts. */
    public synchronized void stop() {
        if (stopped || startTime < 0) {
            return;
        }
        stopped = true;
        Log.d("FirebasePerformance", name + ": " + (SystemClock.elapsedRealtime() - startTime) + " ms " + metrics);
    }
}
