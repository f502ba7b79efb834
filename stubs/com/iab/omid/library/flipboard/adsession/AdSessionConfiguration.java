// A stand-in for the IAB Open Measurement SDK's AdSessionConfiguration (see Omid): who reports the
// impression and the video events of a session.
package com.iab.omid.library.flipboard.adsession;

public final class AdSessionConfiguration {
    private final Owner impressionOwner;
    private final Owner videoEventsOwner;
    private final boolean isolateVerificationScripts;

    private AdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner, boolean isolateVerificationScripts) {
        this.impressionOwner = impressionOwner;
        this.videoEventsOwner = videoEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner, boolean isolateVerificationScripts) {
        return new AdSessionConfiguration(impressionOwner, videoEventsOwner, isolateVerificationScripts);
    }
}
