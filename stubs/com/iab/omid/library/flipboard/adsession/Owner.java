// A stand-in for the IAB Open Measurement SDK's Owner (see Omid): who reports a kind of ad event.
package com.iab.omid.library.flipboard.adsession;

public enum Owner {
    NATIVE,
    NONE
}
