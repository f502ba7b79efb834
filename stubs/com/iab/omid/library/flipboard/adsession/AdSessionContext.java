// A stand-in for the IAB Open Measurement SDK's AdSessionContext (see Omid): what a native ad
// session measures with, the partner, the SDK script and the vendors' scripts.
package com.iab.omid.library.flipboard.adsession;

import java.util.ArrayList;
import java.util.List;

public final class AdSessionContext {
    private final Partner partner;
    private final String omidJsScriptContent;
    private final List<VerificationScriptResource> verificationScriptResources;
    private final String customReferenceData;

    private AdSessionContext(Partner partner, String omidJsScriptContent, List<VerificationScriptResource> resources, String customReferenceData) {
        this.partner = partner;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = new ArrayList<>(resources);
        this.customReferenceData = customReferenceData;
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent, List<VerificationScriptResource> verificationScriptResources, String customReferenceData) {
        return new AdSessionContext(partner, omidJsScriptContent, verificationScriptResources, customReferenceData);
    }
}
