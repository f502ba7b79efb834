// A stand-in for Firebase Performance Monitoring, which is not served here. Traces are timed
// locally and written to the device log.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public final class FirebasePerformance {
    private FirebasePerformance() {
    }

    /** Creates a trace and starts it. */
    public static Trace startTrace(String name) {
        Trace trace = new Trace(name);
        trace.start();
        return trace;
    }
}
