// A stand-in for the IAB Open Measurement SDK's Partner (see Omid): the integrating app's name and
// version.
package com.iab.omid.library.flipboard.adsession;

public final class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        return new Partner(name, version);
    }
}
