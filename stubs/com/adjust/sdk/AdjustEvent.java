// A stand-in for the Adjust SDK's AdjustEvent, which is not served here: an event named by its
// token.
package com.adjust.sdk;

public final class AdjustEvent {
    private final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    String getEventToken() {
        return eventToken;
    }
}
