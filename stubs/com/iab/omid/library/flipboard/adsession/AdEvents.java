// A stand-in for the IAB Open Measurement SDK's AdEvents (see Omid): the impression of a session.
// Nothing is reported anywhere.
package com.iab.omid.library.flipboard.adsession;

public final class AdEvents {
    private final AdSession adSession;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        return new AdEvents(adSession);
    }

    public void impressionOccurred() {
    }
}
